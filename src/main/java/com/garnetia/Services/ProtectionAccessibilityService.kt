package com.garnetia.Services

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import com.garnetia.AppLock.LockScreen
import com.garnetia.ChildInEmergency.FakeShutdown
import com.garnetia.Utils.SharedPrefUtils

/**
 * The app's accessibility service (declared with xml/accessibility_service_config). It watches
 * which window comes to the front:
 * - a locked app (app lock on, package in the locked set, not unlocked since it was last left)
 *   gets AppLock.LockScreen over it, with PACKAGE_NAME; lockInProgress keeps a second start away
 *   until LockScreen stops;
 * - the power menu, while fake shutdown is on (always, or only on a locked phone), is closed and
 *   ChildInEmergency.FakeShutdown is shown instead.
 */
class ProtectionAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        val sharedPref = SharedPrefUtils(this)

        if (isPowerMenu(event)) {
            if (sharedPref.fakeShutdownEnabled && (sharedPref.getFakeShutdownAlwaysOn() || isPhoneLocked())) {
                performGlobalAction(GLOBAL_ACTION_BACK)
                startActivity(Intent(this, FakeShutdown::class.java).apply {
                    putExtra(FakeShutdown.START_FAKE_SHUTDOWN, true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION
                })
            }
            return
        }

        // Own screens (LockScreen itself), the system UI and the keyboard don't count as leaving an app.
        if (packageName == this.packageName || packageName in IGNORED_PACKAGES || isKeyboard(packageName)) return

        // Leaving an unlocked app locks it again: only the app in front stays unlocked.
        val unlocked = sharedPref.unlockedApps
        if (unlocked.any { it != packageName }) {
            sharedPref.unlockedApps = unlocked.filter { it == packageName }.toSet()
        }

        if (sharedPref.appLock && packageName in sharedPref.lockedApps &&
            packageName !in sharedPref.unlockedApps && sharedPref.lockInProgress != packageName
        ) {
            sharedPref.lockInProgress = packageName
            startActivity(Intent(this, LockScreen::class.java).apply {
                putExtra("PACKAGE_NAME", packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION
            })
        }
    }

    private fun isPowerMenu(event: AccessibilityEvent): Boolean {
        val className = event.className?.toString() ?: ""
        return className.contains("GlobalActions", ignoreCase = true) ||
                (event.packageName == "com.android.systemui" && event.text.any { it.toString().equals("Power off", ignoreCase = true) })
    }

    private fun isKeyboard(packageName: String): Boolean =
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).enabledInputMethodList.any { it.packageName == packageName }

    private fun isPhoneLocked(): Boolean =
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    override fun onInterrupt() {
    }

    companion object {
        private val IGNORED_PACKAGES = setOf("com.android.systemui", "android")
    }
}
