/*
 * Deep-link callback that ignores its URL and only logs a fixed verbose message.
 */
package com.garnetia.Main

import android.util.Log

internal object CommonDeeplinkLogger : (String) -> Unit {
    override fun invoke(url: String) {
        Log.v("Main Activity", "common deeplink handled")
    }
}
