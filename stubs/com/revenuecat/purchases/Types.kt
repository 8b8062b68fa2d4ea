/*
 * Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases). The SDK is served, but every call it makes
 * needs RevenueCat's server, which can't be had. Plain billing stand-in that answers unpaid: offerings come from
 * its own small catalogue, a purchase ends cancelled and a restore finds nothing, because the Store behind it sells
 * nothing. Only a test may put a paying Store in place (Store.current).
 */
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

enum class LogLevel { DEBUG, INFO }

enum class CacheFetchPolicy { FETCH_CURRENT }

enum class PurchasesErrorCode(val description: String) {
    PurchaseCancelledError("Purchase was cancelled."),
    ConfigurationError("There is an issue with your configuration."),
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description

    override fun toString() = "PurchasesError(code=$code, underlyingErrorMessage=$underlyingErrorMessage, message='$message')"
}

class Package(val identifier: String, val product: StoreProduct, offering: String) {
    override fun toString() = "Package(identifier='$identifier', product=$product)"
}

class Offering(
    val identifier: String,
    serverDescription: String,
    val metadata: Map<String, Any>,
    val availablePackages: List<Package>,
) {
    override fun toString() = "Offering(identifier='$identifier', availablePackages=$availablePackages)"
}

class Offerings(val current: Offering?, all: Map<String, Offering>) {
    override fun toString() = "Offerings(current=$current)"
}

class EntitlementInfo(val identifier: String, val isActive: Boolean, val productIdentifier: String)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }

    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class CustomerInfo(val originalAppUserId: String, val entitlements: EntitlementInfos) {
    override fun toString() = "CustomerInfo(originalAppUserId='$originalAppUserId', active=${entitlements.active.keys})"
}
