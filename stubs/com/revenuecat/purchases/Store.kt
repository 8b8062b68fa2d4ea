/*
 * Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases). The SDK is served, but every call it makes
 * needs RevenueCat's server, which can't be had. Plain billing stand-in that answers unpaid: offerings come from
 * its own small catalogue, a purchase ends cancelled and a restore finds nothing, because the Store behind it sells
 * nothing. Only a test may put a paying Store in place (Store.current).
 */
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction

/**
 * The app store behind the stand-in. This one sells nothing: a purchase ends cancelled by the user (null), no user
 * has transactions, and no purchase token is valid. The app never replaces it; a test may set a paying one.
 */
open class Store {
    open fun purchase(appUserId: String, product: StoreProduct): StoreTransaction? = null

    open fun transactions(appUserId: String): List<StoreTransaction> = emptyList()

    /** Asked by the backend stand-in before it trusts a purchase token. */
    open fun isValid(purchaseToken: String): Boolean = false

    companion object {
        @JvmStatic
        var current: Store = Store()
    }
}
