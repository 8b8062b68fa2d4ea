/*
 * Writes account and subscription state through SharedPrefUtils, DBUtil and the Utils helpers.
 * Each test then checks the yes/no answers the app's gates read. Period ends are set an hour
 * before or after the current time, so results do not depend on when the test runs. Koin is
 * stopped after each test.
 */
package com.garnetia.core

import com.garnetia.Notifications.RetentionNotifications
import com.garnetia.Notifications.Triggers
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.daysDifferenceForAds
import com.garnetia.Utils.isPaidCountryUsers
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.setTodayAdseenDate
import com.garnetia.Utils.subscribe
import com.garnetia.Utils.triggerEvent
import com.garnetia.Utils.unsubscribe
import com.garnetia.Utils.getCountryName
import com.garnetia.db.DBUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The account and subscription rules the app's gates (ads, features, paywalls) rest on. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sharedPref = SharedPrefUtils(context)
    /**
     * One hour in milliseconds, 60 × 60 × 1000.
     */
    private val hour = 3_600_000L

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun freePeriodCountsOnlyUntilItsEnd() {
        // "active_check" counts as subscribed only while the stored period end is still ahead.
        sharedPref.setSubscription("active_check")
        sharedPref.setSubscriptionPeriod(System.currentTimeMillis() + hour)
        assertTrue(isSubscribed(context))

        sharedPref.setSubscriptionPeriod(System.currentTimeMillis() - hour)
        assertFalse(isSubscribed(context))
    }

    @Test
    fun blockedStatesAreNotSubscribedWhateverThePeriod() {
        // The period is an hour ahead for every state below, so only the state decides.
        sharedPref.setSubscriptionPeriod(System.currentTimeMillis() + hour)
        for (state in listOf("blocked", "blocked_check")) {
            sharedPref.setSubscription(state)
            assertFalse(state, isSubscribed(context))
        }
        // "willEnd" still counts as subscribed.
        sharedPref.setSubscription("willEnd")
        assertTrue(isSubscribed(context))
    }

    @Test
    fun premiumNeedsAPaidPaymentTypeAndARunningSubscription() {
        // Payment type "codes" gives a subscription but not premium.
        subscribe(context, "codes", "active_check")
        sharedPref.setSubscriptionPeriod(System.currentTimeMillis() + hour)
        assertTrue(isSubscribed(context))
        assertFalse(isPremium(context))

        // Payment type "googleplay" with state "active" gives premium.
        subscribe(context, "googleplay", "active")
        assertTrue(isPremium(context))

        // Both answers turn false, though the period set earlier still ends an hour from now.
        unsubscribe(context)
        assertFalse(isPremium(context))
        assertFalse(isSubscribed(context))
    }

    @Test
    fun registeredMeansAnAccountEmailNotAProvisionalOne() {
        // A provisional email alone does not make the user registered.
        sharedPref.setProvisionalEmailUser("pin@example.org")
        assertFalse(isUserRegistered(context))
        // An account email with spaces and upper case letters still counts.
        sharedPref.setEmailUser(" User@Example.org ")
        assertTrue(isUserRegistered(context))
    }

    @Test
    fun paidCountryComesFromTheRemoteList() {
        // With no list stored, no country is paid.
        assertFalse(isPaidCountryUsers(context))
        // List is JSON objects keyed by "CountryName"; only an entry equal to getCountryName's
        // answer matches.
        DBUtil.setPaidVersionCountryList("""[{"CountryName":"Atlantis"}]""")
        assertFalse(isPaidCountryUsers(context))
        DBUtil.setPaidVersionCountryList("""[{"CountryName":"Atlantis"},{"CountryName":"${getCountryName(context)}"}]""")
        assertTrue(isPaidCountryUsers(context))
    }

    @Test
    fun dailyAdDaysCountFromTheLastAdSeen() {
        // Storing today's date gives a difference of 0 days.
        setTodayAdseenDate()
        assertEquals(0L, daysDifferenceForAds())
        val threeDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }.time
        // Dates are stored as yyyy-MM-dd with English digits, so a date three calendar days back
        // gives 3.
        DBUtil.setdailyDaywisedate(SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(threeDaysAgo))
        assertEquals(3L, daysDifferenceForAds())
    }

    @Test
    fun retentionQueueIsSeededByTheIntroAndDrainedByAchievedSteps() {
        // The intro trigger queues every retention notification, in declaration order, since the
        // lists are compared as equal.
        triggerEvent(context, Triggers.CATEGORY_1_INTRO_SLIDER_OPENED)
        assertEquals(RetentionNotifications.values().toList(), sharedPref.getRetentionNotifications())

        // Turning the panic button on and buying a "googleplay" subscription drop those two
        // notifications, while register stays because no account email was set.
        sharedPref.setPanicButton(true)
        subscribe(context, "googleplay", "active")
        val left = sharedPref.getRetentionNotifications()
        assertFalse(left.contains(RetentionNotifications.NOTIFICATION_ENABLE_PANIC_BUTTON))
        assertFalse(left.contains(RetentionNotifications.NOTIFICATION_PROMOTION))
        assertTrue(left.contains(RetentionNotifications.NOTIFICATION_REGISTER))
    }
}
