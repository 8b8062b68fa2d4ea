/*
 * Wraps the shared RevenueCat Purchases instance in calls for offerings, purchasing, login,
 * subscriber attributes, customer info and restoring purchases. Every method goes through
 * Purchases.sharedInstance, so the SDK must be configured before any of them is called. Only
 * getOfferings is a suspend function. The rest hand each result to the caller's callbacks
 * unchanged, logging some results along the way.
 */
package com.garnetia.Utils

import android.app.Activity
import android.util.Log
import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class RevenueCatHelper {

    suspend fun getOfferings(): Offerings? {
        // Bridges the callback API into a coroutine: the caller suspends until one callback
        // resumes it, and an error yields null rather than throwing.
        val rcOfferings: Offerings? = suspendCancellableCoroutine { continuation ->
            Purchases.sharedInstance.getOfferingsWith(onError = {
                Log.e("get offerings error", it.toString())
                continuation.resume(null)
            }, onSuccess = {
                Log.e("offerings", it.toString())
                continuation.resume(it)
            })
        }
        Log.e("rcOfferings", rcOfferings.toString())
        return rcOfferings
    }

    fun makePurchase(
        aPackage: Package, activity: Activity,
        callbackError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
        callbackSuccess: (storeTransaction: StoreTransaction?, customerInfo: CustomerInfo) -> Unit,
    ) {
        // The builder ties the purchase to the given activity and package; the SDK's error and
        // success results go straight to the caller's lambdas.
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(activity, aPackage).build(),
            { error, userCancelled ->
                callbackError(error, userCancelled)
            },
            { storeTransaction, customerInfo ->
                callbackSuccess(storeTransaction, customerInfo)
            }
        )
    }

    fun login(email: String, callBack: LogInCallback) {
        // The email string is used as the app user ID, and the created flag from the success
        // result also reaches the callback.
        Purchases.sharedInstance.logInWith(
            email,
            { error ->
                callBack.onError(error)
            },
            { customerInfo, created ->
                callBack.onReceived(customerInfo, created)
            }
        )
    }

    fun attachAttribute(map: Map<String, String>) {
        Log.e("attachAttribute : ", map.toString())
        // Sets a subscriber attribute for each key-value pair in the map.
        Purchases.sharedInstance.setAttributes(map)
    }

    fun checkSubscriptionStatus(activity: Activity, callback: ReceiveCustomerInfoCallback) {

        // FETCH_CURRENT asks for up-to-date customer info instead of settling for the cached copy;
        // success is logged after the caller's callback runs.
        Purchases.sharedInstance.getCustomerInfo(
            CacheFetchPolicy.FETCH_CURRENT,
            object : ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) {
                    callback.onReceived(customerInfo)
                    Log.e("customerInfo", customerInfo.toString())

                }

                override fun onError(purchasesError: PurchasesError) {
                    callback.onError(purchasesError)
                }

            }
        )
    }
    fun restorePurchase(callbackError: (error: PurchasesError) -> Unit,
                        callbackSuccess: (customerInfo: CustomerInfo) -> Unit){
        // The caller's success lambda runs before the restored customer info is logged.
        Purchases.sharedInstance.restorePurchasesWith(
            { error ->
                callbackError(error)
            }, { customerInfo ->
                callbackSuccess(customerInfo)
                Log.e("customerInfo", customerInfo.toString())
            }
        )
    }
}
