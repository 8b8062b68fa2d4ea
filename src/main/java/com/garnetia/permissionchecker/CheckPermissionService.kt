/*
 * Posts a notification when the service is started: a get-started prompt while the stored
 * get-started flag equals 1, otherwise a missing-permission prompt when accessibility or device
 * admin is not granted. Both notifications carry a PendingIntent from createPI that opens
 * IntroLogo. The service allows no binding and returns START_NOT_STICKY. It therefore does its
 * work once per start request, and the system does not recreate it after killing it.
 */
package com.garnetia.permissionchecker

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.generalNotifications
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.Utils.isDeviceAdminGranted
import com.garnetia.db.DBUtil

class CheckPermissionService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The flag is nullable. Null and any value other than 1 fall through to the permission
        // check, so the get-started prompt takes priority over the missing-permission prompt.
        val getStartedFlag = DBUtil.getshowGetStartedFlag()
        if (getStartedFlag != null && getStartedFlag == 1) {
            generalNotifications(
                this,
                createPI(true),
                getString(R.string.notifgetstartedtilte),
                getString(R.string.providep)
            )
        } else if (!isAccessibilityEnabled(this) || !isDeviceAdminGranted(this)) {
            // Either missing permission is enough to post this notification. When both are granted
            // and the flag is not 1, nothing is posted.
            generalNotifications(
                this,
                createPI(false),
                getString(R.string.missingp),
                getString(R.string.missipd)
            )
        }
        return START_NOT_STICKY
    }

    private fun createPI(isGetStarted: Boolean): PendingIntent {
        val intent = Intent(this, IntroLogo::class.java)
        // FLAG_IMMUTABLE exists from API 23, so it is added only when checkVersion(M) passes.
        // Both branches use request code 400 with FLAG_UPDATE_CURRENT, so one PendingIntent is
        // reused.
        if (checkVersion(Build.VERSION_CODES.M)) {
            return PendingIntent.getActivity(
                this,
                400,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            return PendingIntent.getActivity(
                this,
                400,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

    }

}
