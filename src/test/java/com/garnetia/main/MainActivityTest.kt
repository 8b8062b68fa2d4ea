/*
 * Launches MainActivity under Robolectric and drives each of its jobs the way a user or a sender
 * reaches them: bottom navigation tabs, the home switches and status card, launch extras and deep
 * links, the get-started checklist and its result, and subscription and server-set flags. It also
 * covers the nudges and dialogs shown on launch. Most tests build the activity with launch(), act
 * on a view or on the controller, then check the fragment in fragment_container, a stored
 * preference or the intent the activity started. Koin is stopped after each test, so every test
 * starts its own.
 */
package com.garnetia.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldero.deeplinkhelper.activities.WebviewActivity
import com.garnetia.Dialogs.InviteCodeDialog
import com.garnetia.EmergencyContacts.EmergencyContactsActivity
import com.garnetia.FAQ.FAQFragment
import com.garnetia.FAQ.VideoPortrait
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.HammerApp
import com.garnetia.Main.EmergencyModeOff
import com.garnetia.Main.EmergencyModeOn
import com.garnetia.Main.HammerProtectedFragment
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.MainActivity
import com.garnetia.Main.MainFragment
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Settings.FakeShutdownSettings
import com.garnetia.Settings.LowBatterySettings
import com.garnetia.Settings.SettingsFragment
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.customwebview.CustomWebviewActivity
import com.garnetia.db.DBUtil
import com.garnetia.reminder.RevokedPermissionActivity
import com.garnetia.reminder.SetReminderFragment
import com.garnetia.trackphone.TrackPhoneDetailsActivity
import com.garnetia.repositories.RoomRepository
import com.garnetia.room.entity.GetStartedEntity
import com.garnetia.updateadditionalinfo.UpdateAdditionalInfoActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.switchmaterial.SwitchMaterial
import com.hbb20.CountryCodePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** MainActivity's jobs, each through the screen as the app builds it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty for every
     * test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefUtils(app)

    /**
     * stopKoin clears Koin's global context, so the next test's application can start Koin again.
     */
    @After
    fun tearDown() = stopKoin()

    private fun mainIntent(vararg extras: Pair<String, Any>) = Intent(app, MainActivity::class.java).apply {
        extras.forEach { (key, value) ->
            when (value) {
                is Boolean -> putExtra(key, value)
                else -> putExtra(key, value.toString())
            }
        }
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    private fun launch(intent: Intent = mainIntent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.tab() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Setting selectedItemId goes through the view's item-selected listener, as a tap would.
     */
    private fun MainActivity.select(item: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
    }

    @Test
    fun bottomNavigationOpensEachTabAndKeepsItAcrossResume() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.tab() is MainFragment)

        activity.select(R.id.nav_faq)
        assertTrue(activity.tab() is FAQFragment)
        // Pausing and resuming the same instance must not reset the tab to home.
        controller.pause().resume()
        assertTrue("the support tab is kept across resume", activity.tab() is FAQFragment)

        activity.select(R.id.nav_settings)
        assertTrue(activity.tab() is SettingsFragment)
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.shareIcon).visibility)

        // Earlier starts are drained first, so the check after the tap concerns only this tap.
        drainStarted(activity)
        activity.select(R.id.nav_find_phone)
        started(activity, LoginActivity::class.java)
        // A user who is not logged in is sent to login, with a flag that asks for a redirect to
        // find-phone details afterwards.
        assertTrue(prefs.getRedirectToFindPhoneDetailsRequired())
        assertTrue("find phone opens a screen, the tab stays", activity.tab() is SettingsFragment)
    }

    @Test
    fun homeTabShowsTheProtectedCardOnceBothSwitchesAreOn() {
        val activity = launch().get()
        val home = activity.tab() as MainFragment
        // The status card is the child fragment of the home tab inside homeStatusContainer.
        fun card() = home.childFragmentManager.findFragmentById(R.id.homeStatusContainer)
        advance(100)
        // With both switches off, the card asks the user to set a reminder.
        assertTrue(card() is SetReminderFragment)

        home.rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch).isChecked = true
        home.rootView.findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked = true
        advance(100)
        assertTrue(prefs.getFakeShutdownEnabled() && prefs.getPanicButton())
        // Once fake shutdown and the panic button are both on, the protected card replaces the
        // reminder card.
        assertTrue(card() is HammerProtectedFragment)

        drainStarted(activity)
        card()!!.requireView().findViewById<TextView>(R.id.learnMoreEmergencyOffg).performClick()
        started(activity, EmergencyModeOff::class.java)
    }

    @Test
    fun permissionsVideoExtraOpensTheTutorialInVideoPortrait() {
        val activity = launch(mainIntent(MainActivity.OPEN_PERMISSIONS_VIDEO to true)).get()
        val video = started(activity, VideoPortrait::class.java)
        // The tutorial's id travels under VIDEO_TO_DISPLAY2 and is the fake_shutdown_guide string.
        assertEquals(app.getString(R.string.fake_shutdown_guide), video.getStringExtra("VIDEO_TO_DISPLAY2"))

        val portrait = Robolectric.buildActivity(VideoPortrait::class.java, video).create().get()
        // After create alone, VideoPortrait's own intent must carry the same value under
        // GetStartedVideoUrls.
        assertEquals("the player gets the id", video.getStringExtra("VIDEO_TO_DISPLAY2"), portrait.intent.getStringExtra("GetStartedVideoUrls"))
    }

    @Test
    fun deepLinksOpenTheirScreenOrTab() {
        val controller = launch(mainIntent("DEEPLINK_DATA_KEY" to "hammer://fakeshutdown"))
        val activity = controller.get()
        started(activity, FakeShutdownSettings::class.java)
        // The extra is removed once handled, so the same intent cannot open the screen again.
        assertFalse("the link is handled once", activity.intent.hasExtra("DEEPLINK_DATA_KEY"))

        // The second link reaches the running instance through onNewIntent.
        controller.newIntent(mainIntent("DEEPLINK_DATA_KEY" to "hammer://LowBattery"))
        started(activity, LowBatterySettings::class.java)

        // onButtonClick takes a link directly; the support link switches tab instead of starting a
        // screen.
        activity.onButtonClick("hammer://support")
        assertTrue(activity.tab() is FAQFragment)

        // The url parameter is percent-encoded: "example.com%2Fhelp" decodes to
        // "example.com/help", which gains an https prefix.
        activity.onButtonClick("hammer://webview?url=example.com%2Fhelp")
        val web = started(activity, WebviewActivity::class.java)
        assertEquals("https://example.com/help", web.getStringExtra("WEB_VIEW_URL_KEY"))

        controller.newIntent(mainIntent("DEEPLINK_DATA_KEY" to "hammer://webview"))
        val home = started(activity, WebviewActivity::class.java)
        assertEquals("a web link without a url opens the default page", "https://www.google.com/", home.getStringExtra("WEB_VIEW_URL_KEY"))
    }

    @Test
    fun launchExtrasOpenWhatTheSenderAsksFor() {
        val contacts = launch(mainIntent(MainActivity.OPEN_EMERGENCY_CONTACTS to true)).get()
        // The default of true means the assertion also fails when the extra is missing.
        assertFalse(started(contacts, EmergencyContactsActivity::class.java).getBooleanExtra("isFromGetStarted", true))

        val promotion = launch(mainIntent(MainActivity.OPEN_SUBSCRIPTION_WITH_PROMOTION to true)).get()
        assertEquals("mainactivity", started(promotion, RevenueCatBillingActivity::class.java).getStringExtra("isFrom"))

        val invite = launch(mainIntent(MainActivity.OPEN_INVITE_CODE to true)).get()
        // The invite dialog is a fragment found by its tag once the main looper has run.
        advance(100)
        assertTrue(invite.supportFragmentManager.findFragmentByTag("InviteCodeDialog") is InviteCodeDialog)
    }

    @Test
    fun retentionNotificationGrantsThirtyMinutesOnlyWhenBlocked() {
        prefs.setSubscription("blocked")
        val before = System.currentTimeMillis()
        launch(mainIntent(MainActivity.NOTIFICATION_CLICKED to true))
        // Only a blocked user is moved to active_check by a click on the retention notification.
        assertEquals("active_check", prefs.getSubscription())
        val period = prefs.getSubscriptionPeriod()
        // 1_800_000 ms is 30 minutes: the period must be a time taken during launch plus 30
        // minutes.
        assertTrue(period >= before + 1_800_000 && period <= System.currentTimeMillis() + 1_800_000)

        // A marker value: a second click while the status is active_check must leave it untouched.
        prefs.setSubscriptionPeriod(42L)
        launch(mainIntent(MainActivity.NOTIFICATION_CLICKED to true))
        assertEquals("no second grant while active", 42L, prefs.getSubscriptionPeriod())
    }

    @Test
    fun getStartedIconOpensTheChecklistAndItsOkTurnsProtectionOn() {
        // Flag 1 shows the get-started icon at the bottom.
        DBUtil.setshowGetStartedFlag(1)
        val activity = launch().get()
        val icon = activity.findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon)
        assertEquals(View.VISIBLE, icon.visibility)

        drainStarted(activity)
        icon.performClick()
        // The checklist opens for a result, so the test can answer it with receiveResult.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GetStartedActivity::class.java.name, request.intent.component?.className)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        advance(100)
        val home = activity.tab() as MainFragment
        assertTrue(home.rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch).isChecked)
        assertTrue(home.rootView.findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked)
        // activateHammerDialog is read straight from the activity; it must exist and be showing.
        assertTrue("a subscribed user is offered activation", activity.activateHammerDialog?.isShowing == true)
    }

    @Test
    fun getStartedOkFromAnotherTabTurnsProtectionOnAtHome() {
        DBUtil.setshowGetStartedFlag(1)
        val activity = launch().get()
        activity.select(R.id.nav_faq)
        drainStarted(activity)
        activity.findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        advance(100)
        // The OK result turns both switches on even when the user is on another tab, and the
        // activity switches back to home.
        assertTrue(prefs.getFakeShutdownEnabled() && prefs.getPanicButton())
        assertTrue(activity.tab() is MainFragment)
    }

    @Test
    fun backLeavesTheChecklistForAUserWhoseFreeDaysRanOut() {
        prefs.setSubscription("active_check")
        // The period ended a minute ago, so the free days have run out.
        prefs.setSubscriptionPeriod(System.currentTimeMillis() - 60_000)
        val checklist = Robolectric.buildActivity(GetStartedActivity::class.java).setup().get()
        // Back goes through the dispatcher, as the system back gesture does.
        checklist.onBackPressedDispatcher.onBackPressed()
        assertTrue(checklist.isFinishing)
    }

    @Test
    fun progressRingFollowsTheStoredChecklist() {
        val repository: RoomRepository = GlobalContext.get().get()
        // The insert runs on its own thread, and join waits for it before the activity launches.
        Thread { repository.insertDetails(GetStartedEntity(1, true, false, true, false, false)) }.apply { start(); join() }
        val activity = launch().get()
        val ring = activity.findViewById<CircularProgressIndicator>(R.id.progressGetStarted)
        // The stored entry has two true steps, so the ring shows 5 + 2 × 20 = 45.
        assertTrue("5 + 20 per completed step", waitUntil { ring.progress == 45 })
    }

    @Test
    fun completedChecklistSlidesTheBottomIconAway() {
        DBUtil.setshowGetStartedFlag(2)
        // Flag 2 marks the checklist complete; the animate-and-hide flag asks for the slide once.
        DBUtil.setAnimateAndHideGetStarted(true)
        val activity = launch().get()
        val icon = activity.findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon)
        advance(600)
        assertFalse("the animation runs once", DBUtil.getAnimateAndHideGetStarted())
        val slide = icon.animation!!
        // The slide runs for 700 ms.
        assertEquals(700L, slide.duration)
        // Robolectric draws no frames: step the view animation as its first and last frame would
        slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
        // 800 ms is past the 700 ms duration, so the next transformation is the last frame and
        // ends the animation.
        advance(800)
        slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
        assertEquals("the slide hands over to the Lottie check mark", View.VISIBLE, activity.findViewById<View>(R.id.animation_view).visibility)
        // Once the slide ends, the get-started item is gone from the bottom menu.
        assertEquals(null, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.nav_get))
    }

    @Test
    fun freeTagShareAndEmergencyIndicatorOpenTheirScreens() {
        // Emergency mode on, so the indicator has something to show off the home tab.
        prefs.setIsEmergencyModeOn(true)
        val activity = launch().get()
        drainStarted(activity)
        val tag = activity.findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer)
        assertEquals(View.VISIBLE, tag.visibility)
        tag.performClick()
        started(activity, RevenueCatBillingActivity::class.java)

        val indicator = activity.findViewById<ImageView>(R.id.emergencyModeOnIndicator)
        assertEquals("hidden on the home tab", View.GONE, indicator.visibility)
        activity.select(R.id.nav_faq)
        assertEquals(View.VISIBLE, indicator.visibility)
        indicator.performClick()
        started(activity, EmergencyModeOn::class.java)

        activity.findViewById<ImageView>(R.id.shareIcon).performClick()
        // single() fails unless the share tap started exactly one intent.
        val share = drainStarted(activity).single()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps a SEND intent passed as EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.action)
    }

    @Test
    fun findMyPhoneNudgeShowsOnceAndLeadsToTheTrackingScreen() {
        // Notification permission and a registered email set up the state before the nudge flag is
        // raised.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.setEmailUser("someone@example.com")
        HammerApp.setShowNudgeForTrackMyPhone(true)
        val activity = launch().get()
        // Launch clears the flag, so the nudge is not shown again.
        assertFalse("shown once per flag", HammerApp.isShowNudgeForTrackMyPhone())
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        drainStarted(activity)
        sheet.findViewById<View>(R.id.btnTryNow)!!.performClick()
        started(activity, TrackPhoneDetailsActivity::class.java)
    }

    @Test
    fun serverIntroInfoSetsThePromoFlagAndShowsTheMigrateDialog() {
        // The server settings are stored as JSON under "settings" in that preferences file; commit
        // writes them synchronously before launch reads them.
        app.getSharedPreferences("firebase_functions_backend", 0).edit().putString("settings",
            """{"promocodeactive":true,"isForceUpdate":false,"migrate":{"enabled":true,"title":"Moving","message":"Get the new app","cta":"Open store","appPackageName":"com.example.next"}}""").commit()
        val activity = launch().get()
        // The dialog appears after launch returns, so the test polls until it is showing.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(prefs.getIsPromoCodeActive())
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse("the migration can't be dismissed", shadowOf(dialog).isCancelable)
        drainStarted(activity)
        findText(dialog.window!!.decorView, "Open store")!!.performClick()
        assertEquals("market://details?id=com.example.next", drainStarted(activity).single().data.toString())
    }

    /**
     * A depth-first search that returns the first TextView, in child order, whose text matches
     * exactly.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun registeredUserWithoutDetailsIsAskedForThem() {
        prefs.setEmailUser("someone@example.com")
        val activity = launch().get()
        val seen = mutableListOf<String?>()
        // Each poll's started intents are collected, because draining removes them from the
        // shadow.
        assertTrue(waitUntil {
            seen += drainStarted(activity).map { it.component?.className }
            UpdateAdditionalInfoActivity::class.java.name in seen
        })

        val form = Robolectric.buildActivity(UpdateAdditionalInfoActivity::class.java).setup().get()
        // With the US code and these ten digits, the number is stored as "+1201-555-0123", code
        // and dashes included.
        form.findViewById<CountryCodePicker>(R.id.ccpUpdate).setCountryForNameCode("US")
        form.findViewById<EditText>(R.id.etUpdateName).setText("Ada")
        form.findViewById<EditText>(R.id.etUpdateMobile).setText("2015550123")
        form.findViewById<Button>(R.id.btnUpdateInfo).performClick()
        assertEquals("Ada", DBUtil.getName())
        assertEquals("stored as typed, as the onboarding stores it", "+1201-555-0123", DBUtil.getNumber())
        // A successful save stores the name and number and closes the form.
        assertTrue(form.isFinishing)
    }

    @Test
    fun revokedPermissionScreenOpensAndAnyResultTurnsProtectionBackOn() {
        DBUtil.setshowGetStartedFlag(2)
        // Flag 2 and an active auto-enable make the activity open the revoked-permission screen
        // after a delay.
        DBUtil.setIsAutoEnableActive(true)
        val activity = launch().get()
        drainStarted(activity)
        // 2.1 s of looper time passes, beyond the delay.
        advance(2_100)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RevokedPermissionActivity::class.java.name, request.intent.component?.className)

        // Even a cancelled result turns fake shutdown, intruder selfie and the warned flag back
        // on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(prefs.getFakeShutdownEnabled() && prefs.getIntruderSelfie() && prefs.getHasUserBeenWarned())

        // This instance is only created and then destroyed before the delay runs out.
        val left = Robolectric.buildActivity(MainActivity::class.java, mainIntent()).create()
        left.destroy()
        advance(2_100)
        // After the delay has passed, the destroyed instance has started nothing.
        assertEquals("a screen left before the delay opens nothing", null, shadowOf(left.get()).nextStartedActivityForResult)
    }

    @Test
    fun customWebviewShowsTheUrlUnderItsTitle() {
        val intent = Intent(app, CustomWebviewActivity::class.java)
            .putExtra("url", "https://vendor.example/en/home/").putExtra("title", "Website")
        val activity = Robolectric.buildActivity(CustomWebviewActivity::class.java, intent).setup().get()
        assertEquals("Website", (activity as AppCompatActivity).supportActionBar?.title)
        // lastLoadedUrl is the last URL the shadow WebView was asked to load.
        assertEquals("https://vendor.example/en/home/", shadowOf(activity.findViewById<WebView>(R.id.customWebView)).lastLoadedUrl)
    }
}
