/*
 * Opens MainActivity on its settings tab and checks the account rows: sign out, delete account,
 * change e-mail, change password and the upgrade card. signedIn() creates a signed-in user in
 * three places. It adds a Firebase Auth user, registers it through the backend's signupemail
 * callable, and marks prefs and DBUtil as logged in. settings() switches the bottom navigation,
 * drains what the activity started on the way, and returns the fragment, so later intent checks
 * only see what a tap caused. Firebase has to be set up before any of this, which the @Before
 * method does.
 */
package com.garnetia.paywall

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.garnetia.Dialogs.ProvisionalEmailDialog
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.MainActivity
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Settings.SettingsFragment
import com.garnetia.db.DBUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The account rows of the settings tab: sign out, delete the account, change e-mail and password. */
@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest : PaywallTestBase() {

    @Before
    fun firebase() {
        // Guarded so the default app is initialized only when none exists yet in this process.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    private fun signedIn(email: String) {
        // The password secret1 is reused by the delete test, which tries to sign in again with it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        // The backend record gets the same e-mail, a trial status and a period ending one day from
        // now.
        backend("signupemail", "email" to email, "subscription" to "active_check", "period" to System.currentTimeMillis() + day, "codeUsed" to false)
        prefs.setEmailUser(email)
        DBUtil.setisUserLogged(true)
    }

    private fun settings(): Pair<MainActivity, SettingsFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item swaps SettingsFragment into fragment_container; idle() lets the
        // fragment transaction commit.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_settings
        idle()
        // Result discarded on purpose: this clears the intents started while MainActivity came up,
        // so restartIntent only sees later ones.
        started(activity)
        // The cast fails if the container holds another fragment, which means the tab switch did
        // not take effect.
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
    }

    /**
     * Skips other started intents and stops at the first one aimed at IntroLogo; it returns null
     * if there is none.
     */
    private fun restartIntent(activity: MainActivity): Intent? =
        generateSequence { nextStarted(activity) }.firstOrNull { it.component?.className == IntroLogo::class.java.name }

    @Test
    fun signOutForgetsTheAccountAndRestartsAtTheSplash() {
        signedIn("sam@example.com")
        DBUtil.setName("Sam")
        val (activity, tab) = settings()
        tab.requireView().findViewById<View>(R.id.sign_out).performClick()
        // Sign out clears the e-mail, the logged-in flag and the name. The subscription status
        // survives, and the period must read 0 afterwards.
        assertEquals("", prefs.getEmailUser())
        assertFalse(DBUtil.getisUserLogged())
        assertEquals("", DBUtil.getName())
        assertEquals("active_check", prefs.getSubscription())
        assertEquals(0L, prefs.getSubscriptionPeriod())
        assertTrue(restartIntent(activity)!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun deletingTheAccountRemovesTheSignInBlocksAndRestarts() {
        signedIn("zoe@example.com")
        val (activity, tab) = settings()
        tab.requireView().findViewById<View>(R.id.rlDeleteAccount).performClick()
        // The row opens a confirm dialog; btnDelete in the latest dialog confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // A fresh sign-in with the same password must fail, which shows the auth user was removed
        // and not only signed out.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("zoe@example.com", "secret1").isSuccessful)
        assertEquals("", prefs.getEmailUser())
        assertEquals("blocked", prefs.getSubscription())
        // The restart is only expected after idle(5_100) moves the looper clock 5.1 s forward.
        idle(5_100)
        assertNotNull(restartIntent(activity))
    }

    @Test
    fun leavingTheTabWhileTheAccountIsDeletedStillForgetsItWithoutACrash() {
        signedIn("max@example.com")
        val (activity, tab) = settings()
        tab.requireView().findViewById<View>(R.id.rlDeleteAccount).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()

        // The tab changes right after the confirm tap, before idle() runs the delete callbacks.
        // The test passes only if those callbacks still clear the prefs and do not crash once the
        // settings fragment is gone.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_home
        idle()

        assertEquals("", prefs.getEmailUser())
        assertEquals("blocked", prefs.getSubscription())
    }

    @Test
    fun changeEmailStoresTheNewAddressAndChangePasswordSendsTheReset() {
        val (activity, tab) = settings()
        tab.requireView().findViewById<View>(R.id.changeEmail).performClick()
        idle()
        // single() fails if the dialog fragment was added zero times or more than once.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ProvisionalEmailDialog>().single()
        dialog.requireView().findViewById<EditText>(R.id.email).setText("New@Example.com")
        dialog.requireView().findViewById<View>(R.id.submit).performClick()
        // Mixed-case input is stored lower-cased as the provisional e-mail.
        assertEquals("new@example.com", prefs.getProvisionalEmailUser())

        // Sign-in happens after the e-mail dialog, so the password reset runs for a signed-in
        // account.
        signedIn("lea@example.com")
        tab.requireView().findViewById<View>(R.id.changePassword).performClick()
        idle()
        // findText searches the whole decor view, so the confirmation may sit in any view of the
        // activity window.
        assertNotNull(findText(activity.window.decorView, app.getString(R.string.password_reset_link)))
    }

    @Test
    fun aFreeTrialUserUpgradesThroughThePaywall() {
        signedIn("ida@example.com")
        prefs.setSubscription("active_check")
        // The trial ends 2 days and 1 hour from now: 2 * 86 400 000 + 3 600 000 ms after the
        // current time.
        prefs.setSubscriptionPeriod(System.currentTimeMillis() + 2 * day + 3_600_000)
        val (activity, tab) = settings()
        tab.requireView().findViewById<View>(R.id.sub_card_upgrade_now).performClick()
        // The paywall must be the first intent started after settings() drained the earlier ones.
        val paywall = nextStarted(activity)!!
        assertEquals(RevenueCatBillingActivity::class.java.name, paywall.component!!.className)
        // These are the extras the paywall reads to hide watch ads and show its close button.
        assertEquals("settings", paywall.getStringExtra("isFrom"))
        assertTrue(paywall.getBooleanExtra("fromSettings", false))
    }
}
