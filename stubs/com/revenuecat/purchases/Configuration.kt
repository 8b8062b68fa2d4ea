/*
 * Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases). The SDK is served, but every call it makes
 * needs RevenueCat's server, which can't be had. Plain billing stand-in that answers unpaid: offerings come from
 * its own small catalogue, a purchase ends cancelled and a restore finds nothing, because the Store behind it sells
 * nothing. Only a test may put a paying Store in place (Store.current).
 */
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context

class PurchasesConfiguration private constructor(val context: Context, apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null

        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }

        fun build() = PurchasesConfiguration(context.applicationContext, apiKey, appUserID)
    }
}

class PurchaseParams private constructor(activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}
