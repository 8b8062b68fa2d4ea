/*
 * Callback that takes a billing plan but ignores it. When the premium screen reports no
 * connection, it shows a long toast asking the user to check the internet; otherwise it asks the
 * screen to retry its connectivity process.
 */
package com.garnetia.Main

import android.widget.Toast
import com.garnetia.R
import com.garnetia.Utils.isConnected
import com.garnetia.models.BillingPlansModel

internal class BillingPlanRetryHandler(private val premium: WatchAdsGoPremium) : Function1<BillingPlansModel, Unit> {

    override fun invoke(it: BillingPlansModel) {
        if (!premium.isConnected()) {
            Toast.makeText(
                premium.applicationContext, premium.getString(R.string.check_internet), Toast.LENGTH_LONG
            ).show()
        } else {
            premium.retryConnectivityProcess()
        }
    }
}
