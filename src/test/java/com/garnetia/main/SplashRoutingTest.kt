/*
 * Drives the splash screen and the first-run slider under Robolectric and checks which screen each
 * stored state leads to. Each routing test seeds preferences or DBUtil flags, then calls splash.
 * That helper sets host foreground and online state, builds the splash, runs 4.5 s of main-looper
 * time and drains every intent the splash started. Assertions compare the whole started list, so a
 * second navigation from the same splash fails a test just as a wrong target does. Koin is stopped
 * after every test.
 */
package com.garnetia.main

import com.garnetia.start.hostIsOnline
import com.garnetia.start.hostShowsAppInForeground
import android.content.Intent
import android.widget.Button
import com.garnetia.Main.Calculator
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.IntroSlider
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.db.DBUtil
import com.garnetia.onboardingquestionaire.OnboardingQuestionaireActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The splash's routing decisions and the first-run slider. */
@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefUtils(app)

    /**
     * Stopping Koin after each test lets the next test's application start its global context
     * afresh, because starting Koin while one is already running throws.
     */
    @After
    fun tearDown() = stopKoin()

    /** Starts the splash, lets its checks and its 4 s delay run, and returns what it opened. */
    private fun splash(intent: Intent = Intent(app, IntroLogo::class.java)): Pair<IntroLogo, List<Intent>> {
        hostShowsAppInForeground(app)
        hostIsOnline(app)
        val splash = Robolectric.buildActivity(IntroLogo::class.java, intent).setup().get()
        // 4.5 s covers the splash's 4 s delay with half a second to spare, so any routing it
        // schedules has run before the intents are drained.
        advance(4_500)
        val opened = drainStarted(splash)
        // When the splash opened nothing, the latest toast is printed to help show why the routing
        // stopped.
        if (opened.isEmpty()) println("splash opened nothing; last toast: ${ShadowToast.getTextOfLatestToast()}")
        return splash to opened
    }

    @Test
    fun newUserGoesFromSplashToTheSlider() {
        val (splash, opened) = splash()
        // Comparing the full list rather than the first entry checks that exactly one screen was
        // opened.
        assertEquals(listOf(IntroSlider::class.java.name), opened.map { it.component?.className })
        assertEquals("splash", opened[0].getStringExtra("isFrom"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun sliderShowsFourSlidesThenMarksOnboardingAndOpensTheQuestionnaire() {
        val slider = Robolectric.buildActivity(IntroSlider::class.java).setup().get()
        val next = slider.findViewById<Button>(R.id.btnIntroNext)
        // Three clicks reach the last of the four slides, where the button's label changes to the
        // start text. The fourth click then leaves the slider.
        repeat(3) { next.performClick() }
        assertEquals(app.getString(R.string.intro_slider_start), next.text.toString())
        next.performClick()
        started(slider, OnboardingQuestionaireActivity::class.java)
        assertTrue(DBUtil.getIsOnboardingShown())
        assertEquals("the get-started checklist is offered", 1, DBUtil.getshowGetStartedFlag())
        val viewModel: GetStartedViewModel = GlobalContext.get().get()
        // The get-started row may only be stored after the click returns, so the test polls the
        // view model's live value until a row with id 1 appears.
        assertTrue("its row is stored", waitUntil { viewModel.getStartedEntity.value?.id == 1 })
    }

    @Test
    fun returningUserGoesToTheMainScreenWithTheDeepLink() {
        // onboarded, rewarded with free days that still run, and today's ad already seen
        DBUtil.setIsOnboardingShown(true)
        DBUtil.setIsBasicUser(2)
        // An active_check subscription whose period ends one day (86_400_000 ms) from now gives
        // this user a running period.
        prefs.setSubscription("active_check")
        prefs.setSubscriptionPeriod(System.currentTimeMillis() + 86_400_000L)
        // The link arrives as the deeplink extra and must reach the main screen under
        // DEEPLINK_DATA_KEY.
        val (_, opened) = splash(Intent(app, IntroLogo::class.java).putExtra("deeplink", "hammer://support"))
        assertEquals(listOf(MainActivity::class.java.name), opened.map { it.component?.className })
        assertEquals("hammer://support", opened[0].getStringExtra("DEEPLINK_DATA_KEY"))
    }

    @Test
    fun basicUserWithoutAccountGoesToTheMainScreen() {
        DBUtil.setIsBasicUser(1)
        val (_, opened) = splash()
        assertEquals(listOf(MainActivity::class.java.name), opened.map { it.component?.className })
    }

    @Test
    fun calculatorCoverNavigatesOnceThoughTheBillingAnswerFollows() {
        // With the calculator enabled and both pins set, the splash must open the calculator
        // alone. The single-entry list shows that the later billing answer did not start a second
        // screen.
        prefs.setCalculatorEnabled(true)
        prefs.setPin("1234")
        prefs.setEmergencyPin("4321")
        val (_, opened) = splash()
        assertEquals(listOf(Calculator::class.java.name), opened.map { it.component?.className })
    }
}
