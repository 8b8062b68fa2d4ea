/*
 * Handles the result of a Play in-app update check. If an update is available and the requested
 * type is allowed, it starts the update flow. Otherwise it routes the user by stored flags, but
 * only when the stored basic-user value is 2. Flag 1 opens the get-started screen through the
 * activity's result launcher. Flag 2 opens the permissions screen if the launching intent asked
 * for it. Any exception during routing is swallowed, and the user simply stays on the main screen.
 */
package com.garnetia.Main

import android.content.Intent
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.UpdateAvailability
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.activeprotection.ActivePermissionsActivity
import com.garnetia.db.DBUtil

internal class CheckUpdateAvailableCallback(private val updateType: Int, private val appUpdateManager: AppUpdateManager, private val activity: MainActivity, private val requestCode: Int) : Function1<AppUpdateInfo, Unit> {
    override fun invoke(appUpdateInfo: AppUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                updateType
            )
        ) {
            // The result returns to the activity under requestCode, and none of the routing below
            // runs in this branch.
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateType,
                activity,
                requestCode
            )
        } else {
            try {
                if (DBUtil.getIsBasicUser() == 2) {
                    val getStartedFlagValue = DBUtil.getshowGetStartedFlag()
                    if (getStartedFlagValue != null && getStartedFlagValue == 1) {
                        activity.resultLauncherGetStarted.launch(
                            Intent(
                                activity,
                                GetStartedActivity::class.java
                            )
                        )
                        // Stops here so that launching get-started is the only navigation for this
                        // check.
                        return
                    }
                }
                // Both values are read again from DBUtil rather than reused. This branch is
                // reached when the flag is null or anything other than 1.
                if (DBUtil.getIsBasicUser() == 2) {
                    val getStartedFlagValue = DBUtil.getshowGetStartedFlag()
                    if (getStartedFlagValue != null && getStartedFlagValue == 2) {
                        // GoToPermission defaults to false when the intent has no extras or lacks
                        // the key. The permissions screen therefore opens only when a caller set
                        // it to true.
                        val bnd = activity.intent?.extras
                        var shouldGoToApp = false
                        if (bnd != null) {
                            shouldGoToApp = bnd.getBoolean(
                                "GoToPermission",
                                false
                            )
                        }
                        if (shouldGoToApp) {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    ActivePermissionsActivity::class.java
                                )
                            )
                        }
                    }
                }
            } catch (ex:Exception) {

            }

        }
    }
}
