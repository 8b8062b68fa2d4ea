/*
 * Shows the panic-button notification from a WorkManager job, posting what panicButtonNotification
 * builds and reporting failure, not success, if building or posting throws.
 */
package com.garnetia.Services

import android.content.Context

import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.garnetia.Utils.panicButtonNotification
import com.garnetia.Utils.PANIC_NOTIFICATION_ID

class PanicButtonWorker(val context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val notificationManager = NotificationManagerCompat.from(context)
            val notificationPanic = context.panicButtonNotification()
            // Reusing the fixed ID replaces any panic notification already shown instead of
            // stacking another.
            notificationManager.notify(PANIC_NOTIFICATION_ID, notificationPanic)
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }

}
