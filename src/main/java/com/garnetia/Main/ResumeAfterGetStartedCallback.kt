/*
 * Dialog callback that ignores its flag and calls the activity's onResume again.
 */
package com.garnetia.Main

internal class ResumeAfterGetStartedCallback(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override fun invoke(isPageDismissed: Boolean) {
        activity.onResume()
    }
}
