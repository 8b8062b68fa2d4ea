/*
 * Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases). The SDK is served, but every call it makes
 * needs RevenueCat's server, which can't be had. Plain billing stand-in that answers unpaid: offerings come from
 * its own small catalogue, a purchase ends cancelled and a restore finds nothing, because the Store behind it sells
 * nothing. Only a test may put a paying Store in place (Store.current).
 */
package com.revenuecat.purchases

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import java.util.UUID

/**
 * Answers every call from the device alone and delivers each result to its callback through a post
 * to the main looper. Offerings and entitlements are rebuilt on each call, and purchases and
 * transactions go to whichever Store.current is set at that moment.
 */
class Purchases private constructor(private val context: Context, appUserID: String?) {
    private val prefs = context.getSharedPreferences("revenuecat_standin", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /** The current app user: the configured one, else this device's anonymous id. */
    var appUserID: String = appUserID ?: anonymousId()
        private set

    fun getOfferings(callback: ReceiveOfferingsCallback) {
        val offering = catalogue()
        main.post { callback.onReceived(Offerings(offering, mapOf(offering.identifier to offering))) }
    }

    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) {
        val user = appUserID
        val transaction = Store.current.purchase(user, purchaseParams.packageToPurchase.product)
        main.post {
            if (transaction == null) {
                callback.onError(PurchasesError(PurchasesErrorCode.PurchaseCancelledError), true)
            } else {
                callback.onCompleted(transaction, customerInfo(user))
            }
        }
    }

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) {
        val info = customerInfo(appUserID)
        main.post { callback.onReceived(info) }
    }

    /**
     * Unlike the SDK, which chooses between its cache and the backend by fetchPolicy, this ignores
     * fetchPolicy and rebuilds the info from Store.current every time.
     */
    fun getCustomerInfo(fetchPolicy: CacheFetchPolicy, callback: ReceiveCustomerInfoCallback) {
        val info = customerInfo(appUserID)
        main.post { callback.onReceived(info) }
    }

    /** Switches to appUserID; created tells whether this id is new here. */
    fun logIn(newAppUserID: String, callback: LogInCallback) {
        if (newAppUserID.isBlank()) {
            main.post { callback.onError(PurchasesError(PurchasesErrorCode.ConfigurationError, "appUserID is empty")) }
            return
        }
        // In the SDK, created comes from RevenueCat's backend. Here it is true only the first time
        // this id logs in on this device, since known ids live in SharedPreferences.
        val known = prefs.getStringSet(KNOWN_USERS, emptySet())!!
        val created = newAppUserID !in known
        prefs.edit().putStringSet(KNOWN_USERS, known + newAppUserID).apply()
        appUserID = newAppUserID
        val info = customerInfo(newAppUserID)
        main.post { callback.onReceived(info, created) }
    }

    /**
     * Attributes are dropped here, while the SDK keeps them for the user and syncs them to its
     * backend.
     */
    fun setAttributes(attributes: Map<String, String>) {}

    /** Entitlements come only from the Store's transactions for the user: every catalogue product unlocks pro. */
    private fun customerInfo(user: String): CustomerInfo {
        val products = catalogue().availablePackages.map { it.product.id }.toSet()
        val entitlements = Store.current.transactions(user)
            .flatMap { it.productIds }
            .filter { it in products }
            .map { EntitlementInfo(ENTITLEMENT, true, it) }
            .associateBy { it.identifier }
        return CustomerInfo(user, EntitlementInfos(entitlements))
    }

    private fun anonymousId(): String {
        prefs.getString(ANONYMOUS_ID, null)?.let { return it }
        val id = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(ANONYMOUS_ID, id).apply()
        return id
    }

    /** The stand-in's own catalogue: one offering, three plans, and the metadata the paywall lays them out with. */
    private fun catalogue(): Offering {
        val plans = listOf(
            Plan("\$rc_monthly", "standin_premium_monthly", "Monthly", 1, 4_990_000, "Most flexible"),
            Plan("\$rc_six_month", "standin_premium_six_months", "6 Months", 6, 19_990_000, "Popular"),
            Plan("\$rc_annual", "standin_premium_yearly", "Yearly", 12, 29_990_000, "Best value"),
        )
        val packages = plans.map { plan ->
            val price = Price(String.format(java.util.Locale.US, "\$%.2f", plan.micros / 1_000_000.0), plan.micros, "USD")
            Package(plan.packageId, StoreProduct(plan.productId, "Premium " + plan.title, price), OFFERING)
        }
        val monthlyMicros = plans.first().micros
        val metadata = ArrayList(plans.map { plan ->
            val full = monthlyMicros * plan.months
            LinkedHashMap<String, Any>().apply {
                put("buttonText", "Continue")
                put("hightlightText", plan.highlight)
                put("id", plan.packageId)
                put("identifier", plan.productId)
                put("months", plan.months)
                put("plan_id", plan.productId)
                put("strikeText", if (full > plan.micros) String.format(java.util.Locale.US, "\$%.2f", full / 1_000_000.0) else "")
                put("textDescription", if (plan.months == 1) "Billed every month" else "Billed every ${plan.months} months")
                put("title", plan.title)
            }
        })
        return Offering(OFFERING, "Premium plans", mapOf("metadata" to metadata), packages)
    }

    private class Plan(val packageId: String, val productId: String, val title: String, val months: Int, val micros: Long, val highlight: String)

    companion object {
        private const val OFFERING = "default"
        private const val ENTITLEMENT = "pro_all_access"
        private const val ANONYMOUS_ID = "anonymous_id"
        private const val KNOWN_USERS = "known_users"
        private var instance: Purchases? = null

        @JvmStatic
        var logLevel: LogLevel = LogLevel.INFO

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "There is no singleton instance. Make sure you configure Purchases before trying to get the default instance."
            )

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.context, configuration.appUserID).also { instance = it }
    }
}
