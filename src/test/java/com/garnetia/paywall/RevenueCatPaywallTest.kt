/*
 * Drives the RevenueCat paywall activity under Robolectric. Each test opens it through open(),
 * then clicks a plan, Proceed, Restore, the watch-ads row or close. It reads the outcome from
 * prefs, DBUtil and the intents the activity started. The paid cases replace Store.current with a
 * PayingStore, which records every purchase per user. The base class puts a plain Store back after
 * each test, so no purchase leaks into the next test.
 */
package com.garnetia.paywall

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.Adapters.UserReviewsAdapter
import com.garnetia.Main.HowFreeTrialWorksActivity
import com.garnetia.Main.IntroLogo
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.revenuecat.purchases.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The current paywall: plans of the current offering, reviews, FAQ, Proceed, Restore, close and watch ads. */
@RunWith(RobolectricTestRunner::class)
class RevenueCatPaywallTest : PaywallTestBase() {

    /**
     * Defaults match the slider entry point; the settings test passes "settings" and true, the
     * same pair the settings upgrade card sends.
     */
    private fun open(isFrom: String = "slider", fromSettings: Boolean = false): RevenueCatBillingActivity {
        val intent = Intent(app, RevenueCatBillingActivity::class.java).putExtra("isFrom", isFrom).putExtra("fromSettings", fromSettings)
        val activity = Robolectric.buildActivity(RevenueCatBillingActivity::class.java, intent).setup().get()
        idle()
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition in the tests would return null and the plan click could
        // not happen.
        activity.findViewById<View>(R.id.rvBilling).run { measure(0, 0); layout(0, 0, 2000, 1000) }
        return activity
    }

    private fun RevenueCatBillingActivity.plans() = findViewById<RecyclerView>(R.id.rvBilling)

    @Test
    fun showsTheOfferingsPlansReviewsAndFaqAndATapPicksAPlan() {
        val paywall = open()
        // Three plans come from the current offering and four entries from the reviews list; both
        // counts are read straight from the adapters.
        assertEquals(3, paywall.plans().adapter!!.itemCount)
        val reviews = paywall.findViewById<RecyclerView>(R.id.rvUserReviews)
        assertEquals(4, reviews.adapter!!.itemCount)
        // each reviewer's circle keeps its own color
        val adapter = reviews.adapter as UserReviewsAdapter
        // Binds each review position into a fresh holder, then reads the circle's tint by
        // reflection from the mTint field of the drawable's constant state, so the check sees the
        // color actually applied.
        val tints = (0 until 4).map { position ->
            val circle = adapter.createViewHolder(reviews, 0).also { adapter.bindViewHolder(it, position) }.imgCircle
            val state = circle.drawable.constantState!!
            (state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state) as ColorStateList).defaultColor
        }
        // Order matters: position 0 must be red, 1 blue_alt and so on. Colors go through
        // app.getColor, so the comparison is between ARGB ints, not resource ids.
        assertEquals(listOf(R.color.red, R.color.blue_alt, R.color.colorPrimaryDark, R.color.accent_green).map { app.getColor(it) }, tints)
        // the first plan is picked at once: its button text and description come from the offering's metadata
        assertEquals(View.VISIBLE, paywall.btnProceed.visibility)
        assertEquals("Continue", paywall.btnProceed.text.toString())
        assertEquals("Billed every month", paywall.txtOfferValidity!!.text.toString())
        // The dollar sign is escaped because these package ids start with a literal $, which
        // Kotlin would otherwise read as a string template.
        assertEquals("\$rc_monthly", paywall.viewModel.selectedPackage.identifier)

        // Clicking position 2 selects the annual package and replaces the description text; it
        // relies on the layout done in open().
        paywall.plans().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("\$rc_annual", paywall.viewModel.selectedPackage.identifier)
        assertEquals("Billed every 12 months", paywall.txtOfferValidity!!.text.toString())

        val faq = paywall.findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter
        val titles = app.resources.getStringArray(R.array.faq_titles_subs_updated)
        assertEquals(titles.size, faq.groupCount)
        // Child 0 of group 3 must be the first entry of subsfaqthreea, which ties the fourth FAQ
        // group to that array.
        assertEquals(app.resources.getStringArray(R.array.subsfaqthreea)[0], faq.getChild(3, 0))
    }

    @Test
    fun proceedAndRestoreUnlockNothingWhileTheStoreSellsNothing() {
        // The default Store sells nothing, so the subscription value set here must come through
        // both clicks unchanged.
        prefs.setSubscription("active_check")
        val paywall = open()
        paywall.btnProceed.performClick()
        idle()
        // Restore is tried on the same screen after Proceed; neither click may restart through
        // IntroLogo or close the paywall.
        paywall.findViewById<TextView>(R.id.txtRestorePurchase).performClick()
        idle()
        assertEquals("active_check", prefs.getSubscription())
        assertFalse(started(paywall).contains(IntroLogo::class.java.name))
        assertFalse(paywall.isFinishing)
    }

    @Test
    fun aPaidPurchaseMakesThePremiumUserAndRestartsTheApp() {
        // Swapped in before open(), so the activity uses the paying store from its first frame.
        Store.current = PayingStore()
        val paywall = open()
        paywall.btnProceed.performClick()
        idle()
        assertEquals("googleplay", prefs.getPaymentType())
        assertEquals("active", prefs.getSubscription())
        assertEquals(2, DBUtil.getIsBasicUser())
        assertTrue(DBUtil.getFirstTimeBillingScreenNudge())
        // The restart must be the first intent started. CLEAR_TASK makes the app start over from
        // IntroLogo instead of stacking on top of the paywall.
        val restart = nextStarted(paywall)!!
        assertEquals(IntroLogo::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun restoreFindsAnEarlierPurchase() {
        // One PayingStore serves both paywalls, so the transaction bought on the first is still
        // there when the second restores.
        val store = PayingStore()
        Store.current = store
        val paywall = open()
        paywall.btnProceed.performClick()
        idle()
        // These two writes undo what the purchase stored, so only Restore can bring back "active".
        prefs.setSubscription("blocked")
        prefs.setPaymentType("none")
        val again = open()
        again.findViewById<TextView>(R.id.txtRestorePurchase).performClick()
        idle()
        assertEquals("active", prefs.getSubscription())
        assertEquals(IntroLogo::class.java.name, nextStarted(again)!!.component!!.className)
    }

    @Test
    fun watchAdsRowLeadsToTheFreeTrialScreen() {
        val paywall = open()
        // Opened from the slider, the close button stays hidden.
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.imgPayWallClose).visibility)
        paywall.findViewById<View>(R.id.llWatchAds).performClick()
        // started() returns every intent since the last call, so exactly one activity must have
        // been started.
        assertEquals(listOf(HowFreeTrialWorksActivity::class.java.name), started(paywall))
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun fromSettingsTheCloseButtonShowsAndWatchAdsHides() {
        // A blocked subscription opened from settings: the watch-ads row is gone, the close button
        // shows, and a tap on it finishes the activity.
        prefs.setSubscription("blocked")
        val paywall = open("settings", true)
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.rlWatchAds).visibility)
        paywall.findViewById<View>(R.id.imgPayWallClose).performClick()
        assertTrue(paywall.isFinishing)
    }
}
