/*
 * Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases). The SDK is served, but every call it makes
 * needs RevenueCat's server, which can't be had. Plain billing stand-in that answers unpaid: offerings come from
 * its own small catalogue, a purchase ends cancelled and a restore finds nothing, because the Store behind it sells
 * nothing. Only a test may put a paying Store in place (Store.current).
 */
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.models.StoreTransaction

interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)
    fun onError(error: PurchasesError)
}

interface LogInCallback {
    fun onReceived(customerInfo: CustomerInfo, created: Boolean)
    fun onError(error: PurchasesError)
}

interface ReceiveOfferingsCallback {
    fun onReceived(offerings: Offerings)
    fun onError(error: PurchasesError)
}

interface PurchaseCallback {
    fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo)
    fun onError(error: PurchasesError, userCancelled: Boolean)
}
