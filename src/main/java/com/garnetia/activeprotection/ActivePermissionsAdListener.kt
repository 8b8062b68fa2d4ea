/*
 * Ad listener whose failed-load callback does nothing, leaving other callbacks unchanged.
 */
package com.garnetia.activeprotection

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class ActivePermissionsAdListener : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
    }
}
