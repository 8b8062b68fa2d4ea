/*
 * Keeps a small stock of rewarded video ads and shows them on demand. loadAds starts a batch that
 * requests one ad per unit id in admob_reward_video_ad_id. The loaded ads wait in adCache until
 * collectCachedAds moves them into adStack on the main thread, and a lone ad left over when a
 * batch starts is kept as backupAd. setUpRewardAdListeners either answers the caller at once from
 * that stock or registers a LoadListener that collectCachedAds fires. showRewardVideoAd registers
 * a DismissListener and shows the next ad, which also refills the stock, and the shared
 * dismissCallback reports how the ad ended.
 */
package com.beldero.adhelper.core

import adresult.NativeOrBannerResult
import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.beldero.adhelper.utils.admob_reward_video_ad_id
import com.beldero.adhelper.utils.isSafeToPerformFetch
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

object RewardVideoHelper {

    private val TAG = "KGSDK-" + RewardVideoHelper::class.java.simpleName
    private var loadListener: AdMobAdsListener? = null
    private var dismissListener: AdMobAdsListener? = null
    /**
     * Written by the load callbacks during a batch and keyed by unit id; a unit that failed leaves
     * no entry. collectCachedAds empties it after copying the ads into adStack.
     */
    private val adCache = ConcurrentHashMap<String, RewardedAd>()
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Holds the ready ads and is popped from the end; collectCachedAds pushes each ad at the
     * front, so the first listed unit id that loaded is shown first.
     */
    private val adStack = ArrayDeque<Pair<String, RewardedAd>>()
    /**
     * Holds the single ad left in stock when a new batch starts, so a show during that batch still
     * has an ad to play; it is cleared once shown.
     */
    private var backupAd: RewardedAd? = null
    /**
     * Stays true from batch launch until collectCachedAds runs. It blocks a second batch and makes
     * a show wait instead of answering the caller.
     */
    private var requestOngoing = false
    /**
     * Set by either reward hook, or forced true when nothing can be shown; DismissListener reads
     * it when the ad closes.
     */
    private var userEarnedReward = false
    /**
     * This is private and only ever set to true, so the safety timer runs at most once for the
     * life of this object.
     */
    private var safeLoadScheduled = false
    /**
     * Lets only the first of onAdFailed and onAdLoaded reach the caller; setUpRewardAdListeners
     * resets it.
     */
    private var listenerNotified = false

    // Polls every 500 ms for up to 7 s until fetching is safe, then starts loading.
    private class SafetyCheckTimer(private val context: Context) : CountDownTimer(7000, 500) {

        /**
         * If no tick found it safe within 7 s, nothing is loaded.
         */
        override fun onFinish() {
            Log.d(TAG, "countdown exceeded, won't be safe....")
        }

        override fun onTick(millisUntilFinished: Long) {
            if (isSafeToPerformFetch()) {
                Log.d(TAG, "safe now....")
                loadAds(context)
                // Cancelling stops later ticks from calling loadAds again.
                cancel()
            } else {
                Log.d(TAG, "not safe yet....")
            }
        }
    }

    /**
     * Only onAdLoaded and onAdFailed act, and listenerNotified lets just one of them through.
     */
    private class LoadListener(
        val onLoadFailed: () -> Unit,
        val onLoaded: () -> Unit
    ) : AdMobAdsListener {
        override fun onRewardVideoAdLoaded(rewardedAd: RewardedAd) {}
        override fun onAdLoaded() {
            if (listenerNotified.not()) {
                Log.d(TAG, "going to invoke ad load success")
                onLoaded.invoke()
                listenerNotified = true
            }
        }

        override fun onAdFailed() {
            if (listenerNotified.not()) {
                Log.d(TAG, "going to invoke ad load failed")
                onLoadFailed.invoke()
                listenerNotified = true
            }
        }

        override fun onAdClosed(showing: Boolean) {}
        override fun onUserEarnedReward(success: Boolean) {}
        override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {}
        override fun onAppOpenAdLoaded(appOpenAd: AppOpenAd) {}
        override fun onNativeOrBannerAdLoaded(nativeOrBannerAd: NativeOrBannerResult<NativeAd, AdManagerAdView>) {}
        override fun onRewardInterstitialAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {}
        override fun onStartToLoadRewardedInterstitialAd() {}
        override fun onRewardedAdClosed(rewarded: Boolean) {}
        override fun onAdImpression(adType: Int, seq: Int, unitStack: String) {}
        override fun onStartToLoadRewardVideoAd() {}
    }

    /**
     * Only onAdClosed acts. It ignores the showing flag and passes userEarnedReward, so a failed
     * show reports false unless a reward was already earned.
     */
    private class DismissListener(
        val onDismissed: (Boolean) -> Unit
    ) : AdMobAdsListener {
        override fun onRewardVideoAdLoaded(rewardedAd: RewardedAd) {}
        override fun onAdLoaded() {}

        override fun onAdFailed() {}

        override fun onAdClosed(showing: Boolean) {
            Log.d(TAG, "dismissal with earned status --->" + userEarnedReward)
            onDismissed.invoke(userEarnedReward)
        }

        override fun onUserEarnedReward(success: Boolean) {}
        override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {}
        override fun onAppOpenAdLoaded(appOpenAd: AppOpenAd) {}
        override fun onNativeOrBannerAdLoaded(nativeOrBannerAd: NativeOrBannerResult<NativeAd, AdManagerAdView>) {}
        override fun onRewardInterstitialAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {}
        override fun onStartToLoadRewardedInterstitialAd() {}
        override fun onRewardedAdClosed(rewarded: Boolean) {}
        override fun onAdImpression(adType: Int, seq: Int, unitStack: String) {}
        override fun onStartToLoadRewardVideoAd() {}
    }

    /**
     * Without a running batch it answers at once from adStack or backupAd. With a batch running
     * and a backup in hand it reports success at once. Otherwise it parks the callbacks in
     * loadListener for collectCachedAds.
     */
    fun FragmentActivity.setUpRewardAdListeners(
        onAdLoaded: () -> Unit,
        onAdLoadFailed: () -> Unit
    ) {
        listenerNotified = false
        if (requestOngoing.not()) {
            Log.d(TAG, "setup listeners returning because there is no ongoing request")
            if (adStack.isEmpty() && backupAd == null) {
                onAdLoadFailed.invoke()
            } else {
                onAdLoaded.invoke()
                listenerNotified = true
            }
            return
        }
        if (backupAd != null) {
            Log.d(TAG, "request is ongoing but backup is present so we good")
            onAdLoaded.invoke()
            listenerNotified = true
            return
        }
        loadListener = LoadListener(
            onAdLoadFailed,
            onAdLoaded
        )
    }

    fun FragmentActivity.showRewardVideoAd(onUserEarnedReward: (Boolean) -> Unit) {
        // The flag is reset first so that a reward from an earlier ad is not reported for this
        // one.
        userEarnedReward = false
        dismissListener = DismissListener(onUserEarnedReward)
        showAdFromStack(this)
    }

    /**
     * This is the hook for the backup ad, and onRewardEarnedLogged is the one for stack ads; both
     * only set the flag.
     */
    private fun onRewardEarned(item: RewardItem) {
        userEarnedReward = true
    }

    private fun onRewardEarnedLogged(item: RewardItem) {
        Log.d(TAG, "rewarded ad shown and reward has been earned, exiting with true...:)")
        userEarnedReward = true
    }

    /**
     * With two or more ads in stock it returns. With one, that ad becomes backupAd and the stack
     * empties before a batch starts. With none, a batch starts unless one is already running.
     */
    fun loadAds(fContext: Context) {
        val currentSize = adStack.size
        if (currentSize > 1) {
            Log.d(TAG, "adStack stock size -> $currentSize, not loading more...")
            return
        }
        if (currentSize == 1) {
            Log.d(TAG, "just one ad in stock, assigning it to backup and initiating batch request")
            backupAd = adStack.first().second.also { adStack.clear() }
        }
        if (requestOngoing) {
            Log.d(TAG, "ongoing request, terminating this load call")
            return
        }
        // The flag is set before the launch, so calls that arrive while the coroutine starts are
        // turned away.
        requestOngoing = true
        // The batch runs in a coroutine on the IO dispatcher; the loads and the collection of their
        // results run on the main thread, where the stack is shown from.
        scope.launch {
            loadAdBatch(fContext)
            withContext(Dispatchers.Main) { collectCachedAds() }
        }
    }

    // Tells the waiting caller how a shown ad ended.
    private val dismissCallback = object : FullScreenContentCallback() {
        // Every ad gets this callback in loadAdBatch, so backup and stack ads both report through
        // whichever DismissListener is current.
        override fun onAdDismissedFullScreenContent() {
            dismissListener?.onAdClosed(true)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d(TAG, "show failed: " + adError.message)
            dismissListener?.onAdClosed(false)
        }
    }

    // Requests one ad per unit id on the main thread, as the SDK requires, and waits for every
    // answer; the ads that loaded wait in adCache for collectCachedAds.
    private suspend fun loadAdBatch(context: Context) {
        withContext(Dispatchers.Main) {
            admob_reward_video_ad_id.map { unitId ->
                async {
                    // Both load callbacks resume the continuation, so awaitAll returns only after
                    // every unit id has answered, whether it loaded or not.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        RewardedAd.load(context, unitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                            override fun onAdLoaded(ad: RewardedAd) {
                                ad.fullScreenContentCallback = dismissCallback
                                adCache[unitId] = ad
                                continuation.resume(Unit)
                            }

                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                Log.d(TAG, "load failed for " + unitId + ": " + loadAdError.message)
                                continuation.resume(Unit)
                            }
                        })
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * For example, ids [A, B, C] with A and C loaded give a stack of [C, A], so removeLast shows
     * A.
     */
    private fun collectCachedAds() {
        adStack.clear()
        admob_reward_video_ad_id.forEach { unitId ->
            if (adCache.containsKey(unitId)) adCache[unitId]?.let { rewardAd ->
                adStack.addFirst(Pair(unitId, rewardAd))
            }
        }
        adCache.clear()
        // Clearing the flag after the copy lets the next loadAds start a fresh batch.
        requestOngoing = false
        // When stock and backup are both empty it reports failure. The onAdLoaded call that
        // follows is then skipped, because onAdFailed already set listenerNotified.
        if (adStack.isEmpty() && backupAd == null) {
            loadListener?.onAdFailed()
        }
        loadListener?.onAdLoaded()
    }

    fun safeLoadRewardVideoAd(fContext: Context) {
        if (safeLoadScheduled) {
            return
        }
        safeLoadScheduled = true
        SafetyCheckTimer(fContext).start()
    }

    /**
     * Shows the backup ad if the stack is empty, waits if a batch is running, and otherwise closes
     * the flow at once. When the stack has ads it pops one, refills the stock and shows the ad.
     */
    private fun showAdFromStack(activity: Activity) {
        Log.d(TAG, "showing ad from stack current size before popping -> " + adStack.size)
        if (adStack.isEmpty()) {
            // The return inside apply leaves showAdFromStack, so the later branches run only when
            // there is no backup.
            backupAd?.apply {
                show(activity, OnUserEarnedRewardListener { item: RewardItem -> onRewardEarned(item) })
                backupAd = null
                return
            }
            // It returns without calling dismissListener, so the caller hears nothing from this
            // call.
            if (requestOngoing) {
                Log.d(TAG, "on going request, let sdk cook")
                return
            }
            Log.d(TAG, "no ad in stack, backup ad is null, marking reward earned and proceeding :(")
            // Setting the flag makes DismissListener pass true although nothing was shown; a new
            // batch is then requested.
            userEarnedReward = true
            dismissListener?.onAdClosed(false)
            loadAds(activity.applicationContext)
            return
        }
        val stackData = adStack.removeLast()
        Log.d(TAG, "rewarded ad popped for unit id ---> " + stackData.first)
        // The refill runs before the show. If one ad remains it becomes backupAd; if none remain,
        // a batch starts.
        loadAds(activity.applicationContext)
        stackData.second.show(activity, OnUserEarnedRewardListener { item: RewardItem -> onRewardEarnedLogged(item) })
    }
}
