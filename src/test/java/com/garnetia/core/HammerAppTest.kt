/*
 * Calls HammerApp's activity-created callback with a splash activity and reads the static nudge
 * flag it may raise, once for each stored state that is checked.
 */
package com.garnetia.core

import com.garnetia.HammerApp
import com.garnetia.Main.IntroLogo
import com.garnetia.db.DBUtil
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HammerApp raises the find-my-phone nudge flag that MainActivity shows and counts. */
@RunWith(RobolectricTestRunner::class)
class HammerAppTest {
    private val app = RuntimeEnvironment.getApplication() as HammerApp

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Lowers the flag first, so the result reflects only this one callback.
     * buildActivity(...).get() makes the activity without running its lifecycle.
     */
    private fun splashCreated(): Boolean {
        HammerApp.setShowNudgeForTrackMyPhone(false)
        app.onActivityCreated(Robolectric.buildActivity(IntroLogo::class.java).get(), null)
        return HammerApp.isShowNudgeForTrackMyPhone()
    }

    @Test
    fun nudgeIsOfferedUntilTheDetailsAreSeenOrItWasShownThreeTimes() {
        // With fresh storage, the nudge is offered.
        assertTrue(splashCreated())

        // A seen counter of 3 stops the nudge.
        DBUtil.setIsEverTrackMyPhoneDetailsseenCounter(3)
        assertFalse(splashCreated())

        // The counter is reset so that only the seen flag decides the next result.
        DBUtil.setIsEverTrackMyPhoneDetailsseenCounter(0)
        DBUtil.setIsEverTrackMyPhoneDetailsseen(true)
        assertFalse(splashCreated())
    }
}
