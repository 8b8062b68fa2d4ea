package com.garnetia.Dialogs

/**
 * Three load states for a rewarded ad: loaded, loading, failed.
 */
enum class RewardedAdLoadingStatus {
    LOADED,
    LOADING,
    FAILED
}
