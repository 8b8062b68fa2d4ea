/*
 * Ad formats that can be chosen as the back-filling type.
 */
package com.garnetia.Utils

enum class AdMobBackFillingType {
    INTERSTITIAL_AD, REWARDED_INTERSTITIAL_AD, REWARDED_AD
}
