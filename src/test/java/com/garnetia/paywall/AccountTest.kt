/*
 * Exercises account flows end to end: sign-up on the questionnaire's sign-up page, sign-in on the
 * login screen, and the refer-friends invite code. Accounts are seeded through FirebaseAuth and
 * the backend helper. That helper's getSubscriptionStatus and getInviteCode calls also let tests
 * read back what the app stored on the server. Most tests click real views and then poll with
 * waitUntil or idle, because the sign-up and sign-in calls finish after the click returns. Each
 * outcome is checked through local preferences, DBUtil's logged-in flag and the list of screens
 * started.
 */
package com.garnetia.paywall

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.MainActivity
import com.garnetia.Main.ReferFriendsForExtendedTrial
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.customwebview.CustomWebviewActivity
import com.garnetia.db.DBUtil
import com.garnetia.onboardingquestionaire.OnboardingQuestionaireActivity
import com.garnetia.onboardingquestionaire.SignUpFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sign up, sign in and invite codes, with the sign-in service and the backend as stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : PaywallTestBase() {

    /**
     * FirebaseAuth.getInstance needs a default FirebaseApp. The emptiness check avoids
     * initializing a second default app, which Firebase rejects.
     */
    @Before
    fun firebase() {
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app) // the splash does this
    }

    /**
     * Page index 2 of the questionnaire's pager holds the sign-up form. After a second of idling,
     * single() fails the test unless exactly one SignUpFragment is attached.
     */
    private fun signUpPage(): Pair<OnboardingQuestionaireActivity, SignUpFragment> {
        val activity = Robolectric.buildActivity(OnboardingQuestionaireActivity::class.java).setup().get()
        activity.changeViewPagerPosition(2)
        idle(1_000)
        val page = activity.supportFragmentManager.fragments.filterIsInstance<SignUpFragment>().single()
        return activity to page
    }

    /**
     * Both password fields get the same value and the checkbox is ticked, so only the email or the
     * password itself can make sign-up fail.
     */
    private fun SignUpFragment.fill(email: String, password: String) {
        requireView().findViewById<EditText>(R.id.EmailId).setText(email)
        requireView().findViewById<EditText>(R.id.password).setText(password)
        requireView().findViewById<EditText>(R.id.confirmpassword).setText(password)
        requireView().findViewById<CheckBox>(R.id.customCheckBox).isChecked = true
        requireView().findViewById<Button>(R.id.signUp).performClick()
    }

    @Test
    fun signUpCreatesTheAccountRecordsItAndMovesOn() {
        prefs.setSubscription("active_check")
        prefs.setSubscriptionPeriod(System.currentTimeMillis() + day)
        val (activity, page) = signUpPage()
        page.fill("New.User@Example.com ", "secret1")
        val pager = activity.findViewById<ViewPager2>(R.id.slideViewPager)
        // A successful sign-up moves the pager from the sign-up page (index 2) to index 3.
        assertTrue(waitUntil { pager.currentItem == 3 })
        assertEquals("new.user@example.com", prefs.getEmailUser())
        assertTrue(DBUtil.getisUserLogged())
        assertEquals("new.user@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        // The server record must carry the local subscription and the same period end in
        // milliseconds. The period comes back untyped, so it is compared through its string form.
        val record = backend("getSubscriptionStatus", "email" to "new.user@example.com")!!
        assertEquals("active_check", record["subscription"])
        assertEquals(prefs.getSubscriptionPeriod(), record["period"].toString().toLong())
    }

    @Test
    fun signUpWithATakenEmailOrAWeakPasswordSaysSo() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@example.com", "secret1")
        val (_, page) = signUpPage()
        val mail = page.requireView().findViewById<TextInputLayout>(R.id.textInputLayoutmail)
        page.fill("taken@example.com", "secret1")
        idle()
        assertEquals(app.getString(R.string.email_already_in_use), mail.error)
        // A three-letter password breaks the password rule, and its message also appears on the
        // email field's layout.
        page.fill("other@example.com", "abc")
        idle()
        assertEquals(app.getString(R.string.password_restriction), mail.error)
        // Neither failed attempt saves an email.
        assertEquals("", prefs.getEmailUser())
    }

    @Test
    fun leavingWhileTheSignUpCallsRunStillStoresTheAccount() {
        val screen = Robolectric.buildActivity(OnboardingQuestionaireActivity::class.java).setup()
        screen.get().changeViewPagerPosition(2)
        idle(1_000)
        val page = screen.get().supportFragmentManager.fragments.filterIsInstance<SignUpFragment>().single()
        page.fill("leaver@example.com", "secret1")
        idle()
        // The activity is paused, stopped and destroyed right after the click, and the account
        // must still be stored afterward, so the sign-up work cannot depend on the screen staying
        // alive.
        screen.pause().stop().destroy()
        assertTrue(waitUntil { prefs.getEmailUser() == "leaver@example.com" })
        assertTrue(DBUtil.getisUserLogged())
    }

    @Test
    fun theClosingAnimationOpensThePaywallOnceThoughThePagePauses() {
        val screen = Robolectric.buildActivity(OnboardingQuestionaireActivity::class.java).setup()
        // Page index 3 plays the closing animation that leads to the paywall. The pause and resume
        // in the middle must not make it start the paywall twice, which the one-entry list after 6
        // s checks.
        screen.get().changeViewPagerPosition(3)
        idle(1_000)
        screen.pause().resume()
        idle(6_000)
        assertEquals(listOf(RevenueCatBillingActivity::class.java.name), started(screen.get()))
    }

    /**
     * Creates the sign-in account and its server record with a given period end, so each test
     * chooses whether the stored period is running or expired.
     */
    private fun account(email: String, password: String, period: Long) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        backend("signupemail", "email" to email, "subscription" to "active_check", "period" to period, "codeUsed" to false)
    }

    /**
     * Each call builds a fresh login screen, so the wrong and right attempts are checked on
     * separate activities.
     */
    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
        return activity
    }

    @Test
    fun signInRefusesAWrongPasswordThenTakesTheRightOneAndTheServersState() {
        val end = System.currentTimeMillis() + 3 * day
        account("bob@example.com", "secret1", end)
        val wrong = login("bob@example.com", "nope123")
        idle()
        // A wrong password shows incorrect_password somewhere in the window and saves no email.
        assertNotNull(findText(wrong.window.decorView, app.getString(R.string.incorrect_password)))
        assertEquals("", prefs.getEmailUser())

        val right = login("bob@example.com", "secret1")
        // After a correct sign-in, the local subscription and the exact period end must match what
        // account stored on the server.
        assertTrue(waitUntil { started(right).contains(MainActivity::class.java.name) })
        assertEquals("bob@example.com", prefs.getEmailUser())
        assertTrue(DBUtil.getisUserLogged())
        assertEquals("active_check", prefs.getSubscription())
        assertEquals(end, prefs.getSubscriptionPeriod())
    }

    @Test
    fun signInWithAnUnknownEmailSaysSo() {
        val activity = login("nobody@example.com", "secret1")
        idle()
        assertNotNull(findText(activity.window.decorView, app.getString(R.string.incorrect_user)))
    }

    @Test
    fun loginScreenResetsThePasswordAndLinksToSignUpAndTheTracker() {
        account("ray@example.com", "secret1", System.currentTimeMillis() + day)
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Four controls are checked in turn. The fingerprint icon stays hidden, and forgot
        // password shows the reset-link message for the typed email. The sign-up link opens the
        // questionnaire, and the tracker button opens the web view titled with track_lost_device.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.fingerprintIcon).visibility)
        screen.findViewById<EditText>(R.id.email).setText("ray@example.com")
        screen.findViewById<TextView>(R.id.forgotPassword).performClick()
        idle()
        assertNotNull(findText(screen.window.decorView, app.getString(R.string.password_reset_link)))
        screen.findViewById<TextView>(R.id.signUpFromLoginText).performClick()
        assertEquals(OnboardingQuestionaireActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        screen.findViewById<Button>(R.id.button_track_lost_device).performClick()
        val tracker = nextStarted(screen)!!
        assertEquals(CustomWebviewActivity::class.java.name, tracker.component!!.className)
        assertEquals(app.getString(R.string.track_lost_device), tracker.getStringExtra("title"))
    }

    @Test
    fun anExpiredServerPeriodBlocksAndOpensOneScreenOnly() {
        // A server period that ended a day ago, together with basic-user value 2, must turn the
        // subscription into blocked_check and still open only the main screen.
        account("eve@example.com", "secret1", System.currentTimeMillis() - day)
        DBUtil.setIsBasicUser(2)
        val activity = login("eve@example.com", "secret1")
        val screens = mutableListOf<String>()
        // Screens are collected on every poll until the login screen finishes, and once more after
        // idling. A second start made after finishing would therefore show up in the list.
        waitUntil { screens += started(activity); activity.isFinishing }
        idle()
        screens += started(activity)
        assertEquals("blocked_check", prefs.getSubscription())
        assertEquals(listOf(MainActivity::class.java.name), screens)
    }

    @Test
    fun anUnpaidNewUserIsSentToThePaywall() {
        // With an expired period and without the basic-user value the previous test sets, the
        // route is the paywall instead of the main screen.
        account("dan@example.com", "secret1", System.currentTimeMillis() - day)
        val activity = login("dan@example.com", "secret1")
        val screens = mutableListOf<String>()
        assertTrue(waitUntil { screens += started(activity); screens.isNotEmpty() })
        assertEquals(listOf(RevenueCatBillingActivity::class.java.name), screens)
    }

    @Test
    fun referFriendsShowsTheAccountsInviteCodeAndSharesIt() {
        account("amy@example.com", "secret1", System.currentTimeMillis() + day)
        prefs.setEmailUser("amy@example.com")
        // The first build is expected to fetch the account's invite code and save it in
        // preferences. The second build must then show that same code.
        Robolectric.buildActivity(ReferFriendsForExtendedTrial::class.java).setup()
        idle()
        val code = backend("getInviteCode", "email" to "amy@example.com")!!["inviteCode"].toString()
        assertEquals(code, prefs.getInviteCode())

        val screen = Robolectric.buildActivity(ReferFriendsForExtendedTrial::class.java).setup().get()
        assertEquals(code, screen.findViewById<TextView>(R.id.shareCodeAdditionalDays).text.toString())
        screen.findViewById<TextView>(R.id.getStartedAdditionalDays).performClick()
        // Sharing goes through a chooser, so the text is read from the chooser's EXTRA_INTENT. It
        // must be share_text formatted with the code.
        val chooser = nextStarted(screen)!!
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_text, code), share.getStringExtra(Intent.EXTRA_TEXT))
        screen.findViewById<TextView>(R.id.maybeLaterAdditionalDays).performClick()
        // Maybe later starts a screen marked with isFromReferFriends.
        assertTrue(nextStarted(screen)!!.getBooleanExtra("isFromReferFriends", false))
    }
}
