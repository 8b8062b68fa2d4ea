/*
 * Shows Google Play's in-app review dialog unless a saved preference says it was already shown. A
 * review-info request is always made, but a listener is attached only when the flag is unset. On a
 * successful request the listener launches the flow and records the dialog as shown.
 */
package com.garnetia.Utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

fun googlePlayRating(context: Context) {
    val prefUtils = SharedPrefUtils(context)

    val manager = ReviewManagerFactory.create(context)
    val request: Task<ReviewInfo> = manager.requestReviewFlow()

    if (!prefUtils.getGoogleReviewDialogShown()) {
        request.addOnCompleteListener { task ->
            try {
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    // Launching needs an Activity, so the passed context is cast to one.
                    val flow = manager.launchReviewFlow(context as Activity, reviewInfo)
                    flow.addOnCompleteListener {
                        // Runs when the launch task completes, so later calls skip attaching the
                        // request listener.
                        prefUtils.setGoogleReviewDialogShown(true)
                        Log.d("inAppReview", "launcher flow success")
                    }.addOnFailureListener {
                        Log.d("inAppReview", "launcher flow failed")
                    }
                } else {
                    // The failure cause is read as a ReviewException, and only its message is
                    // logged.
                    val reviewException = (task.exception as ReviewException?)
                    Log.d("inAppReview", "task exception : ${reviewException?.message}")
                }
            } catch (e: Exception) {
                Log.d("inAppReview", "complete exception : ${e.message}")
            }
        }.addOnFailureListener {
            it.printStackTrace()
        }
    }
}
