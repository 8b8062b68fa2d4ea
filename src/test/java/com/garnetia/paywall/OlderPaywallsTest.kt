/*
 * Checks the older paywall screens: the price slides that lead to plan selection, the plan screen
 * whose Play purchase callback is called directly, the subscription settings for code users, and
 * the after-intro paywall when its config fetch fails. Each test builds one activity under
 * Robolectric, clicks its views, and then checks preferences, view visibility and the screens
 * started.
 */
package com.garnetia.paywall

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.garnetia.Billing.IntroducingPrice
import com.garnetia.Billing.PlanSelection
import com.garnetia.Billing.Subscription
import com.garnetia.Dialogs.InviteCodeDialog
import com.garnetia.Main.HowFreeTrialWorksActivity
import com.garnetia.Main.IntroLogo
import com.garnetia.NudgeBilling.AfterIntroNudgeActivity
import com.garnetia.R
import com.garnetia.onboardingquestionaire.OnboardingQuestionaireActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The older paywalls the tree keeps: the price slides, the three-plan screen and the subscription settings. */
@RunWith(RobolectricTestRunner::class)
class OlderPaywallsTest : PaywallTestBase() {

    @Test
    fun priceSlidesEndOnThePlanSelection() {
        val slides = Robolectric.buildActivity(IntroducingPrice::class.java).setup().get()
        val pager = slides.findViewById<ViewPager>(R.id.slideViewPager)
        val next = slides.findViewById<TextView>(R.id.nextButton)
        assertEquals(4, pager.adapter!!.count)
        // Each click advances one page, and the 500 ms idle lets the page change settle before the
        // next click. Three clicks therefore end on the last index, 3.
        repeat(3) { next.performClick(); idle(500) }
        assertEquals(3, pager.currentItem)
        assertEquals(app.getString(R.string.get_started), next.text.toString())
        // On the last page the button reads get_started and opens plan selection.
        next.performClick()
        assertEquals(listOf(PlanSelection::class.java.name), started(slides))
    }

    @Test
    fun pickingAPlanShowsThePaymentAndOnlyACompletedPurchaseSubscribes() {
        prefs.setSubscription("active_check")
        val screen = Robolectric.buildActivity(PlanSelection::class.java).setup().get()
        // The dismiss button starts hidden. Choosing the year plan records year and reveals the
        // cash button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.dismissButton).visibility)
        screen.findViewById<View>(R.id.year_plan).performClick()
        assertEquals("year", prefs.getSubscriptionPlan())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cash_button).visibility)

        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // As on the upsell screen, state 4 is pending and 0 is completed. Only the completed
        // purchase switches the subscription to active, with googleplay as the payment type.
        fun purchase(state: Int) = Purchase("""{"productIds":["year_plan_v3"],"purchaseState":$state,"purchaseToken":"t$state","acknowledged":true}""", "s")
        screen.onPurchasesUpdated(ok, mutableListOf(purchase(4)))
        assertEquals("active_check", prefs.getSubscription())
        screen.onPurchasesUpdated(ok, mutableListOf(purchase(0)))
        assertEquals("active", prefs.getSubscription())
        assertEquals("googleplay", prefs.getPaymentType())
        assertTrue(started(screen).contains(IntroLogo::class.java.name))
    }

    @Test
    fun codeUsersSeeTheirDaysLeftAndTheInviteRowAsksUnregisteredUsersToSignUp() {
        prefs.setPaymentType("codes")
        prefs.setSubscription("active_check")
        // Worked example: 36 hours plus one minute shows as 1.5 days. The extra minute keeps the
        // remaining time from dropping below 36 hours while the screen is built.
        prefs.setSubscriptionPeriod(System.currentTimeMillis() + 36 * 3_600_000L + 60_000)
        val screen = Robolectric.buildActivity(Subscription::class.java).setup().get()
        assertEquals("1.5 ${app.getString(R.string.days)}", screen.findViewById<TextView>(R.id.subscription_days).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.redeem_code).visibility)
        // With no email stored, the invite row opens the questionnaire with DIALOG_NEEDED set
        // instead of the invite dialog.
        screen.findViewById<View>(R.id.invite_code).performClick()
        val signUp = nextStarted(screen)!!
        assertEquals(OnboardingQuestionaireActivity::class.java.name, signUp.component!!.className)
        assertTrue(signUp.getBooleanExtra("DIALOG_NEEDED", false))

        prefs.setEmailUser("kim@example.com")
        // After an email and its server record are stored, the same row opens the invite dialog.
        // The dialog's email view shows the code the backend assigned.
        backend("signupemail", "email" to "kim@example.com", "subscription" to "active_check", "period" to 0L, "codeUsed" to false)
        screen.findViewById<View>(R.id.invite_code).performClick()
        idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("inviteCodeDialog") as InviteCodeDialog
        val code = backend("getInviteCode", "email" to "kim@example.com")!!["inviteCode"].toString()
        assertEquals(code, dialog.requireView().findViewById<TextView>(R.id.email).text.toString())
    }

    @Test
    fun theAfterIntroPaywallSetsUpWhenTheConfigFetchFails() {
        val screen = Robolectric.buildActivity(AfterIntroNudgeActivity::class.java).setup().get()
        val close = screen.findViewById<View>(R.id.imgPayWallClose)
        // The close button only gets its listener once setup has gone past the failed fetch, so
        // the test polls for it before clicking.
        assertTrue(waitUntil { close.hasOnClickListeners() })
        close.performClick()
        // Closing this paywall leads to the how-free-trial screen.
        assertEquals(listOf(HowFreeTrialWorksActivity::class.java.name), started(screen))
    }
}
