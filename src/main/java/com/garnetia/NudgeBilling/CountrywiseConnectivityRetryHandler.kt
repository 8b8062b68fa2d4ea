/*
 * Same retry behaviour for the countrywise plan list: the plan argument is unused, a long
 * check-internet toast appears while offline, and once connected the activity's
 * retryConnectivityProcess runs.
 */
package com.garnetia.NudgeBilling

import com.garnetia.R
import com.garnetia.models.BillingPlansModel

internal class CountrywiseConnectivityRetryHandler(private val activity: AfterIntroNudgeActivity) : (BillingPlansModel) -> Unit {
    override fun invoke(it: BillingPlansModel) {
        if (!com.garnetia.Utils.isConnected(activity)) {
            android.widget.Toast.makeText(activity.applicationContext, activity.getString(R.string.check_internet).toString(), android.widget.Toast.LENGTH_LONG).show()
        } else {
            activity.retryConnectivityProcess()
        }
    }
}
