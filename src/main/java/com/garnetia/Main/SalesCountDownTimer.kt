/*
 * Countdown for the premium screen's sale banner: each tick rewrites txtSales with the remaining
 * time, and onFinish hides it.
 */
package com.garnetia.Main

import android.os.CountDownTimer
import android.widget.TextView
import com.garnetia.R
import com.garnetia.Utils.hide

class SalesCountDownTimer(number: Long, second: Long, private val premium: WatchAdsGoPremium) : CountDownTimer(number, second) {
    override fun onTick(p0: Long) {
        // Remaining milliseconds become hh:mm:ss. For example, 3,725,000 ms is 3725 s, which gives
        // 1 hour, 2 minutes and 5 seconds and shows as 01:02:05. Hours are not capped at 24.
        val seconds = p0 / 1000
        val hours = seconds / 3600
        var minutes = (seconds % 3600) / 60
        val second = seconds % 60

        premium.findViewById<TextView>(R.id.txtSales).text =
            premium.getString(R.string.sale_ends_in) + String.format(" : %02d:%02d:%02d", hours, minutes, second)
    }

    override fun onFinish() {
        premium.findViewById<TextView>(R.id.txtSales).hide()
    }

}
