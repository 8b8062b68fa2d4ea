/*
 * Chooses what follows the get-started flow from the user's stored tier. A basic user (value 1)
 * gets a rewarded-ad dialog that resumes the activity when closed. A subscribed or premium user
 * gets the hammer activation dialog. Both dialogs are created once, cached on the activity and
 * shown on the UI thread.
 */
package com.garnetia.Main

import android.util.Log
import com.garnetia.Dialogs.ActivateHammerDialog
import com.garnetia.Dialogs.RewardedAdDialog
import com.garnetia.Dialogs.WatchRewardedAdDialog
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.db.DBUtil

internal class GetStartedResultAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        try {
            if (DBUtil.getIsBasicUser() == 1) {
                Log.e("error", "basic user")
                activity.runOnUiThread {
                    // The cached dialog is reused, so its callback and ad type stay as set when it
                    // was first created.
                    if (activity.watchRewardedAdDialog == null) {
                        activity.watchRewardedAdDialog = WatchRewardedAdDialog(ResumeAfterGetStartedCallback(activity), activity, activity.sharedPref, RewardedAdDialog.SETUP_COMPLETE)
                    }
                    activity.watchRewardedAdDialog?.show()
                }
            } else if (isSubscribed(activity) || isPremium(activity)) {
                activity.runOnUiThread {
                    if (activity.activateHammerDialog == null) {
                        activity.activateHammerDialog = ActivateHammerDialog(activity, activity.sharedPref)
                    }
                    activity.activateHammerDialog?.show()
                }
            }
        } catch (_: Exception) {
        }
    }
}
