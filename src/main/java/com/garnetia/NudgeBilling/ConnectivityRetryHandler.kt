/*
 * Retry action for a billing plan row, which ignores the plan it is given. When there is no
 * connection it shows the check-internet message as a long toast. Otherwise it asks the activity
 * to run retryConnectivityProcess.
 */
package com.garnetia.NudgeBilling

import android.widget.Toast
import com.garnetia.R
import com.garnetia.Utils.isConnected
import com.garnetia.models.BillingPlansModel

internal class ConnectivityRetryHandler(private val activity: AfterIntroNudgeActivity) :
    (BillingPlansModel) -> Unit {
    override fun invoke(it: BillingPlansModel) {
        if (!isConnected(activity)) {
            Toast.makeText(
                activity.applicationContext,
                activity.getString(R.string.check_internet).toString(),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            activity.retryConnectivityProcess()
        }
    }
}
