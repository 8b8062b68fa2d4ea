package com.garnetia.paywall

import com.garnetia.start.hostIsOnline
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garnetia.AppTestBase
import com.google.firebase.functions.FirebaseFunctions
import com.revenuecat.purchases.Store
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** A store that sells: the paid path, switched on by a test only. */
class PayingStore : Store() {
    private val bought = mutableMapOf<String, MutableList<StoreTransaction>>()

    override fun purchase(appUserId: String, product: StoreProduct): StoreTransaction {
        val transaction = StoreTransaction("GPA.${bought.size}", listOf(product.id), System.currentTimeMillis(), "token-${product.id}")
        bought.getOrPut(appUserId) { mutableListOf() } += transaction
        return transaction
    }

    override fun transactions(appUserId: String): List<StoreTransaction> = bought[appUserId].orEmpty()

    override fun isValid(purchaseToken: String) = bought.values.flatten().any { it.purchaseToken == purchaseToken }
}

abstract class PaywallTestBase : AppTestBase() {
    val day = 24 * 3_600_000L

    /** The device is online, as the paywalls and ad screens expect. */
    @Before
    fun online() {
        hostIsOnline(app)
    }

    @After
    fun tearDownPaywall() {
        Store.current = Store()
    }

    /** Every activity [activity] started since the last call, by class name (or action). */
    fun started(activity: Activity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: it.action!! }.toList()

    /** Runs the main looper, giving background threads time too, until [done] holds or about 10 s pass. */
    fun waitUntil(done: () -> Boolean): Boolean {
        repeat(500) { // real time for background threads (the clock the app reads is Robolectric's)
            if (done()) return true
            idle(100)
            Thread.sleep(20)
        }
        return done()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Runs one of the backend's callables the way the app does, and returns its answer. */
    fun backend(name: String, vararg data: Pair<String, Any>): Map<*, *>? =
        FirebaseFunctions.getInstance().getHttpsCallable(name).call(hashMapOf(*data)).result.data as Map<*, *>?

    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
