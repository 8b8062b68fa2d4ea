/*
 * Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases). The SDK is served, but every call it makes
 * needs RevenueCat's server, which can't be had. Plain billing stand-in that answers unpaid: offerings come from
 * its own small catalogue, a purchase ends cancelled and a restore finds nothing, because the Store behind it sells
 * nothing. Only a test may put a paying Store in place (Store.current).
 */
package com.revenuecat.purchases.models

class Price(val formatted: String, amountMicros: Long, currencyCode: String)

class StoreProduct(val id: String, title: String, val price: Price) {
    override fun toString() = "StoreProduct(id='$id', price=${price.formatted})"
}

class StoreTransaction(orderId: String, val productIds: List<String>, purchaseTime: Long, val purchaseToken: String)
