/*
 * Lets the user pick a monthly, semester or yearly subscription and buy it through Google Play
 * Billing. onCreate inflates the screen, wires the click handlers, applies the promo and test-mode
 * layout, and then connects to billing once to fill the three price labels from the store. Each
 * plan tap saves the plan in SharedPrefUtils, highlights that card, reveals the payment button and
 * reconnects. Every later successful connection made while the activity is in the foreground
 * queries the chosen subscription and launches the purchase flow. Store results come back through
 * onPurchasesUpdated, which either shows a message or hands bought purchases to paymentSuccess for
 * acknowledgement, server reporting and a restart of the app at IntroLogo.
 */
package com.garnetia.Billing

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.Dialogs.AdsDialog
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.Utils.subscribe
import com.garnetia.Utils.toast

/**
 * Registers itself as the PurchasesUpdatedListener of every BillingClient it builds, so the
 * results of any launched purchase flow arrive in onPurchasesUpdated.
 */
@Suppress("SpellCheckingInspection")
class PlanSelection : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Key into prices for analytics, for example month_plan or month_plan_promo. It stays empty
     * until a plan card is tapped.
     */
    private var currentPlan = ""

    /**
     * Read from SharedPrefUtils in onCreate. When it is true, setUI leaves the dismiss button
     * visible.
     */
    private var isTestMode = false

    /**
     * True until the first successful billing setup, which only loads prices. Once it is cleared,
     * successful setups go on to the purchase flow instead.
     */
    private var isFirstTime = true

    /**
     * Cleared in onPause and set again in onResume. A successful setup while it is false falls
     * through to the retry message instead of launching a purchase.
     */
    private var isPresent = true

    private var isVideoPlaying = false

    /**
     * The processing dialog opened by the payment button. It is dismissed on each store outcome
     * and on setup or query failures.
     */
    private var dialog: ProcessingDialog? = null

    private var mDialog: AlertDialog? = null

    /**
     * Rebuilt by each googlePlayBilling call, so the acknowledgement in paymentSuccess uses
     * whichever client was built last.
     */
    private lateinit var billingClient: BillingClient

    private lateinit var sharedPref: SharedPrefUtils

    private lateinit var mAuth: FirebaseAuth

    /**
     * Each view is looked up lazily on first access, which must come after setContentView in
     * onCreate.
     */
    private val month_plan by lazy { findViewById<LinearLayout>(R.id.month_plan) }
    private val semester_plan by lazy { findViewById<LinearLayout>(R.id.semester_plan) }
    private val year_plan by lazy { findViewById<LinearLayout>(R.id.year_plan) }
    private val monthly_cost by lazy { findViewById<TextView>(R.id.monthly_cost) }
    private val per_month by lazy { findViewById<TextView>(R.id.per_month) }
    private val monthly_cost2 by lazy { findViewById<TextView>(R.id.monthly_cost2) }
    private val semester_cost by lazy { findViewById<TextView>(R.id.semester_cost) }
    private val per_semester by lazy { findViewById<TextView>(R.id.per_semester) }
    private val semester_cost2 by lazy { findViewById<TextView>(R.id.semester_cost2) }
    private val yearly_cost by lazy { findViewById<TextView>(R.id.yearly_cost) }
    private val per_year by lazy { findViewById<TextView>(R.id.per_year) }
    private val yearly_cost2 by lazy { findViewById<TextView>(R.id.yearly_cost2) }
    private val cash_button by lazy { findViewById<View>(R.id.cash_button) }
    private val guideV1 by lazy { findViewById<View>(R.id.guideV1) }
    private val guideV2 by lazy { findViewById<View>(R.id.guideV2) }
    private val select_payment_text by lazy { findViewById<View>(R.id.select_payment_text) }
    private val cash_text by lazy { findViewById<View>(R.id.cash_text) }
    private val supportEmail by lazy { findViewById<View>(R.id.supportEmail) }
    private val dismissButton by lazy { findViewById<View>(R.id.dismissButton) }

    /**
     * Display prices used only to build analytics event names. The keys match currentPlan, so a
     * promo selection reads the _promo entry.
     */
    private val prices = mapOf(
        Pair("month_plan", "2.99"),
        Pair("month_plan_promo", "1.99"),
        Pair("semester_plan", "9.99"),
        Pair("semester_plan_promo", "4.99"),
        Pair("year_plan", "14.99"),
        Pair("year_plan_promo", "7.99")
    )

    /**
     * Wires all click handlers. It must run after sharedPref is assigned, because the plan
     * handlers read and write it.
     */
    private fun clickListeners() {
        month_plan.setOnClickListener {
            // With a promo code active, tapping this card sets currentPlan to month_plan_promo
            // while subscriptionPlan is stored as plain month, which googlePlayBilling later turns
            // into the SKU.
            currentPlan = "month_plan"
            if (sharedPref.isPromoCodeActive) currentPlan += "_promo"
            sharedPref.subscriptionPlan = "month"

            // Only the tapped card is highlighted and the other two are reset to gray, so
            // switching plans leaves exactly one card selected.
            setViewsBlue(monthly_cost, per_month, monthly_cost2, month_plan)
            setViewsGray(semester_cost, per_semester, semester_cost2, semester_plan)
            setViewsGray(yearly_cost, per_year, yearly_cost2, year_plan)

            val bundle = Bundle()
            // The analytics item id never carries the promo suffix, unlike currentPlan.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "month_plan")
            firebaseAnalytics(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

            // This reconnects billing as well as revealing the button, so the purchase flow can
            // open right after the tap once setup succeeds.
            showPaymentMethod()
        }

        semester_plan.setOnClickListener {
            currentPlan = "semester_plan"
            if (sharedPref.isPromoCodeActive) currentPlan += "_promo"
            sharedPref.subscriptionPlan = "semester"

            setViewsGray(monthly_cost, per_month, monthly_cost2, month_plan)
            setViewsBlue(semester_cost, per_semester, semester_cost2, semester_plan)
            setViewsGray(yearly_cost, per_year, yearly_cost2, year_plan)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "semester_plan")
            firebaseAnalytics(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

            showPaymentMethod()
        }

        year_plan.setOnClickListener {
            currentPlan = "year_plan"
            if (sharedPref.isPromoCodeActive) currentPlan += "_promo"
            sharedPref.subscriptionPlan = "year"

            setViewsGray(monthly_cost, per_month, monthly_cost2, month_plan)
            setViewsGray(semester_cost, per_semester, semester_cost2, semester_plan)
            setViewsBlue(yearly_cost, per_year, yearly_cost2, year_plan)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "year_plan")
            firebaseAnalytics(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

            showPaymentMethod()
        }

        cash_button.setOnClickListener{
            // Builds the event name from the selected plan's price. For example, semester_plan
            // gives G_9.99_initiate and semester_plan_promo gives G_4.99_initiate.
            firebaseAnalytics("G_" + prices[currentPlan] + "_initiate")
            val bundle = Bundle()
            bundle.putString("clicked", "google_play")
            firebaseAnalytics("payment_button_clicked", bundle)
            // The dialog is shown before connecting so it covers the wait. onPurchasesUpdated or a
            // failed setup dismisses it.
            showProgressDialog()
            googlePlayBilling()
        }

        supportEmail.setOnClickListener{
            val recipients = arrayOf("support@mail.example")
            val intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, recipients)
            // If no activity can take the intent, the exception is swallowed and the tap simply
            // does nothing.
            try {
                startActivity(Intent.createChooser(intent, "Email"))
            }catch (ex: Exception){

            }
        }

        dismissButton.setOnClickListener {
            // The subscription check result is ignored; the main screen is always opened
            isSubscribed(this)
            if (true) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            } else {
                toast(getString(R.string.subscribe_or_watch_ad))
                val adsDialog = AdsDialog.newInstance(true)
                adsDialog.show(supportFragmentManager, "adsDialog")
            }
        }
    }

    /**
     * Builds a fresh client with pending purchases enabled and this activity as the purchase
     * listener, then connects. The setup callback decides between loading prices and starting a
     * purchase.
     */
    private fun googlePlayBilling(){
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // A dropped connection is only logged. Nothing reconnects until googlePlayBilling
                // is called again.
                Log.e("GOOGLE PLAY BILLING", "SERVICE DISCONNECTED")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when {
                    // The first successful connection, started from onCreate, only fills the price
                    // labels and never opens the purchase flow.
                    isFirstTime && billingResult.responseCode == BillingClient.BillingResponseCode.OK -> {
                        isFirstTime = false
                        setupSkuOnUi()
                    }
                    billingResult.responseCode == BillingClient.BillingResponseCode.OK && isPresent -> {
                        // The SKU is built from the stored plan. For example, year becomes
                        // year_plan_v3, or year_plan_v3_promo when a promo code is active.
                        var sku = "${sharedPref.subscriptionPlan}_plan_v3"
                        if (sharedPref.isPromoCodeActive) sku += "_promo"
                        val skus = ArrayList<String>()
                        skus.add(sku)
                        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build()
                        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                            if(result.responseCode == BillingClient.BillingResponseCode.OK){
                                skuDetailsList?.forEach {
                                    val sk = it
                                    // Each returned detail gets a flow tagged with the signed-in
                                    // Firebase uid as both account and profile id, falling back to
                                    // an empty string when nobody is signed in.
                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(sk)
                                        .setObfuscatedAccountId(mAuth.currentUser?.uid ?: "")
                                        .setObfuscatedProfileId(mAuth.currentUser?.uid ?: "")
                                        .build()
                                    if (!isFirstTime) billingClient.launchBillingFlow(this@PlanSelection, billingFlowParams)
                                }
                            }else{
                                month_plan.snack(getString(R.string.try_again), false)
                                dialog?.dismissAllowingStateLoss()
                            }
                        }
                    }
                    else -> {
                        // Covers both a failed setup and a successful one while the activity is
                        // paused. The user sees the retry message and the processing dialog is
                        // closed.
                        month_plan.snack(getString(R.string.try_again), false)
                        dialog?.dismissAllowingStateLoss()
                    }
                }
            }
        })
    }

    /**
     * Handles only purchases in the PURCHASED state. Pending or other states are skipped with
     * return@forEach.
     */
    private fun paymentSuccess(purchases: List<Purchase>) {
        purchases.forEach {
            val purchase = it
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return@forEach
            val token = purchase.purchaseToken
            // A token exactly 165 characters long shows the support message. The plain return then
            // leaves the whole method, so no later purchase in the list is handled.
            if (token.length == 165) {
                month_plan.snack(getString(R.string.error_support))
                return
            }
            // Acknowledges only purchases the store has not already acknowledged. The listener
            // ignores the result.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { }
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
            }
            // Reports the purchase to the googlePlaySubscribed callable function. The plan is sent
            // without the _v3 or _promo parts, for example semester_plan. The call's result is not
            // awaited.
            val data = hashMapOf(
                Pair("email", getEmail(this)),
                Pair("token", purchase.purchaseToken),
                Pair("timestamp", System.currentTimeMillis().toString()),
                Pair("plan", "${sharedPref.subscriptionPlan}_plan"))
            FirebaseFunctions.getInstance().getHttpsCallable("googlePlaySubscribed").call(data)
            // After the subscription is marked active locally, the task is cleared, the app
            // restarts at IntroLogo and this activity finishes.
            subscribe(this, "googleplay", "active")
            val intent = Intent(this, IntroLogo::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * With a promo code, each base price is shrunk to 15sp and struck through, and its second
     * price label is shown beside it.
     */
    private fun setUI(){

        if (sharedPref.isPromoCodeActive) {
            monthly_cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            show(monthly_cost2)
            monthly_cost.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            yearly_cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            show(yearly_cost2)
            yearly_cost.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            semester_cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            show(semester_cost2)
            semester_cost.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }

        // The subscription check result is ignored; only test mode keeps the dismiss button
        isSubscribed(this)
        if (!isTestMode) hide(dismissButton)
    }

    /**
     * Marks a card as selected with white text on its three labels and the custom_button7
     * background. setViewsGray undoes this with gray text and custom_button5.
     */
    private fun setViewsBlue(tv1: TextView, tv2: TextView, tv3: TextView, ll: LinearLayout){
        tv1.setTextColor(ContextCompat.getColor(this, R.color.title_white))
        tv2.setTextColor(ContextCompat.getColor(this, R.color.title_white))
        tv3.setTextColor(ContextCompat.getColor(this, R.color.title_white))
        ll.background = ContextCompat.getDrawable(this, R.drawable.custom_button7)
    }

    private fun setViewsGray(tv1: TextView, tv2: TextView, tv3: TextView, ll: LinearLayout){
        tv1.setTextColor(ContextCompat.getColor(this, R.color.darker_grey))
        tv2.setTextColor(ContextCompat.getColor(this, R.color.darker_grey))
        tv3.setTextColor(ContextCompat.getColor(this, R.color.darker_grey))
        ll.background = ContextCompat.getDrawable(this, R.drawable.custom_button5)
    }

    /**
     * Queries only the three regular SKUs. The promo SKUs are not queried, so the second price
     * labels are not changed here.
     */
    private fun setupSkuOnUi() {
        val skuList = ArrayList<String>()
        skuList.add("month_plan_v3")
        skuList.add("semester_plan_v3")
        skuList.add("year_plan_v3")
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                skuDetailsList?.forEach {
                    try {
                        // Assumes the store returns the details in month, semester, year order. If
                        // fewer than three come back, the out-of-range index is caught and the
                        // remaining labels keep their text. The same three assignments repeat once
                        // per returned detail.
                        monthly_cost.text = skuDetailsList[0].price
                        semester_cost.text = skuDetailsList[1].price
                        yearly_cost.text = skuDetailsList[2].price
                    } catch (_: Exception) {
                    }
                }
            } else {
                month_plan.snack(getString(R.string.try_again), false)
                dialog?.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Moves the payment button between the two guidelines with zero margins, then shows it along
     * with its label and heading.
     */
    private fun showPaymentMethod(){
        val param = (cash_button.layoutParams as ConstraintLayout.LayoutParams)
        param.startToStart = guideV1.id
        param.endToStart = guideV2.id
        param.marginStart = 0
        param.marginEnd = 0
        cash_button.layoutParams = param

        show(select_payment_text)
        show(cash_button)
        show(cash_text)
        // Reconnecting here is what starts the purchase flow for the plan just selected.
        googlePlayBilling()
    }

    private fun showProgressDialog(){
        val processingDialog = ProcessingDialog()
        dialog = processingDialog
        processingDialog.show(supportFragmentManager, "processingDialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_subscription_selection)
        mAuth = FirebaseAuth.getInstance()
        sharedPref = SharedPrefUtils(this)
        isTestMode = sharedPref.testMode
        // Order matters here. sharedPref must exist before clickListeners and setUI read it, and
        // this first googlePlayBilling call runs while isFirstTime is still true, so it only loads
        // prices.
        clickListeners()
        setUI()
        googlePlayBilling()
    }

    override fun onDestroy() {
        mDialog = dismissDialog(mDialog)
        super.onDestroy()
    }

    override fun onPause() {
        isPresent = false
        super.onPause()
    }

    override fun onPurchasesUpdated(billingResponse: BillingResult, purchases: MutableList<Purchase>?) {
        // The dialog is dismissed first, so every outcome below, success or error, leaves no
        // progress dialog on screen.
        dialog?.dismissAllowingStateLoss()
        @Suppress("IMPLICIT_NULL_RETURN_TYPE_FROM_WHEN")
        when (billingResponse.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null purchase list does nothing further.
                if (purchases != null) paymentSuccess(purchases)
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->
                month_plan.snack(getString(R.string.try_again), false)
            BillingClient.BillingResponseCode.USER_CANCELED ->
                month_plan.snack(getString(R.string.google_play_cancel), false)
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                month_plan.snack(getString(R.string.google_play_not_supported), false)
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                month_plan.snack(getString(R.string.google_play_billing_unavailable), false)
            BillingClient.BillingResponseCode.ERROR ->
                month_plan.snack(getString(R.string.try_again), false)
            // Developer errors and already owned or unavailable items show the support message,
            // while timeouts, disconnects and generic errors show try_again.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                month_plan.snack(getString(R.string.error_support))
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                month_plan.snack(getString(R.string.error_support))
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                month_plan.snack(getString(R.string.error_support))
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                month_plan.snack(getString(R.string.try_again), false)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                month_plan.snack(getString(R.string.google_play_service_unavailable), false)
            else -> month_plan.snack(getString(R.string.error_support))
        }
    }

    override fun onResume() {
        isPresent = true
        // Reconnection happens only when isVideoPlaying was set. The flag is cleared first, so it
        // runs once per resume.
        if (isVideoPlaying){
            isVideoPlaying = false
            googlePlayBilling()
        }
        super.onResume()
    }
}
