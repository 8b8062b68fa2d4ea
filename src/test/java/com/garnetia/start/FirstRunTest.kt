/*
 * Runs a new user's first launch through a scripted list of taps, typing and waits, from the intro
 * pages through sign-up, a rewarded ad and permission prompts to a relaunch. It then checks that
 * the main screen is on top and that the profile, email, user level and subscription end were
 * stored.
 */
package com.garnetia.start

import com.garnetia.Main.MainActivity
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.getEmail
import com.garnetia.db.DBUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A new user's first run from the launcher, as the README's start example takes it. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @After
    fun tearDown() {
        // Koin's global context outlives the test, and starting it again in the same JVM would
        // fail.
        stopKoin()
    }

    @Test
    fun newUserReachesTheMainScreenWithAccountAndRewardStored() {
        // Taken before the run, so the subscription end can be bounded on both sides.
        val before = System.currentTimeMillis()
        val starter = Starter(FIRST_RUN.split(';'))
        starter.run()

        assertEquals(MainActivity::class.java, starter.top()?.javaClass)
        val app = RuntimeEnvironment.getApplication()
        assertTrue(DBUtil.getIsOnboardingShown())
        assertEquals("Alex", DBUtil.getName())
        assertEquals("alex@example.com", getEmail(app))
        assertEquals(2, DBUtil.getIsBasicUser())
        val prefs = SharedPrefUtils(app)
        // Reward days in milliseconds: 3 days gives 3 × 86,400,000 = 259,200,000, and the
        // subscription end must lie between the start time plus that and now plus that.
        val reward = prefs.getAdRewardDays() * 24L * 3600 * 1000
        assertTrue(prefs.getSubscriptionPeriod() in before + reward..System.currentTimeMillis() + reward)
    }

    companion object {
        /**
         * Starter splits these steps on ';'. Each wait:N lets the app run N seconds.
         */
        const val FIRST_RUN = "click:btnIntroNext;click:btnIntroNext;click:btnIntroNext;click:btnIntroNext;" +
            "type:etName=Alex;click:txtAddName;type:etMobile=2025550123;click:txtAddName;" +
            "type:EmailId=alex@example.com;type:password=secret123;type:confirmpassword=secret123;" +
            "click:customCheckBox;click:signUp;wait:8;click:llWatchAds;wait:5;click:btnTryNow;wait:3;" +
            "click:btnTakePermissions;wait:3;click:btnTryNow;wait:3;launch;wait:6"
    }
}
