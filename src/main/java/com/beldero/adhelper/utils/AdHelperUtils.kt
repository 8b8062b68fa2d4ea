package com.beldero.adhelper.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.garnetia.Utils.AdUnitProvider

/**
 * The rewarded-video ad units a batch loads: the app's "rewarded_ad" unit, when one is configured.
 */
val admob_reward_video_ad_id: List<String>
    get() = listOfNotNull(AdUnitProvider.getAdUnit("rewarded_ad")).filter { it.isNotEmpty() }

/**
 * Fetching is safe while the app is in the foreground (ads are not requested for a process in the background).
 */
fun isSafeToPerformFetch(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
