/*
 * Checks that RevenueCatHelper.getOfferings suspends until its answer is posted on the main
 * looper, then returns the current offering. The coroutine starts undispatched on the test thread,
 * so it runs at once up to its first suspension. The test then idles the main looper to deliver
 * the answer. Koin is stopped after each test.
 */
package com.garnetia.deps

import android.os.Looper
import com.garnetia.Utils.RevenueCatHelper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RevenueCatHelperTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    @Test
    fun getOfferingsWaitsForTheAnswerAndReturnsTheCurrentOffering() {
        val offerings = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { RevenueCatHelper().getOfferings() }
        // the answer comes later on the main thread; until then getOfferings has not returned
        assertFalse(offerings.isCompleted)
        shadowOf(Looper.getMainLooper()).idle()
        val current = offerings.getCompleted()!!.current!!
        // The current offering must carry three packages.
        assertEquals(3, current.availablePackages.size)
    }
}
