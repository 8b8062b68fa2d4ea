/*
 * Covers free access earned by watching ads. It tests the how-free-trial and daily-ad screens that
 * grant reward days, the reward screen they open, and the upsell screen with its ad button, sale
 * banner and purchase handling. Each reward test seeds a subscription state, a period end and a
 * reward-day count in preferences, then opens a screen and idles. It then checks the new period
 * end in milliseconds against multiples of day. Purchase tests call onPurchasesUpdated directly
 * with purchases built from JSON.
 */
package com.garnetia.paywall

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.garnetia.Main.HowFreeTrialWorksActivity
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.MainActivity
import com.garnetia.Main.NewFreeTrialAdsActivity
import com.garnetia.Main.RewardActivity
import com.garnetia.Main.WatchAdsGoPremium
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.garnetia.reminder.SetReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Free access by watching ads: the reward screens and the upsell, with an ad service that never fills. */
@RunWith(RobolectricTestRunner::class)
class FreeAccessTest : PaywallTestBase() {

    /**
     * 2.1 s of idling gives the screen time to apply the reward and start the next screen before
     * the checks run.
     */
    private fun howFreeTrial(): HowFreeTrialWorksActivity {
        val activity = Robolectric.buildActivity(HowFreeTrialWorksActivity::class.java).setup().get()
        idle(2_100)
        return activity
    }

    @Test
    fun watchingAnAdExtendsARunningPeriodByTheRewardDaysAndOpensTheRewardScreen() {
        val end = System.currentTimeMillis() + day
        prefs.setSubscription("active_check")
        prefs.setSubscriptionPeriod(end)
        prefs.setAdRewardDays(30) // 30 days in ms no longer fits an Int
        val screen = howFreeTrial()
        // Worked example: with the end one day ahead and 30 reward days, the new end is end + 30
        // days. The reward is added to the existing end, not to now.
        assertEquals(end + 30 * day, prefs.getSubscriptionPeriod())
        assertEquals("active_check", prefs.getSubscription())
        // The reward also sets the basic-user value to 2.
        assertEquals(2, DBUtil.getIsBasicUser())
        val next = nextStarted(screen)!!
        assertEquals(RewardActivity::class.java.name, next.component!!.className)
        assertEquals("HowFreeTrialWorksActivity", next.getStringExtra("isFrom"))
        // The screen sets RESULT_OK for whichever screen opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun watchingAnAdWhenBlockedStartsAFreePeriodFromNow() {
        prefs.setSubscription("blocked")
        // A blocked period that ended five days ago is not extended. The new end counts 2 days
        // from the moment of the reward, so it must fall between before + 2 days and now + 2 days.
        prefs.setSubscriptionPeriod(System.currentTimeMillis() - 5 * day)
        prefs.setAdRewardDays(2)
        val before = System.currentTimeMillis()
        howFreeTrial()
        assertEquals("active_check", prefs.getSubscription())
        // A reward from the blocked state also records codes as both payment type and plan.
        assertEquals("codes", prefs.getPaymentType())
        assertEquals("codes", prefs.getSubscriptionPlan())
        assertTrue(prefs.getSubscriptionPeriod() in before + 2 * day..System.currentTimeMillis() + 2 * day)
    }

    @Test
    fun aRegisteredUsersRewardIsAlsoKeptByTheBackend() {
        val end = System.currentTimeMillis() + day
        // With an account email stored, the same extension is written to the server, whose
        // getSubscriptionStatus then returns end + 3 days.
        backend("signupemail", "email" to "ann@example.com", "subscription" to "active_check", "period" to end, "codeUsed" to false)
        prefs.setEmailUser("ann@example.com")
        prefs.setSubscription("active_check")
        prefs.setSubscriptionPeriod(end)
        prefs.setAdRewardDays(3)
        howFreeTrial()
        val server = backend("getSubscriptionStatus", "email" to "ann@example.com")!!
        assertEquals(end + 3 * day, server["period"].toString().toLong())
    }

    @Test
    fun theDailyAdScreenRewardsAndForwardsTheDeepLink() {
        // The period ended an hour ago while the state is still active_check, and the expected
        // result is end + 1 day, about 23 hours from now. Here the reward extends the old end
        // rather than starting from now.
        val end = System.currentTimeMillis() - 3_600_000
        prefs.setSubscription("active_check")
        prefs.setSubscriptionPeriod(end)
        prefs.setAdRewardDays(1)
        val intent = Intent(app, NewFreeTrialAdsActivity::class.java).putExtra("DEEPLINK_DATA_KEY", "openSettings")
        val screen = Robolectric.buildActivity(NewFreeTrialAdsActivity::class.java, intent).setup().get()
        idle(1_000)
        // The daily screen marks the ad as watched and passes the deep link on to the reward
        // screen under the same key.
        assertTrue(prefs.getAdWatched())
        assertEquals(end + day, prefs.getSubscriptionPeriod())
        val next = nextStarted(screen)!!
        assertEquals(RewardActivity::class.java.name, next.component!!.className)
        assertEquals("openSettings", next.getStringExtra("DEEPLINK_DATA_KEY"))
    }

    @Test
    fun tryNowGoesToTheReminderSetupFirstThenToTheMainScreen() {
        val first = Robolectric.buildActivity(RewardActivity::class.java).setup().get()
        // Opening the reward screen stores today's date as yyyy-MM-dd in DBUtil.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date()), DBUtil.getdailyDaywisedate())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.txtGoPremium).visibility)
        // Without a daily reminder time stored, Try now leads to the reminder setup.
        first.findViewById<View>(R.id.btnTryNow).performClick()
        assertEquals(listOf(SetReminderActivity::class.java.name), started(first))

        // Once a reminder time exists and the screen is opened from the how-free-trial screen, the
        // premium link is hidden. Closing then goes to the main screen and finishes.
        DBUtil.setDailyReminderTime("09:00 AM")
        val intent = Intent(app, RewardActivity::class.java).putExtra("isFrom", "HowFreeTrialWorksActivity")
        val second = Robolectric.buildActivity(RewardActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, second.findViewById<View>(R.id.txtGoPremium).visibility)
        second.findViewById<View>(R.id.imgClose).performClick()
        assertEquals(listOf(MainActivity::class.java.name), started(second))
        assertTrue(second.isFinishing)
    }

    private fun upsell(): WatchAdsGoPremium {
        // The daysLeft text is passed in ready-made and must be shown unchanged.
        val intent = Intent(app, WatchAdsGoPremium::class.java).putExtra("daysLeft", "2.5 days left")
        return Robolectric.buildActivity(WatchAdsGoPremium::class.java, intent).setup().get()
    }

    @Test
    fun upsellShowsDaysLeftSaleCountdownAndTheBuiltInPlansWithoutPlayBilling() {
        // Worked example: a sale ending 1 hour ahead, read after about 4.1 s, shows 00:59 and some
        // seconds. The text therefore starts with the label, " : " and 00:5.
        DBUtil.setSaleEndsBannerTime(System.currentTimeMillis() + 3_600_000)
        val screen = upsell()
        idle(4_100)
        assertEquals("2.5 days left", screen.findViewById<TextView>(R.id.tvDaysLeft).text.toString())
        val sale = screen.findViewById<TextView>(R.id.txtSales)
        assertEquals(View.VISIBLE, sale.visibility)
        assertTrue(sale.text.startsWith(app.getString(R.string.sale_ends_in) + " : 00:5"))
        val plans = screen.findViewById<RecyclerView>(R.id.rvBilling).adapter!!
        // Without Play Billing, the plan list shows the two built-in plans.
        assertEquals(2, plans.itemCount)
    }

    @Test
    fun upsellWatchAdRewardsAndReturns() {
        prefs.setSubscription("blocked")
        val screen = upsell()
        screen.findViewById<View>(R.id.watchAdsFreeOrPremiumButton).performClick()
        idle()
        assertEquals("active_check", prefs.getSubscription())
        // One minute of slack allows for time passing between the reward and this check.
        assertTrue(prefs.getSubscriptionPeriod() > System.currentTimeMillis() + prefs.getAdRewardDays() * day - 60_000)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    /**
     * In the billing library's purchase JSON, purchaseState 4 reads as pending and any other
     * value, such as 0, reads as purchased.
     */
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","productIds":["annual_v4_var_a"],"purchaseState":$state,"purchaseToken":"tok-$state","acknowledged":true}""", "sig"
    )

    @Test
    fun aPendingPlayPurchaseDoesNotActivatePremiumButACompletedOneDoes() {
        prefs.setSubscription("active_check")
        val screen = upsell()
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A pending purchase leaves the subscription and payment type as they were. Only the
        // completed one sets active and googleplay and restarts the app from the splash.
        screen.onPurchasesUpdated(ok, mutableListOf(purchase(4)))
        assertEquals("active_check", prefs.getSubscription())
        assertNotEquals("googleplay", prefs.getPaymentType())

        screen.onPurchasesUpdated(ok, mutableListOf(purchase(0)))
        assertEquals("active", prefs.getSubscription())
        assertEquals("googleplay", prefs.getPaymentType())
        assertTrue(started(screen).contains(IntroLogo::class.java.name))
    }
}
