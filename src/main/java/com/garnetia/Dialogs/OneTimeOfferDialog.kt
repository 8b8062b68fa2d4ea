/*
 * Shows a discounted subscription offer in a dialog and runs the Google Play Billing purchase for
 * it. onCreate fills the fixed labels, shows a loading overlay and opens the billing connection.
 * Once setup succeeds, startGooglePlayBilling queries the subscription, shows its prices, stores
 * the purchase parameters in flowParams and hides the overlay. The avail button can launch a
 * purchase only after flowParams is set. Results arrive in onPurchasesUpdated, which shows a toast
 * for each failure code or passes purchases to paymentSuccess, where a purchased subscription is
 * acknowledged, reported to a callable cloud function and recorded locally, and the app restarts
 * at IntroLogo.
 */
package com.garnetia.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.R
import com.garnetia.Main.IntroLogo
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.subscribe
import com.garnetia.db.DBUtil
import com.garnetia.models.OneTimeOfferValues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dialog hosted by the given Activity. It is also the billing client's purchase listener, so
 * purchase results come back to this same instance.
 */
class OneTimeOfferDialog(
    private val context: Activity,
    private val oneTimeOfferValues: OneTimeOfferValues
) : Dialog(context), PurchasesUpdatedListener {
    /**
     * Built in onCreate, and closeDialog and setOnDismissListener both use it, so neither may run
     * before onCreate has.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null until the product query succeeds, and stays null if it fails, so the avail button
     * then does nothing.
     */
    private var flowParams: BillingFlowParams? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_one_time_offer)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background is drawn.
        window?.setBackgroundDrawable(ColorDrawable(0))
        // The overlay is removed only after a product is processed, so it stays visible if billing
        // setup or the product query fails.
        showLoading()
        // enablePendingPurchases lets pending states reach paymentSuccess, and setListener(this)
        // routes every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // The original and discounted headers both show planName and tag; the actual prices are
        // filled in later from the Play query.
        findViewById<TextView>(R.id.text_view_yearly_original_price).text = oneTimeOfferValues.planName
        findViewById<TextView>(R.id.text_view_plan_duration_original).text = "/" + oneTimeOfferValues.tag
        findViewById<TextView>(R.id.text_view_yearly_discount).text = oneTimeOfferValues.planName
        findViewById<TextView>(R.id.text_view_plan_duration_discount).text = "/" + oneTimeOfferValues.tag
        findViewById<TextView>(R.id.text_view_discount_percentage).text = oneTimeOfferValues.offerDiscount

        findViewById<TextView>(R.id.text_view_no_thanks).setOnClickListener {
            context.firebaseAnalytics("one_time_offer_nothanks_clicked")
            closeDialog()
        }

        findViewById<Button>(R.id.button_avail_offer).setOnClickListener {
            context.firebaseAnalytics("one_time_offer_availed")
            // Connectivity is checked at tap time; when online but flowParams is still null, the
            // tap only logs the analytics event.
            if (!isConnected(context)) {
                showToast(context.getString(R.string.check_internet))
            } else {
                if (flowParams != null) {
                    billingClient.launchBillingFlow(context, flowParams!!)
                }
            }
        }

        // The offline toast below does not stop the connection attempt started here.
        initializePlayBilling()
        if (!isConnected(context)) {
            showToast(context.getString(R.string.check_internet))
        }
    }

    /**
     * Connects asynchronously. Only an OK setup leads to the product query; other codes leave the
     * loading overlay showing. A disconnect is only logged, with no reconnect.
     */
    private fun initializePlayBilling() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    startGooglePlayBilling()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("GOOGLE PLAY BILLING", "SERVICE DISCONNECTED")
            }
        })
    }

    /**
     * Builds a query for one product of type SUBS whose id is planId.
     */
    private fun startGooglePlayBilling() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val productList =   ArrayList<QueryProductDetailsParams.Product>()

        val productDetails = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(oneTimeOfferValues.planId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        productList.add(productDetails)
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        CoroutineScope(Dispatchers.Main).launch{
             billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, prodDetailsList ->
                // check billingResult
                // process returned productDetailsList

                 if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                     try {
                         // Uses the first subscription offer of each product: phase 1 is the
                         // original price, and phase 0 is the offer price unless its text is
                         // "Free". Example: phases [Free, $9.99] show $9.99 for both, while
                         // [$4.99, $9.99] show $9.99 and $4.99. Null offers or fewer than two
                         // phases throw, are caught below, and leave flowParams null.
                         prodDetailsList.forEach { productDetails ->
                             val originalAmount = productDetails.subscriptionOfferDetails!![0].pricingPhases
                                 .pricingPhaseList[1].formattedPrice

                             val offerAmount =
                                 if (productDetails.subscriptionOfferDetails!![0].pricingPhases
                                         .pricingPhaseList[0].formattedPrice == "Free") {
                                     productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].formattedPrice
                                 } else {
                                     productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice
                                 }

                             findViewById<TextView>(R.id.text_view_original_price).text = originalAmount
                             findViewById<TextView>(R.id.text_view_discounted_price).text = offerAmount

                             // The first offer's token ties the purchase to the same offer whose
                             // prices were just shown.
                             val productDetailsParamsList = listOf(
                                 BillingFlowParams.ProductDetailsParams.newBuilder()
                                     .setProductDetails(productDetails)
                                     .setOfferToken(productDetails.subscriptionOfferDetails!![0].offerToken)
                                     .build()
                             )
                             flowParams = BillingFlowParams.newBuilder()
                                 .setProductDetailsParamsList(productDetailsParamsList)
                                 .setObfuscatedAccountId(firebaseAuth.currentUser?.uid ?: "")
                                 .setObfuscatedProfileId(firebaseAuth.currentUser?.uid ?: "")
                                 .build()

                             removeLoading()
                         }
                     } catch (exception: Exception) {
                         // Failures are only logged, so the dialog keeps showing the loading
                         // overlay.
                         Log.e("error", exception.localizedMessage)
                     }
                 }else{
                     showToast(context.getString(R.string.try_again))
                 }

            }
        }
    }

    /**
     * Only OK with a non-null list goes on to paymentSuccess. User cancel and unmatched codes also
     * log a payment-failure event.
     */
    override fun onPurchasesUpdated(billingResponse: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResponse.responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                showToast(context.getString(R.string.google_play_billing_unavailable))
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                showToast(context.getString(R.string.error_support))
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT, BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                showToast(context.getString(R.string.try_again))
            }
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    paymentSuccess(purchases)
                }
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                showToast(context.getString(R.string.google_play_service_unavailable))
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                context.firebaseAnalytics("subscription_payment_failure")
                showToast(context.getString(R.string.google_play_cancel))
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                showToast(context.getString(R.string.google_play_not_supported))
            }
            else -> {
                context.firebaseAnalytics("subscription_payment_failure")
                showToast(context.getString(R.string.error_support))
            }
        }
    }

    /**
     * Handles purchases in list order; the purchased one ends the flow by restarting the app and
     * finishing the host activity.
     */
    private fun paymentSuccess(purchases: MutableList<Purchase>) {
        for (purchase in purchases) {
            // A token of exactly 165 characters shows an error toast and breaks the loop, so no
            // later purchase in the list is acknowledged or reported.
            if (purchase.purchaseToken.length == 165) {
                showToast(context.getString(R.string.error_support))
                break
            }
            // Pending purchases are only logged here; the continue below skips acknowledging and
            // reporting them.
            if(purchase.purchaseState == Purchase.PurchaseState.PENDING){
                context.firebaseAnalytics("subscription_payment_pending")
            }else if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                context.firebaseAnalytics("subscription_payment_success")
                try {
                    context.firebaseAnalytics("subscription_payment_success")
                } catch (ignored: Exception) {
                }
            }

            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Acknowledges only when not already acknowledged. The empty listener means the
                // outcome of the acknowledgement is not checked.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    val listener = AcknowledgePurchaseResponseListener {  }
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
                }
            }

            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }

            // Payload for the googlePlaySubscribed callable: user email, purchase token, current
            // time in milliseconds as a string, and planId. The call's result is not awaited.
            val data = hashMapOf(
                "email" to getEmail(context),
                "token" to purchase.purchaseToken,
                "timestamp" to System.currentTimeMillis().toString(),
                "plan" to oneTimeOfferValues.planId
            )
            FirebaseFunctions.getInstance().getHttpsCallable("googlePlaySubscribed").call(data)
            // Marks the subscription active locally and sets two DB flags before the restart.
            context.subscribe("googleplay", "active")
            DBUtil.setFirstTimeBillingScreenNudge(true)
            DBUtil.setIsEverRewardAdsRewardTaken(true)
            val intent = Intent(context, IntroLogo::class.java)
            // CLEAR_TASK with NEW_TASK starts IntroLogo in a fresh task, replacing the current
            // activity stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            closeDialog()

            context.finish()
        }
    }

    private fun showLoading() {
        findViewById<LinearLayout>(R.id.linear_layout_progressbar).visibility = View.VISIBLE
    }

    private fun removeLoading() {
        findViewById<LinearLayout>(R.id.linear_layout_progressbar).visibility = View.GONE
    }

    /**
     * Ends the billing connection before dismissing; after this the client cannot launch a
     * purchase flow.
     */
    private fun closeDialog() {
        billingClient.endConnection()
        dismiss()
    }

    /**
     * Ends the billing connection as soon as a dismiss listener is registered, not when the dialog
     * is dismissed, then registers the listener as usual.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        billingClient.endConnection()
        super.setOnDismissListener(listener)
    }

    /**
     * Uses the application context, so the toast does not depend on the host activity, which
     * paymentSuccess may already have finished.
     */
    private fun showToast(message: String) {
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
