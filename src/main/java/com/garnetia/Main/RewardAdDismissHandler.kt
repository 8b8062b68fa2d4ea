/*
 * Handles the end of a rewarded ad. A true result grants the reward through the premium screen. A
 * false result logs an ad_user_dismissed_reward analytics event and shows a closed-ad snackbar
 * anchored on the watch-ads button.
 */
package com.garnetia.Main

import androidx.constraintlayout.widget.ConstraintLayout
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.snack

class RewardAdDismissHandler(private val premium: WatchAdsGoPremium):Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        if (it) {
            premium.giveUserReward()
        } else {
            premium.firebaseAnalytics("ad_user_dismissed_reward")

            premium.findViewById<ConstraintLayout>(R.id.watchAdsFreeOrPremiumButton).snack(
                premium.getString(R.string.closed_ad), false
            )
        }
    }
}
