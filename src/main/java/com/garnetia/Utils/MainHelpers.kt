package com.garnetia.Utils

import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garnetia.Main.MainActivity
import com.garnetia.Main.slideOutBottomGetStartedIcon
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

// Process-wide flags of the main screen.
private var emergencyModeScreenViewed = false
private var shouldAnimateDeviceNoLongerProtectedBanner = true
private var shouldAnimateHammerIsProtectingYouBanner = true

/**
 * Get-started is complete: slides the bottom get-started icon out and hides it.
 */
suspend fun getStartedProgressUpdate(activity: MainActivity) {
    activity.slideOutBottomGetStartedIcon()
}

fun setEmergencyModeScreenViewed(viewed: Boolean) {
    emergencyModeScreenViewed = viewed
}

fun setShouldAnimateDeviceNoLongerProtectedBanner(value: Boolean) {
    shouldAnimateDeviceNoLongerProtectedBanner = value
}

fun setShouldAnimateHammerIsProtectingYouBanner(value: Boolean) {
    shouldAnimateHammerIsProtectingYouBanner = value
}

/**
 * Hides the system navigation bar until the user swipes it back.
 */
@Suppress("DEPRECATION")
fun Window.hideNavigation() {
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

/** Marks a get-started step icon as the current step. */
fun ImageView.active(context: Context) {
    setColorFilter(ContextCompat.getColor(context, R.color.getstarted_step_active))
}

/** Marks a get-started step icon as done. */
fun ImageView.completed(context: Context) {
    setColorFilter(ContextCompat.getColor(context, R.color.getstarted_step_completed))
}

fun playServicesAvailable(context: Context): Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

/**
 * The protection was switched on (auto-enable) but fake shutdown has lost a permission it needs.
 */
fun openRevokedPermissionActivity(context: Context): Boolean =
    DBUtil.getIsAutoEnableActive() && fakeShutdownPossible(context) == false
