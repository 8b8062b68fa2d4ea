/*
 * Drives the app's ad dialogs under Robolectric, where the ad service never fills, so an ad is
 * either injected by reflection or the dialog falls back to backend callable functions. Each test
 * builds a host activity and shows a dialog through its fragment manager. It clicks the dialog's
 * views and runs the main looper with idle(), then checks preferences, backend account state or
 * the text on screen. The @Before step marks the host online and sets a device id. @After clears
 * AdMobBackFillHelper so no activity it holds carries into the next test. Accounts are created and
 * read through backend(), so account() must run before any dialog that looks an account up.
 */
package com.garnetia.deps

import com.garnetia.start.hostIsOnline
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldero.adhelper.core.RewardVideoHelper
import com.garnetia.AppTestBase
import com.garnetia.Dialogs.AdsDialog
import com.garnetia.Dialogs.InterstitialAdDialog
import com.garnetia.Dialogs.RemoteAdsDialog
import com.garnetia.Dialogs.WatchRewardedAdDialog
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.functions.FirebaseFunctions
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The ad dialogs, with an ad service that never fills and the backend replacement behind them. */
@RunWith(RobolectricTestRunner::class)
class AdDialogsTest : AppTestBase() {
    /**
     * One day in milliseconds (86,400,000); subscription periods below are epoch-millisecond
     * deadlines built from it.
     */
    private val day = 24 * 3_600_000L

    /** The phone is online and has its device id, as a real one does. */
    @Before
    fun online() {
        hostIsOnline(app)
        // A fixed ANDROID_ID gives the device a stable identity across calls within a test, which
        // the second-redemption check relies on.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun tearDown() {
        // Runs after every test, including failed ones, so state held by the helper is released
        // each time.
        AdMobBackFillHelper.onDestroy()
    }

    /**
     * A created, started and resumed AppCompatActivity that dialogs can attach to.
     */
    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** A friend of an account holder opens the ads dialog with the holder's invite code at hand. */
    private fun friendsDialogWithTheOwnersInviteCode(): Triple<AdsDialog, View, String> {
        // The owner gets an active subscription ending one day from now. The friend keeps the
        // defaults: "blocked" and period 0.
        account("owner@example.com", "active_check", System.currentTimeMillis() + day)
        account("friend@example.com")
        // The code is fetched while the stored user is still unset. Only then does the stored
        // email switch to the friend, so the dialog opens as the friend.
        val code = backend("getInviteCode", "email" to "owner@example.com")["inviteCode"] as String
        prefs.setEmailUser("friend@example.com")
        val dialog = AdsDialog.newInstance(false)
        dialog.show(host().supportFragmentManager, "ads")
        idle()
        return Triple(dialog, dialog.requireView(), code)
    }

    /**
     * Vararg pairs become the call's HashMap payload. Task.getResult throws unless the task has
     * already completed, so this relies on the call finishing before it returns. A non-map answer
     * fails the cast.
     */
    private fun backend(name: String, vararg data: Pair<String, Any>): Map<*, *> =
        FirebaseFunctions.getInstance().getHttpsCallable(name).call(hashMapOf(*data)).result.data as Map<*, *>

    /**
     * Defaults create an account with no subscription (period 0) that has not used a code; an
     * empty fcmId is sent.
     */
    private fun account(email: String, subscription: String = "blocked", period: Long = 0L) =
        backend("signupemail", "email" to email, "fcmId" to "", "subscription" to subscription, "period" to period, "codeUsed" to false)

    /**
     * Depth-first search of the view tree for exact text. Buttons and EditTexts are TextViews too,
     * so their text also matches.
     */
    private fun shownText(root: View, text: String): Boolean =
        (root is TextView && root.text.toString() == text) ||
            (root is ViewGroup && (0 until root.childCount).any { shownText(root.getChildAt(it), text) })

    /** A rewarded ad that has loaded but fails to show; it keeps the activity it was shown over. */
    private class UnshowableAd : RewardedAd() {
        // Whatever the dialog sets as its full-screen callback is kept, so show() can report back
        // through it.
        var callback: FullScreenContentCallback? = null
        var shownOver: Activity? = null
        override fun getFullScreenContentCallback() = callback
        override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { this.callback = callback }
        override fun show(activity: Activity?, listener: OnUserEarnedRewardListener?) {
            shownOver = activity
            // The failure is reported synchronously from show(), with code 0. The dialog's shown
            // message must therefore be "Ad error: " plus this text.
            callback?.onAdFailedToShowFullScreenContent(AdError(0, "Ad failed to show.", "test"))
        }
    }

    /** What a load that fills leaves in the dialog (the ad service here never fills): the ad, its callbacks, no load error. */
    private fun AdsDialog.adLoaded(ad: RewardedAd) {
        // getDeclaredField and getDeclaredMethod throw if the dialog's private members are
        // renamed. The ad is written before setCallbacks runs, so setCallbacks finds it in place.
        AdsDialog::class.java.getDeclaredField("rewardedAd").apply { isAccessible = true }.set(this, ad)
        AdsDialog::class.java.getDeclaredField("adFailedToLoad").apply { isAccessible = true }.set(this, "")
        AdsDialog::class.java.getDeclaredMethod("setCallbacks").apply { isAccessible = true }.invoke(this)
    }

    @Test
    fun anInterstitialWithNoAdToShowClosesItselfAfterItsWait() {
        val activity = host()
        val dialog = InterstitialAdDialog()
        var closed = false
        dialog.setOnDismissListener { closed = true }
        dialog.show(activity.supportFragmentManager, "interstitial")
        idle()
        // The first idle() runs only tasks already due, so the dialog is still open before its
        // wait has passed.
        assertFalse(closed)
        // Advancing the clock 2 s lets the delayed close run, and the dismiss listener fires.
        idle(2_000)
        assertTrue(closed)
    }

    @Test
    fun anInterstitialWhoseScreenClosesWithinItsWaitAsksForNoAd() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        InterstitialAdDialog().show(controller.get().supportFragmentManager, "interstitial")
        idle()
        // The host is destroyed inside the wait. After the wait runs out, the helper must hold no
        // activity context.
        controller.pause().stop().destroy()
        idle(2_000)
        assertEquals(null, AdMobBackFillHelper.getActivityContext())
    }

    @Test
    fun aLoadedAdIsShownOverTheScreenAndAFailedShowSaysSoAndLoadsAnother() {
        val activity = host()
        val dialog = AdsDialog.newInstance(false)
        dialog.show(activity.supportFragmentManager, "ads")
        idle()
        val root = dialog.requireView()
        val watch = root.findViewById<Button>(R.id.watch_ad_button)
        val ad = UnshowableAd()
        dialog.adLoaded(ad)

        watch.performClick()
        idle()
        // The ad is shown over the dialog's host activity, not some other context.
        assertEquals(activity, ad.shownOver)
        assertTrue(shownText(root.rootView, "Ad error: Ad failed to show."))

        // the next tap answers with the new load's result instead of waiting for a load never made
        watch.performClick()
        idle()
        // The button is visible again and the spinner hidden, so the second tap got an answer from
        // the reload that followed the failure.
        assertEquals(View.VISIBLE, watch.visibility)
        assertFalse(root.findViewById<ProgressBar>(R.id.progress_bar).isShown)
    }

    @Test
    fun rewardVideoListenersSetUpWhileABatchLoadsWaitForItAndHearOnTheMainThread() {
        val activity = host()
        val answers = mutableListOf<String>()
        val threads = mutableListOf<Boolean>()
        // The batch starts first. The listeners are attached while it is still loading.
        RewardVideoHelper.loadAds(app)
        with(RewardVideoHelper) {
            activity.setUpRewardAdListeners(
                { answers += "loaded"; threads += Looper.myLooper() == Looper.getMainLooper() },
                { answers += "failed"; threads += Looper.myLooper() == Looper.getMainLooper() }
            )
        }
        // Neither listener runs during setup; they fire only once the batch ends.
        assertEquals("the listener waits for the batch", emptyList<String>(), answers.toList())
        // The batch ends off the test thread. The loop polls for up to 5 s of wall time, idling
        // the main looper each round so posted callbacks can run.
        val end = System.currentTimeMillis() + 5_000
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        // The service never fills, so exactly one "failed" arrives and nothing loads. The single
        // true shows it was delivered on the main looper.
        assertEquals(listOf("failed"), answers.toList())
        assertEquals(listOf(true), threads.toList())
    }

    @Test
    fun theSetupCompleteFreeTrialRewardsTheDaysWhenNoAdCanBeShown() {
        prefs.setSubscription("blocked")
        // Two reward days, so the granted period must reach at least before + 2 × 86,400,000 ms.
        prefs.setAdRewardDays(2)
        val activity = host()
        var granted: Boolean? = null
        val dialog = WatchRewardedAdDialog({ granted = it }, activity, prefs)
        dialog.show()
        val before = System.currentTimeMillis()
        dialog.findViewById<LinearLayout>(R.id.ll_start_free_trial).performClick()
        idle()
        assertEquals(true, granted)
        assertEquals("active_check", prefs.getSubscription())
        // before is read just ahead of the click, so any grant computed afterwards from the
        // current time satisfies the >= check.
        assertTrue(prefs.getSubscriptionPeriod() >= before + 2 * day)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun watchingForAnotherPhoneAddsTheDaysToThatAccountOrSaysThereIsNone() {
        account("other@example.com")
        val activity = host()
        val dialog = RemoteAdsDialog()
        dialog.show(activity.supportFragmentManager, "remote")
        idle()
        val root = dialog.requireView()
        val before = System.currentTimeMillis()
        // Mixed case and a trailing space. The account is then read back in lower case, so the
        // days land only if the dialog trims and lowercases the email.
        root.findViewById<EditText>(R.id.email_edit_text).setText("Other@Example.com ")
        root.findViewById<Button>(R.id.watch_ad_button).performClick()
        idle()
        val status = backend("getSubscriptionStatus", "email" to "other@example.com")
        assertEquals("active_check", status["subscription"])
        // The period reaches at least before + getAdRewardDays() days and the subscription becomes
        // "active_check".
        assertTrue(status["period"] as Long >= before + prefs.getAdRewardDays() * day)

        root.findViewById<EditText>(R.id.email_edit_text).setText("nobody@example.com")
        root.findViewById<Button>(R.id.watch_ad_button).performClick()
        idle()
        // An email with no account gets the formatted error naming that address.
        assertTrue(shownText(root.rootView, app.getString(R.string.remote_ad_error_email, "nobody@example.com")))
    }

    @Test
    fun redeemingAnotherAccountsInviteCodeGivesBothTheInviteDaysOnce() {
        val (dialog, root, code) = friendsDialogWithTheOwnersInviteCode()
        val before = System.currentTimeMillis()
        // The code is typed in lower case, so redemption must not depend on the code's case.
        root.findViewById<EditText>(R.id.invite_code_edit_text).setText(code.lowercase())
        root.findViewById<Button>(R.id.redeem_button).performClick()
        idle()
        assertTrue(prefs.getCodeUsed())
        assertEquals("active_check", prefs.getSubscription())
        // The friend gets at least 30 days from the tap.
        assertTrue(prefs.getSubscriptionPeriod() >= before + 30 * day)
        val owner = backend("getSubscriptionStatus", "email" to "owner@example.com")
        // The owner already had one day, set when the account was created a moment before
        // `before`. Thirty more makes 31 × 86,400,000 = 2,678,400,000 ms, less 60,000 ms of slack
        // for that earlier clock reading.
        assertTrue(owner["period"] as Long >= before + 31 * day - 60_000)

        // a second code on the same account (and device) is refused
        account("third@example.com")
        val other = backend("getInviteCode", "email" to "third@example.com")["inviteCode"] as String
        root.findViewById<EditText>(R.id.invite_code_edit_text).setText(other)
        root.findViewById<Button>(R.id.redeem_button).performClick()
        idle()
        assertTrue(shownText(root.rootView, app.getString(R.string.code_access_denied)))
        // The third account's period stays 0, so the refused code grants that account nothing.
        assertEquals(0L, backend("getSubscriptionStatus", "email" to "third@example.com")["period"])
    }

    @Test
    fun aCodeRedeemedAsTheDialogClosesIsStillRecorded() {
        val (dialog, root, code) = friendsDialogWithTheOwnersInviteCode()
        root.findViewById<EditText>(R.id.invite_code_edit_text).setText(code)
        // The redeem call is started, but its answer is not run before the dismissal.
        root.findViewById<Button>(R.id.redeem_button).performClick()
        val fragments = dialog.parentFragmentManager
        dialog.dismiss()
        // executePendingTransactions completes the dismissal now, before idle() delivers the
        // redemption answer to a closed dialog.
        fragments.executePendingTransactions()
        idle()
        assertTrue(prefs.getCodeUsed())
    }
}
