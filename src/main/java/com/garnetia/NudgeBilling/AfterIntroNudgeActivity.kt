/*
 * Shows a paywall that lists purchasable plans, runs a Google Play Billing purchase for the plan
 * the user picks, and records the result. Startup has a fixed order: onCreate only starts a Remote
 * Config fetch, and that fetch's completion callback, on success or failure, calls
 * loadAfterRemoteConfig, which binds views, builds the BillingClient and creates the
 * slow-connection timer. The first successful billing connection queries product details for every
 * configured plan, in one query for in-app products and one for subscriptions, and the plan cards
 * are drawn once both inapLoaded and subsLoaded are true. Later connections, started from the
 * proceed button, query only the saved plan and launch the billing flow, and onPurchasesUpdated
 * then shows an error or passes the purchases to paymentSuccess. When the device is offline, or
 * the 7-second timer fires first, plans are parsed from cached or built-in JSON and shown without
 * prices from Play.
 */
package com.garnetia.NudgeBilling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garnetia.Adapters.BillingsPlanAdapter
import com.garnetia.Adapters.UserReviewsAdapter
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.FAQ.FAQSubsAdapter
import com.garnetia.Main.HowFreeTrialWorksActivity
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.SignUpActivity
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.gone
import com.garnetia.Utils.hide
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.isPaidCountryUsers
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.Utils.subscribe
import com.garnetia.db.DBUtil
import com.garnetia.models.AdUnitsModel
import com.garnetia.models.BillingPlanRCModel
import com.garnetia.models.BillingPlansModel
import com.singular.sdk.Singular
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.max

/**
 * The activity is its own PurchasesUpdatedListener, so the BillingClient built in
 * loadAfterRemoteConfig reports each purchase result to onPurchasesUpdated. Most state lives in
 * fields that the async billing callbacks read and write, so the order in which those callbacks
 * arrive matters.
 */
class AfterIntroNudgeActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Product type of the plan the next purchase will use. A plan tap or the proceed button's
     * default-plan lookup sets it, and googlePlayBilling reads it to choose INAPP or SUBS.
     */
    var isIAP = false
    var txtOfferValidity: TextView? = null
    private lateinit var llTopCard: LinearLayout
    private var txtDescription: TextView? = null
    private var isFromSettings = false
    private var isPresent = true
    lateinit var btnProceed: Button
    private lateinit var mAuth: FirebaseAuth

    /**
     * Chooses how the proceed button picks its plan: true means the plan the user tapped; false
     * means the plan flagged IsDefaultSelected.
     */
    var isOnceBillingPlanClicked = false

    lateinit var mContext: Context

    lateinit var sharedPref: SharedPrefUtils

    /**
     * Price and currency code taken from Play product details. Every product parsed in
     * loadBillingProductByType overwrites both, so after loading they hold the values of the last
     * product parsed. paymentSuccess sends them with the add_payment_info event.
     */
    var amountFIrebase = 0.0
    var priceCurrencyCode = ""

    /**
     * Obtained when the activity is constructed. onCreate, retryConnectivityProcess and
     * loadAfterRemoteConfig all read from this same instance.
     */
    private val remoteConfig: FirebaseRemoteConfig = getRemoteConfig()
    private var dialog: ProcessingDialog? = null

    /**
     * Created by setupSlowConnectionTimer, which runs only after Remote Config completes.
     * onBackPressed checks isInitialized because back can be pressed before that happens.
     */
    private lateinit var slowInternetTimer: CountDownTimer

    private lateinit var llWatchAds: LinearLayout

    private lateinit var cl_content: ConstraintLayout

    private lateinit var imgPayWallClose: ImageView
    private lateinit var progressbar: ProgressBar
    private lateinit var onBoardingProgressBar: ProgressBar

    /**
     * Caller tag read from the "isFrom" extra. The code compares it with mainactivity,
     * rewardActivity, splash and slider to choose close and back behaviour and to decide whether
     * the watch-ads row is visible.
     */
    private var isFrom = ""

    /**
     * Limits the review-seen analytics event to one per activity instance. Once set to true, it is
     * never reset.
     */
    private var hasUserReviewsSeen: Boolean = false

    /**
     * Only the layout, the preferences and the Remote Config fetch are set up here. Views such as
     * btnProceed stay unbound until the fetch callback runs loadAfterRemoteConfig, so nothing may
     * touch them before that point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_after_intro_nudge)

        sharedPref = SharedPrefUtils(this)
        Singular.event("subscriptionpage_viewed")
        loadRemoteconfigValues()
    }

    /**
     * Runs once the Remote Config fetch finishes, whether it succeeded or not. billingClient and
     * the timer are created before any code path uses them. After that, the device's connection
     * state decides between showing local plans at once and starting the timer together with a
     * billing connection.
     */
    fun loadAfterRemoteConfig() {
        loadReviewsGovrecyclerView()
        loadFAQ()
        setupSlowConnectionTimer()

        val context = this
        billingClient =
            BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build()

        mContext = context


        // If the intent has no extras, bundle!! throws before the fromSettings read. The empty
        // catch then leaves isFrom empty and isFromSettings false.
        try {
            val intent = intent
            val bundle = intent.extras
            isFrom = bundle!!.getString("isFrom", "")
            isFromSettings = this.intent.getBooleanExtra("fromSettings", false)
        } catch (ex: Exception) {
        }

        mAuth = FirebaseAuth.getInstance()



        // Clears the redirect flag. The proceed button sets it to true before sending an
        // unregistered user to SignUpActivity.
        sharedPref.setRedirectToBillingRequired(false)

        // An empty RewardConfigurationValueV1 gives a reward of 1 day. Any other value is parsed
        // with toInt.
        if (remoteConfig.getString("RewardConfigurationValueV1") == "") {
            sharedPref.setAdRewardDays(1)
        } else {
            sharedPref.setAdRewardDays(remoteConfig.getString("RewardConfigurationValueV1").toInt())
        }

        findViewsandSet()

        // Callers from settings, the main screen or the reward screen just finish. For any other
        // caller, the close button acts as a tap on llWatchAds, which opens
        // HowFreeTrialWorksActivity when online and shows a toast otherwise.
        imgPayWallClose.setOnClickListener {
            if (isFromSettings || isFrom == "mainactivity" || isFrom == "rewardActivity") {
                finish()
                this.firebaseAnalytics("subscriptionpage_click_free_access")
            } else {
                this.firebaseAnalytics("subscriptionpage_click_free_access")
                Singular.event("subscriptionpage_close_button_clicked")
                llWatchAds.performClick()
            }
        }

        llWatchAds.setOnClickListener {
            if (isConnected(this)) {
                startActivity(
                    Intent(
                        this,
                        HowFreeTrialWorksActivity::class.java
                    )
                )
                finish()
            } else {
                Toast.makeText(applicationContext, getString(R.string.check_internet), Toast.LENGTH_LONG)
                    .show()
            }
        }

        context.firebaseAnalytics("subscriptionpage_viewed")

        // Offline branch: both spinners are hidden and cached plans are shown at once. Neither the
        // timer nor a billing connection is started here, so Play prices can appear later only
        // through retryConnectivityProcess.
        if (!isConnected(mContext)) {
            onBoardingProgressBar!!.visibility = View.GONE
            progressbar!!.visibility = View.GONE
            Toast.makeText(
                applicationContext,
                getString(R.string.check_internet),
                Toast.LENGTH_LONG
            ).show()
            if (!isPaidCountryUsers(context)) {
                loadBillingPlansFromLocal()
            } else {
                loadBillingPlansFromLocalCountrywise()
            }
        } else {
            // After 7 seconds the timer falls back to local plans, unless a successful product
            // query cancels it first.
            slowInternetTimer.start()
            googlePlayBilling()

            // For a registered user who isn't subscribed locally, the getSubscriptionStatus
            // callable can report "active" or "active_check". For active_check, the period is
            // stored only when it exceeds the returned tms, and max keeps the stored period from
            // shrinking. Example: period 2000, tms 1500, stored 2500 gives max 2500, which stays
            // in place.
            if (!isSubscribed(mContext)) {
                isCancelable = false
                if (isUserRegistered(mContext)) {
                    val data: MutableMap<String, Any?> =
                        mutableMapOf("email" to getEmail(mContext))
                    FirebaseFunctions.getInstance().getHttpsCallable("getSubscriptionStatus").call(
                        data
                    ).addOnSuccessListener { httpsCallableResult ->
                        val result = httpsCallableResult.data as HashMap<*, *>

                        val status = result["subscription"].toString()

                        if (status == "active") {
                            sharedPref.setSubscription("active")
                            isCancelable = true
                        } else if (status == "active_check") {
                            var date = result["period"].toString().toLong()

                            if (date > result["tms"].toString().toLong()) {
                                sharedPref.setSubscription("active_check")
                                date = max(date, sharedPref.getSubscriptionPeriod())
                                sharedPref.setSubscriptionPeriod(date)
                                isCancelable = true
                            }
                        }
                    }
                }
            }
        }

        // The isexpired extra chooses between two layouts. The expired layout shows the content
        // block and the rating card and hides the top card; the other layout does the reverse.
        if (intent.getBooleanExtra("isexpired", false)) {
            llTopCard.hide()
            cl_content.show()
            findViewById<CardView>(R.id.crdRating).show()
        } else {
            llTopCard.show()
            cl_content.hide()
            findViewById<CardView>(R.id.crdRating).gone()
        }
    }

    /**
     * Fills the expandable FAQ list with the title array and the answer map built by getData. The
     * group indicator is removed, and each group tap logs an analytics event and resizes the list.
     */
    private fun loadFAQ() {

        val faqTitles = resources.getStringArray(R.array.faq_titles_subs_updated)
        val faqMap = getData()

        val listAdapter: ExpandableListAdapter =
            FAQSubsAdapter(this, faqTitles, faqMap)


        findViewById<ExpandableListView>(R.id.expandableList).setAdapter(listAdapter)

        findViewById<ExpandableListView>(R.id.expandableList).setGroupIndicator(null);
        findViewById<ExpandableListView>(R.id.expandableList).setIndicatorBounds(
            findViewById<ExpandableListView>(R.id.expandableList).getRight() - 40,
            findViewById<ExpandableListView>(R.id.expandableList).getWidth()
        );


        // Returning false lets the default expand or collapse go ahead. setListViewHeight runs
        // before that toggle, so it treats the tapped group as if its state were already flipped.
        findViewById<ExpandableListView>(R.id.expandableList).setOnGroupClickListener { parent: ExpandableListView?, v: View?, groupPosition: Int, id: Long ->

            this.firebaseAnalytics("subscriptionpage_faqs_viewed")
            if (parent != null) {
                setListViewHeight(parent, groupPosition)
            }
            false
        }
    }

    /**
     * Connects the BillingClient. The first OK connection only loads product details for display.
     * Every later OK connection, while the activity is resumed, queries the saved plan and
     * launches the purchase flow. Any other result shows a retry snackbar and dismisses the
     * processing dialog.
     */
    private fun googlePlayBilling() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // isFirstTime changes to false only on a successful connection. After a failed
                // first attempt, the next OK connection therefore still loads the display list
                // instead of starting a purchase.
                if (isFirstTime && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isFirstTime = false
                    setupSkuOnUi()
                } else if (billingResult.responseCode ==
                    BillingClient.BillingResponseCode.OK && isPresent
                ) {
                    // The plan ID saved by a plan tap or by the proceed button's default lookup.
                    // isIAP picks the product type for the query.
                    val s = sharedPref.getSubscriptionPlan().toString()
                    val productList = arrayListOf<QueryProductDetailsParams.Product>()

                    val products: QueryProductDetailsParams.Product
                    @Suppress("IMPLICIT_CAST_TO_ANY") if (isIAP) {
                        products = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(s)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    } else {
                        products = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(s)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }

                    productList.add(products)

                    val queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                productList
                            )
                            .build()


                    // One product is queried, so normally one ProductDetails comes back. The loop
                    // builds a flow for each result, and any exception inside it is swallowed,
                    // which means no flow launches and no message is shown.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult1, skuDetailsList ->
                        if (billingResult1.responseCode ==
                            BillingClient.BillingResponseCode.OK
                        ) {
                            try {
                                for (skuDetails in skuDetailsList) {
                                    var productDetailsParamsList: List<ProductDetailsParams>

                                    @Suppress("IMPLICIT_CAST_TO_ANY") if (isIAP) {
                                        productDetailsParamsList =
                                            listOf(
                                                ProductDetailsParams.newBuilder()
                                                    .setProductDetails(skuDetails)
                                                    // For One-time products, "setOfferToken" method shouldn't be called.
                                                    .build()
                                            )
                                    } else {
                                        // A subscription flow needs an offer token, and the first
                                        // offer of the product is used. A product without offer
                                        // details throws on !!, and the catch below ends the
                                        // attempt without a message.
                                        productDetailsParamsList =
                                            listOf(
                                                ProductDetailsParams.newBuilder()
                                                    .setProductDetails(skuDetails)
                                                    // For subscriptions, the offer token comes from ProductDetails.subscriptionOfferDetails()
                                                    .setOfferToken(skuDetails.subscriptionOfferDetails!!.get(0).offerToken)
                                                    .build()
                                            )
                                    }

                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(mAuth.currentUser?.uid ?: "")
                                        .setObfuscatedProfileId(mAuth.currentUser?.uid ?: "")
                                        .build()
                                    // This branch is reached only after isFirstTime has already
                                    // turned false, so the check passes here.
                                    if (!isFirstTime) {
                                        billingClient.launchBillingFlow(
                                            this@AfterIntroNudgeActivity,
                                            billingFlowParams
                                        )
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                            }
                        } else {
                            // Product query failed. A retry snackbar appears and any open
                            // processing dialog is closed without state checks.
                            findViewById<RelativeLayout>(R.id.rlTop).snack(getString(R.string.try_again), false)
                            if (dialog != null) {
                                dialog?.dismissAllowingStateLoss()
                            }

                        }
                    }

                } else {
                    findViewById<RelativeLayout>(R.id.rlTop).snack(getString(R.string.try_again), false)
                    if (dialog != null) {
                        dialog?.dismissAllowingStateLoss()
                    }
                }
            }

            // Cancelling the timer stops the local fallback from firing after a disconnect. No
            // reconnect is tried here; the next googlePlayBilling call starts a new connection.
            override fun onBillingServiceDisconnected() {
                slowInternetTimer.cancel()
                Log.e("GOOGLE PLAY BILLING", "SERVICE DISCONNECTED")
            }
        })
    }


    /**
     * isPresent lets the billing callback launch a purchase only while the activity is resumed. A
     * pending video flag, once cleared, starts a new billing connection when the user returns.
     */
    override fun onResume() {
        super.onResume()
        isPresent = true
        if (isVideoPlaying) {
            isVideoPlaying = false
            googlePlayBilling()
        }
    }

    private var isVideoPlaying = false

    override fun onPause() {
        isPresent = false
        super.onPause()
    }

    /**
     * Resets the card list and sorts the configured plans into INAPP and SUBS product lists, then
     * queries each list that is not empty. An empty list sets its loaded flag at once, so
     * loadBillingLst waits only for the other query. The plan JSON comes from the paid-country
     * list or the priority list, depending on isPaidCountryUsers.
     */
    private fun setupSkuOnUi() {
        finalSKUList = arrayListOf()

        val typeToken = object : TypeToken<BillingPlanRCModel>() {}
        val data = if (!isPaidCountryUsers(this))
            DBUtil.getBillingPlanPriorityList()
        else
            DBUtil.getNewSubscriptionOffersListPaidCountryList()
        // Parses the stored plan JSON into config entries whose PlanID, IAP flag and display
        // fields drive both the query and the cards.
        val billingPlanRcModelList: BillingPlanRCModel = Gson().fromJson(data, typeToken.type)

        var productListSubs = arrayListOf<QueryProductDetailsParams.Product>()
        var productListIAP = arrayListOf<QueryProductDetailsParams.Product>()


        for (billingPlanRcModelLists in billingPlanRcModelList) {
            if (billingPlanRcModelLists.IAP) {
                productListIAP.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(billingPlanRcModelLists.PlanID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            } else {
                productListSubs.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(billingPlanRcModelLists.PlanID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            }
        }

        if (productListIAP.isEmpty()) {
            inapLoaded = true
        } else {
            loadBillingProductByType(productListIAP, true, billingPlanRcModelList)
        }

        if (productListSubs.isEmpty()) {
            subsLoaded = true
        } else {
            loadBillingProductByType(productListSubs, false, billingPlanRcModelList)
        }
    }

    /**
     * Queries Play for one product type. Each returned product that matches a configured PlanID
     * becomes a BillingPlansModel that pairs the config labels with Play's formatted price.
     * Returned products with no matching config entry are skipped.
     */
    fun loadBillingProductByType(
        productListSubs: ArrayList<QueryProductDetailsParams.Product>,
        isIAP: Boolean,
        billingPlanRcModelLists: BillingPlanRCModel
    ) {
        Log.e("billing", "loadBillingProductByType")
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productListSubs)
                .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult1, skuDetailsList ->
            try {
                if (billingResult1.responseCode ==
                    BillingClient.BillingResponseCode.OK
                ) {
                    // Any OK response cancels the fallback timer, even when the query for the
                    // other product type is still pending.
                    slowInternetTimer.cancel()
                    // Once the list has been shown, later responses add no more cards.
                    if (!isULoaded) {
                        for (skuDetails in skuDetailsList) {
                            Log.e("loading for", skuDetails.name)

                            val billingRCModelItem =
                                billingPlanRcModelLists.find { it.PlanID == skuDetails.productId }

                            billingRCModelItem?.let {
                                var originalPrice = ""
                                var price = ""
                                var is_trial = false
                                // One-time products take their price from
                                // oneTimePurchaseOfferDetails. Micros are divided by 1,000,000, so
                                // 3990000 gives 3.99.
                                @Suppress("IMPLICIT_CAST_TO_ANY") if (isIAP) {
                                    price = skuDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                                    amountFIrebase =
                                        (skuDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000f)
                                            .toDouble()
                                    priceCurrencyCode =
                                        skuDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode

                                } else {
                                    Log.e("billing", skuDetails.toString())
                                    // With more than one pricing phase, the second phase is
                                    // treated as the regular price and shown as originalPrice.
                                    // Example: phases [Free, $29.99] give originalPrice $29.99,
                                    // with amount and currency taken from that phase.
                                    if (skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.size > 1) {
                                        originalPrice =
                                            skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                1
                                            ).formattedPrice
                                        amountFIrebase =
                                            (skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                1
                                            ).priceAmountMicros.toInt() / 1000000f)
                                                .toDouble()
                                        priceCurrencyCode =
                                            skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                1
                                            ).priceCurrencyCode


                                        is_trial = it.FreeTrialTag != null
                                    }
                                    // When the first phase is formatted exactly as "Free", the
                                    // price shown is the second phase; otherwise it is the first.
                                    // The match is an exact string comparison. Example: phases
                                    // [Free, $29.99] show $29.99; a single phase [$3.99] shows
                                    // $3.99.
                                    price =
                                        if (skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                0
                                            ).formattedPrice == "Free"
                                        )
                                            skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                1
                                            ).formattedPrice
                                        else
                                            skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                0
                                            ).formattedPrice



                                    // Amount and currency follow the same rule as the price shown,
                                    // so an introductory free phase is reported with the price of
                                    // the paid phase that follows it.
                                    if (skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                            0
                                        ).formattedPrice == "Free"
                                    ) {
                                        amountFIrebase =
                                            (skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                1
                                            ).priceAmountMicros / 1000000f)
                                                .toDouble()
                                        priceCurrencyCode =
                                            skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                1
                                            ).priceCurrencyCode
                                    } else {
                                        amountFIrebase =
                                            (skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                0
                                            ).priceAmountMicros / 1000000f)
                                                .toDouble()
                                        priceCurrencyCode =
                                            skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                                0
                                            ).priceCurrencyCode
                                    }


                                    // Overwrites the FreeTrialTag-based value set earlier, so for
                                    // subscriptions only a first phase of "Free" marks the card as
                                    // a trial.
                                    is_trial =
                                        skuDetails.subscriptionOfferDetails!!.get(0).pricingPhases.pricingPhaseList.get(
                                            0
                                        ).formattedPrice == "Free"
                                }


                                // The config entry supplies the ID, weight, labels, CTA and
                                // months; Play supplies the price, originalPrice, currency and
                                // amount. For in-app products originalPrice stays empty and
                                // is_trial stays false.
                                finalSKUList!!.add(
                                    BillingPlansModel(
                                        it.PlanID,
                                        it.Weight,
                                        it.Highlight,
                                        price,
                                        it.PlanName,
                                        it.Tag,
                                        it.OfferTitle,
                                        it.OfferValidity,
                                        originalPrice,
                                        it.OfferDiscount,
                                        it.OfferImage,
                                        it.HighlightTag,
                                        true,
                                        it.FreeTrialTag,
                                        is_trial,
                                        it.IsDefaultSelected,
                                        it.CTA,
                                        isIAP,
                                        priceCurrencyCode,
                                        amountFIrebase,
                                        it.Months
                                    )
                                )
                            }
                        }

                        // Marks this product type as done. loadBillingLst draws the cards only
                        // after both flags are true, so whichever query finishes second draws
                        // them.
                        if (isIAP) {
                            inapLoaded = true
                            loadBillingLst()
                        } else {
                            subsLoaded = true
                            loadBillingLst()
                        }
                    }


                } else {
                    // Product query failed. A retry snackbar appears and the processing dialog
                    // closes. The loaded flag for this type stays unset, so the cards are not
                    // drawn.
                    findViewById<RelativeLayout>(R.id.rlTop).snack(getString(R.string.try_again), false)
                    if (dialog != null) {
                        dialog?.dismissAllowingStateLoss()
                    }
                }
            } catch (e: java.lang.NullPointerException) {
                Log.e("error", e.localizedMessage)
            }
        }
    }

    /**
     * Called by the BillingClient after a billing flow. It closes any processing dialog; then an
     * OK result sends the purchases to paymentSuccess, and each error code shows its own snackbar.
     * isSubsClicked, which onBackPressed returns to the caller, is set for cancel, item
     * unavailable, developer error, already owned and unlisted codes.
     */
    override fun onPurchasesUpdated(
        billingResponse: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (dialog != null) {
            dialog?.dismissAllowingStateLoss()
        }
        when (billingResponse.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null purchase list does nothing.
                purchases?.apply { paymentSuccess(this) }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                isSubsClicked = true

                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.google_play_cancel),
                    false
                )

                // A user cancel is logged with the same event as a payment failure.
                mContext.firebaseAnalytics("subscription_payment_failure")
            }

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.google_play_service_unavailable),
                    false
                )
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.google_play_billing_unavailable),
                    false
                )
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                isSubsClicked = true
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.error_support)
                )
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                isSubsClicked = true
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.error_support)
                )
            }

            // Timeout, disconnect and generic errors share one retry message.
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.ERROR -> {
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.try_again),
                    false
                )
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                isSubsClicked = true

                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.error_support)
                )
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.google_play_not_supported),
                    false
                )
            }

            else -> {
                mContext.firebaseAnalytics("subscription_payment_failure")

                isSubsClicked = true

                findViewById<RelativeLayout>(R.id.rlTop).snack(getString(R.string.error_support))
            }
        }
    }

    /**
     * For each purchase: logs pending or success analytics, acknowledges it if needed, reports its
     * token to the googlePlaySubscribed callable, marks the user subscribed locally and restarts
     * the app at IntroLogo. A purchase that is not in the PURCHASED state gets analytics only.
     */
    private fun paymentSuccess(purchases: MutableList<Purchase>) {
        for (purchase in purchases) {
            // A token of exactly 165 characters shows a support snackbar and returns, which skips
            // this purchase and every one after it.
            if (purchase.purchaseToken.length == 165) {
                findViewById<RelativeLayout>(R.id.rlTop).snack(
                    getString(R.string.error_support)
                )
                return
            } else {

                // Pending purchases only log an event. The continue further down skips all
                // granting for them until Play reports them again as PURCHASED.
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {

                    this.firebaseAnalytics("subscription_payment_pending")
                } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Analytics failures are swallowed so they cannot stop the purchase from being
                    // granted.
                    try {
                        val bundle = Bundle()
                        bundle.putString("currency", priceCurrencyCode)
                        bundle.putDouble(
                            "value",
                            amountFIrebase
                        )

                        mContext.firebaseAnalytics("add_payment_info", bundle)
                    } catch (e: java.lang.Exception) {

                    }
                    mContext.firebaseAnalytics("subscription_payment_success")
                }

                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Play Billing refunds purchases that stay unacknowledged. The listener
                    // ignores the result, so a failed acknowledgement is not retried here.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        val listener =
                            AcknowledgePurchaseResponseListener { billingResult2: BillingResult? -> }
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
                    }
                }

                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                val data: MutableMap<String, Any?> =
                    mutableMapOf(
                        "email" to getEmail(mContext),
                        "token" to purchase.purchaseToken,
                        "timestamp" to "${System.currentTimeMillis()}",
                        "plan" to "${sharedPref.getSubscriptionPlan()}"
                    )
                // No listener is attached. The local activation below goes ahead whatever the
                // server answers, and a failed call is neither reported nor retried.
                FirebaseFunctions.getInstance().getHttpsCallable("googlePlaySubscribed")
                    .call(
                        data
                    )
                // Local state is set before navigation: the user is subscribed via googleplay, the
                // first nudge is marked as seen, the reward is marked as taken and the basic-user
                // level is set to 2.
                mContext.subscribe("googleplay", "active")
                DBUtil.setFirstTimeBillingScreenNudge(true)
                DBUtil.setIsEverRewardAdsRewardTaken(true)
                DBUtil.setIsBasicUser(2)
                val intent = Intent(this, IntroLogo::class.java)
                // CLEAR_TASK together with NEW_TASK drops the whole task so that IntroLogo starts
                // fresh; finish then ends this instance.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }


    /**
     * Cards for the current load. setupSkuOnUi and the local loaders replace it with a new empty
     * list, and the billing callbacks append to it.
     */
    private var finalSKUList: MutableList<BillingPlansModel>? = null

    /**
     * Draws only when both product types have loaded. runOnUiThread keeps the view changes on the
     * main thread, whichever thread the billing callback used. Plans are sorted by ascending
     * Weight, so the lowest-weight card's CTA labels the proceed button.
     */
    private fun loadBillingLst() {
        if (inapLoaded && subsLoaded) {
            runOnUiThread {
                onBoardingProgressBar.visibility = View.GONE

                try {
                    // Set before the adapter is built, so any later product response adds nothing,
                    // even if building the view throws.
                    isULoaded = true
                    findViewById<RecyclerView>(R.id.rvBilling).apply {
                        layoutManager =
                            androidx.recyclerview.widget.LinearLayoutManager(
                                mContext,
                                androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL,
                                false
                            )
                        // A tap also sets isIAP, so the next connection queries the right product
                        // type, and it relabels the proceed button with that plan's CTA.
                        adapter = BillingsPlanAdapter(
                            finalSKUList!!.sortedBy { it.Weight },
                            BillingsPlanAdapter.OnClickListener { billingPlan ->
                                // Remember the chosen plan so the proceed button buys it
                                isOnceBillingPlanClicked = true
                                sharedPref.setSubscriptionPlan(billingPlan.productId.toString())
                                isIAP = billingPlan.IsIAP
                                btnProceed.text = billingPlan.CTA
                            },
                            mContext
                        )
                    }

                    // An empty list makes [0] throw. The empty catch then leaves the proceed
                    // button hidden.
                    btnProceed.text =
                        finalSKUList!!.sortedBy { it.Weight }[0].CTA
                    btnProceed.show()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * True once the product cards have been drawn. Nothing in this class resets it.
     */
    private var isULoaded = false
    /**
     * Set by each query, or at once when a type has no products. Both must be true before
     * loadBillingLst draws anything.
     */
    private var inapLoaded = false
    private var subsLoaded = false


    /**
     * Built in loadAfterRemoteConfig. Every billing call before that would fail the lateinit
     * check, which is why the proceed button is bound only after it.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Returned to the caller on back press as the isSubsClicked extra. onPurchasesUpdated sets it
     * for most purchase errors.
     */
    private var isSubsClicked = false

    /**
     * True until the first successful connection. After that, each connection launches a purchase
     * instead of loading display details.
     */
    private var isFirstTime = true

    /**
     * Set to true when the server or activate() reports an active state.
     */
    private var isCancelable = false

    /**
     * Binds views, wires the proceed button, decides whether the watch-ads row and the close
     * button are visible, and adds a scroll listener that logs the review-seen event once.
     */
    private fun findViewsandSet() {
        txtOfferValidity = (findViewById<TextView>(R.id.txtOfferValidity))
        llTopCard = findViewById(R.id.llTopCard)
        cl_content = findViewById(R.id.cl_content)
        btnProceed = findViewById(R.id.btnProceed)
        // Unregistered or logged-out users go to SignUpActivity with the redirect flag set.
        // Registered users get a billing connection for either the plan they tapped or the plan
        // flagged IsDefaultSelected.
        btnProceed.setOnClickListener {
            if (!isUserRegistered(this) || !DBUtil.getisUserLogged()) {
                sharedPref.setRedirectToBillingRequired(true)
                startActivity(
                    Intent(this, SignUpActivity::class.java).putExtra(
                        "DIALOG_NEEDED",
                        true
                    )
                )

            } else {
                if (isOnceBillingPlanClicked) {
                    googlePlayBilling()
                } else {
                    try {
                        // With no plan flagged as default, selectedPlan is null: the saved plan
                        // becomes the text "null" through toString, and isIAP becomes false.
                        val selectedPlan = finalSKUList?.find { it.IsDefaultSelected == true }
                        Bundle().apply {
                            putString(
                                "type",
                                selectedPlan?.productId
                            )
                            sharedPref.setSubscriptionPlan(selectedPlan?.productId.toString())
                            isIAP = selectedPlan?.IsIAP ?: false
                        }
                    } catch (ex: Exception) {
                    }
                    googlePlayBilling()
                }
            }
        }

        llWatchAds = findViewById(R.id.llWatchAds)
        progressbar = findViewById(R.id.progressbar)
        imgPayWallClose = findViewById(R.id.imgPayWallClose)
        onBoardingProgressBar = findViewById(R.id.onBoardingProgressBar)
        txtDescription = findViewById(R.id.txtDescription)

        // The watch-ads row is hidden for settings, paid-country and reward callers. In the
        // remaining case the user is never in a paid country, so the row is shown unless the
        // caller is mainactivity, and the close button is shown.
        if (isFromSettings || isPaidCountryUsers(this) || isFrom == "rewardActivity") {
            findViewById<RelativeLayout>(R.id.rlWatchAds).hide()
        } else {
            if (!isPaidCountryUsers(this)) {
                if (isFromSettings || isFrom == "mainactivity" || isFrom == "rewardActivity") {
                    findViewById<RelativeLayout>(R.id.rlWatchAds).hide()
                } else {
                    findViewById<RelativeLayout>(R.id.rlWatchAds).show()
                }
                imgPayWallClose.show()
            } else {
                imgPayWallClose.show()
            }


        }

        // When the first nudge has already been seen, the same rule is applied again. Paid-country
        // users get the row set straight to GONE.
        val firstTimeBillingScreenNudge: Boolean = DBUtil.getFirstTimeBillingScreenNudge()

        if (firstTimeBillingScreenNudge) {
            if (!isPaidCountryUsers(this)) {
                if (isFromSettings || isFrom == "mainactivity" || isFrom == "rewardActivity") {
                    findViewById<RelativeLayout>(R.id.rlWatchAds).hide()
                } else {
                    findViewById<RelativeLayout>(R.id.rlWatchAds).show()
                }
            } else {
                findViewById<RelativeLayout>(R.id.rlWatchAds).visibility =
                    View.GONE
            }
        }

        // getLocalVisibleRect returns true once any part of the reviews list is on screen inside
        // the scroll view. The flag then limits the analytics event to one.
        findViewById<NestedScrollView>(R.id.scrollmil).viewTreeObserver
            .addOnScrollChangedListener {
                if (findViewById<RecyclerView>(R.id.rvUserReviews).getLocalVisibleRect(
                        Rect()
                    ) && !hasUserReviewsSeen
                ) {
                    this.firebaseAnalytics("subscriptionpage_user_reviews_viewed")
                    hasUserReviewsSeen = true
                }
            }

    }

    /**
     * Marks the "codes" plan as active_check locally and lets the screen be closed.
     */
    private fun activate() {
        isCancelable = true
        sharedPref.setSubscriptionPlan("codes")
        mContext.subscribe("codes", "active_check")
    }

    /**
     * Builds a 7-second timer that ticks every second without doing anything. When it finishes, it
     * shows the local plans for the user's country group. Calling this again replaces the field
     * with a new timer object.
     */
    private fun setupSlowConnectionTimer() {
        slowInternetTimer = object : CountDownTimer(7000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                Log.e("sdsds", "onFinish")
                if (!isPaidCountryUsers(this@AfterIntroNudgeActivity))
                    loadBillingPlansFromLocal()
                else
                    loadBillingPlansFromLocalCountrywise()
            }
        }
    }


    /**
     * Returns isSubsClicked to the caller as a RESULT_OK extra and stops the timer. For splash or
     * slider callers, back goes through the close button's handler instead of the default back
     * action.
     */
    public override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("isSubsClicked", isSubsClicked)
        setResult(Activity.RESULT_OK, returnIntent)
        try {
            if (::slowInternetTimer.isInitialized) {
                slowInternetTimer.cancel()
            }
        } catch (ignored: Exception) {
        }
        if (isFrom == "splash" || isFrom == "slider") {
            imgPayWallClose.performClick()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Offline fallback. Parses the cached priority list, or a built-in JSON with three plans, and
     * builds cards with an empty product ID, the JSON Price string as shown, and blank offer
     * fields.
     */
    private fun loadBillingPlansFromLocal() {
        finalSKUList = arrayListOf()

        // An empty cached value selects the built-in JSON. There the Weight 0 plan sorts first, so
        // its card is drawn first.
        val data = if (DBUtil.getBillingPlanPriorityList() == "") {
            "[\n      {\n      \"PlanID\": \"half_yearly_premium_flow\",\n      \"OfferDiscount\": \"\",\n      \"OfferTitle\": \"Save 15%\",\n      \"OfferValidity\": \"3-days free trial. Then full price. Recurring billing. Cancel anytime.\",\n      \"PlanName\": \"Yearly\",\n      \"Weight\": 0,\n      \"Highlight\": true,\n      \"Tag\": \"yr\",\n      \"Price\": \"$29.99\",\n      \"OfferImage\": \"\",\n      \"HighlightTag\": \"\",\n      \"IAP\": false,\n      \"IsDefaultSelected\": true,\n      \"CTA\": \"Start free trial\",\n      \"Months\": 12\n      },\n      {\n      \"PlanID\": \"annual_v4_baseline\",\n      \"OfferDiscount\": \"\",\n      \"OfferTitle\": \"Save 20%\",\n      \"OfferValidity\": \"First 2 months @ Discounted price. Then renew at full price. Recurring billing. Cancel anytime.\",\n      \"PlanName\": \"Monthly\",\n      \"Weight\": 1,\n      \"Highlight\": false,\n      \"Tag\": \"mo\",\n      \"Price\": \"$3.99\",\n      \"OfferImage\": \"\",\n      \"HighlightTag\": \"\",\n      \"IAP\": false,\n      \"IsDefaultSelected\": false,\n      \"CTA\": \"Buy Now\",\n      \"Months\": 1\n      },\n      {\n      \"PlanID\": \"lifetime_plan_v4\",\n      \"OfferDiscount\": \"\",\n      \"OfferTitle\": \"\",\n      \"OfferValidity\": \"\",\n      \"PlanName\": \"Lifetime\",\n      \"Weight\": 2,\n      \"Highlight\": false,\n      \"Tag\": \"One-Time\",\n      \"Price\": \"$41.99\",\n      \"OfferImage\": \"\",\n      \"HighlightTag\": \"\",\n      \"IAP\": true,\n      \"IsDefaultSelected\": false,\n      \"CTA\": \"Buy Forever\",\n      \"Months\": 24\n      }\n      ]"
        } else DBUtil.getBillingPlanPriorityList()
        val typeToken = object : TypeToken<BillingPlanRCModel>() {}
        val billingPlanRcModelList: BillingPlanRCModel = Gson().fromJson(data, typeToken.type)

        for (billingPlanRcModelLists in billingPlanRcModelList) {
            finalSKUList?.add(
                BillingPlansModel(
                    "", billingPlanRcModelLists.Weight,
                    billingPlanRcModelLists.Highlight,
                    billingPlanRcModelLists.Price.toString(),
                    billingPlanRcModelLists.PlanName,
                    billingPlanRcModelLists.Tag, "", "", "", "", "", ""
                )
            )
        }
        // Can be reached from the timer's onFinish, so view changes go through runOnUiThread.
        runOnUiThread {
            onBoardingProgressBar.hide()

            try {
                findViewById<RecyclerView>(R.id.rvBilling).apply {
                    layoutManager =
                        androidx.recyclerview.widget.LinearLayoutManager(
                            mContext,
                            androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL,
                            false
                        )
                    adapter = BillingsPlanAdapter(
                        finalSKUList!!.sortedBy { it.Weight },
                        // Offline plans cannot be bought, so a tap retries loading them
                        BillingsPlanAdapter.OnClickListener { retryConnectivityProcess() },
                        mContext
                    )
                }
                btnProceed.text =
                    finalSKUList!!.sortedBy { it.Weight }[0].CTA

                btnProceed.show()
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Same as loadBillingPlansFromLocal, but it reads the paid-country list. Its built-in JSON has
     * two plans, and the annual one, with Weight 0, sorts first.
     */
    private fun loadBillingPlansFromLocalCountrywise() {
        finalSKUList = arrayListOf()

        val data = if (DBUtil.getNewSubscriptionOffersListPaidCountryList() == "") {
            "[\n" +
                    "  {\n" +
                    "    \"PlanID\": \"monthly_v4_var_a\",\n" +
                    "    \"OfferDiscount\": \"\",\n" +
                    "    \"OfferTitle\": \"\",\n" +
                    "    \"OfferValidity\": \"\",\n" +
                    "    \"PlanName\": \"Monthly Plan\",\n" +
                    "    \"Weight\": 1,\n" +
                    "    \"Highlight\": true,\n" +
                    "    \"Tag\": \"Month\",\n" +
                    "    \"Price\": \"₹149.00\",\n" +
                    "    \"OfferImage\": \"\",\n" +
                    "    \"HighlightTag\": \"\",\n" +
                    "    \"FreeTrialTag\": \"Start Your 10 Day Free Trial\"\n" +
                    "  },\n" +
                    "  {\n" +
                    "    \"PlanID\": \"annual_v4_var_a\",\n" +
                    "    \"OfferDiscount\": \"\",\n" +
                    "    \"OfferTitle\": \"\",\n" +
                    "    \"OfferValidity\": \"\",\n" +
                    "    \"PlanName\": \"Annual Plan\",\n" +
                    "    \"Weight\": 0,\n" +
                    "    \"Highlight\": false,\n" +
                    "    \"Tag\": \"Year\",\n" +
                    "    \"Price\": \"₹1,490.00\",\n" +
                    "    \"OfferImage\": \"\",\n" +
                    "    \"HighlightTag\": \"Recommended (Upto 50% off)\",\n" +
                    "    \"FreeTrialTag\": \"Start Your 3 Day Free Trial\"\n" +
                    "  }\n" +
                    "]"
        } else DBUtil.getNewSubscriptionOffersListPaidCountryList()

        val typeToken = object : TypeToken<BillingPlanRCModel>() {}
        val billingPlanRcModelList: BillingPlanRCModel = Gson().fromJson(data, typeToken.type)

        for (billingPlanRcModelLists in billingPlanRcModelList) {
            finalSKUList?.add(
                BillingPlansModel(
                    "", billingPlanRcModelLists.Weight,
                    billingPlanRcModelLists.Highlight,
                    billingPlanRcModelLists.Price.toString(),
                    billingPlanRcModelLists.PlanName,
                    billingPlanRcModelLists.Tag, "", "", "", ""
                )
            )
        }

        runOnUiThread {
            onBoardingProgressBar.hide()

            try {
                findViewById<RecyclerView>(R.id.rvBilling).apply {
                    layoutManager =
                        androidx.recyclerview.widget.LinearLayoutManager(
                            mContext,
                            androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL,
                            false
                        )
                    adapter = BillingsPlanAdapter(
                        finalSKUList!!.sortedBy { it.Weight },
                        // Offline plans cannot be bought, so a tap retries loading them
                        BillingsPlanAdapter.OnClickListener { retryConnectivityProcess() },
                        mContext
                    )
                }
                btnProceed.text =
                    finalSKUList!!.sortedBy { it.Weight }[0].CTA

                btnProceed.show()
            } catch (_: Exception) {
            }
        }
    }


    /**
     * Fetches Remote Config again. On success it stores the plan list for the user's group, clears
     * the cards, shows the spinner, creates a fresh timer that is not started, and reconnects
     * billing. If no connection has succeeded yet, isFirstTime is still true and this reconnect
     * loads plan details. On failure nothing changes.
     */
    fun retryConnectivityProcess() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) {
            if (it.isSuccessful) {

                if (!isPaidCountryUsers(this)) {
                    DBUtil.setBillingPlanPriorityList(remoteConfig.getString("NewSubscriptionOffersListV1"))
                } else {
                    DBUtil.setNewSubscriptionOffersListPaidCountryList(
                        remoteConfig.getString("NewSubscriptionOffersListPaidCountry")
                    )
                }

                findViewById<RecyclerView>(R.id.rvBilling).adapter = null
                onBoardingProgressBar.show()
                setupSlowConnectionTimer()
                googlePlayBilling()
            }
        }
    }


    /**
     * Releases the ad backfill helper and closes mDialog through dismissDialog, whose return value
     * replaces the field.
     */
    override fun onDestroy() {
        AdMobBackFillHelper.onDestroy()
        mDialog = dismissDialog(mDialog)
        super.onDestroy()
    }

    private var mDialog: AlertDialog? = null
    /**
     * Fills a horizontal list with fixed reviews. Each entry has a name, an initial letter, the
     * review text and a colour resource for the avatar.
     */
    private fun loadReviewsGovrecyclerView() {
        findViewById<RecyclerView>(R.id.rvUserReviews).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                this@AfterIntroNudgeActivity,
                androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false
            )


            val data: ArrayList<UserReviewsViewModel> = ArrayList()


            data.add(
                UserReviewsViewModel(
                    "Marlow",
                    "M",
                    "This is a god sent app. This app not only located the criminals but provided me the proof I needed for authorities. I'm so happy I can prove I'm not crazy!",
                    R.color.red
                )
            )
            data.add(
                UserReviewsViewModel(
                    "Tobias",
                    "T",
                    "Amazing, having much peace of mind with the update. Thanks for the smooth clean and user friendly interface. App dev doing a pretty amazing job.",
                    R.color.blue_alt
                )
            )
            data.add(
                UserReviewsViewModel(
                    "Mr. Rowley", "R",
                    "It's the best security app I have been seen for ever",
                    R.color.colorPrimaryDark
                )
            )
            data.add(
                UserReviewsViewModel(
                    "KESTON", "K",
                    "Every android user must have this app",
                    R.color.accent_green
                )
            )

            adapter = UserReviewsAdapter(data)


        }

    }

    /**
     * Maps each FAQ title to an answer array by position. The title array must have no more
     * entries than faqAnswers, which holds five, or faqAnswers[pos] throws. Duplicate titles
     * overwrite each other in the HashMap.
     */
    private fun getData(): HashMap<String, Array<String>> {
        val expandableListDetail: HashMap<String, Array<String>> = HashMap()
        val faqAnswers: ArrayList<Array<String>> = ArrayList()
        faqAnswers.add(resources.getStringArray(R.array.subsfaqonea))
        faqAnswers.add(resources.getStringArray(R.array.subsfaqonea))
        faqAnswers.add(resources.getStringArray(R.array.subsfaqtwoa))
        faqAnswers.add(resources.getStringArray(R.array.subsfaqthreea))
        faqAnswers.add(resources.getStringArray(R.array.subsfaqfoura))

        val faqs: Array<String> =
            resources.getStringArray(R.array.faq_titles_subs_updated)
        var pos = 0
        for (faq in faqs) {
            expandableListDetail[faq] = faqAnswers[pos]
            pos++
        }
        return expandableListDetail
    }

    /**
     * Measures every group header, plus the children of each group that will be expanded after
     * this tap, and sets the total plus dividers as the list's fixed height. Example: 5 headers of
     * 50 px, a collapsed tapped group with 3 children of 40 px, and 1 px dividers give 250 + 120 +
     * 4 = 374.
     */
    private fun setListViewHeight(listView: ExpandableListView, group: Int) {
        val listAdapter = listView.expandableListAdapter
        var totalHeight = 0
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(
            listView.width,
            View.MeasureSpec.EXACTLY
        )
        for (i in 0 until listAdapter.groupCount) {
            val groupItem = listAdapter.getGroupView(i, false, null, listView)
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += groupItem.measuredHeight
            // The tapped group's state is read before the toggle, so a collapsed tapped group
            // counts as expanded and an expanded one counts as collapsed. Every other group uses
            // its current state.
            if ((listView.isGroupExpanded(i) && i != group)
                || (!listView.isGroupExpanded(i) && i == group)
            ) {
                for (j in 0 until listAdapter.getChildrenCount(i)) {
                    val listItem = listAdapter.getChildView(i, j, false, null, listView)
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                    totalHeight += listItem.measuredHeight
                }
            }
        }
        val params = listView.layoutParams
        var height =
            (totalHeight
                    + listView.dividerHeight * (listAdapter.groupCount - 1))
        // A total under 10 px falls back to a height of 300.
        if (height < 10) height = 300
        params.height = height
        listView.layoutParams = params
        listView.requestLayout()
    }

    /**
     * Fetches and activates Remote Config, copies many keys into DBUtil and SharedPrefUtils, then
     * calls loadAfterRemoteConfig. If the fetch fails, loadAfterRemoteConfig runs with the values
     * already stored.
     */
    fun loadRemoteconfigValues() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) {
            if (it.isSuccessful) {
                DBUtil.setwebsite_url(remoteConfig.getString("website_url"))
                DBUtil.setAppReviewInAppDuration(remoteConfig.getString("AppReviewInAppDuration"))

                DBUtil.setWhatsAppSupportNumber(remoteConfig.getString("WhatsAppSupportNumber"))
                DBUtil.setBillingPlanPriorityList(remoteConfig.getString("NewSubscriptionOffersListV1"))

                sharedPref.setIsNativeAdsHome(remoteConfig.getBoolean("ShowNativeAdsHome"))
                sharedPref.setShowNativeAdsSettings(remoteConfig.getBoolean("ShowNativeAdsSettings"))

                DBUtil.setBannerAdUnitHome(remoteConfig.getString("BannerAdUnitHome"))
                DBUtil.setBannerAdUnitSettings(remoteConfig.getString("BannerAdUnitSettings"))

                DBUtil.setBillingPlanPriorityList2(remoteConfig.getString("NewSubscriptionOffersListV1"))
                // A sale-end time that cannot be parsed is stored as 0.
                DBUtil.setSaleEndsBannerTime(remoteConfig.getString("sale_ends_banner_time").toLongOrNull() ?: 0L)
                DBUtil.setUpsellNudgeViewAllShow(remoteConfig.getBoolean("upsell_nudge_view_all_plans_show"))
                sharedPref.setAdRewardDays(remoteConfig.getString("RewardConfigurationValueV1").toInt())
                DBUtil.setActiveProtectionVideoLink(remoteConfig.getString("ActiveProtectionVideoLink"))
                DBUtil.setPaidVersionCountryList(remoteConfig.getString("PaidVersionCountryList"))

                DBUtil.setNewSubscriptionOffersListPaidCountryList(remoteConfig.getString("NewSubscriptionOffersListPaidCountry"))
                DBUtil.setGetStartedContinuousFlow(remoteConfig.getBoolean("GetStartedContinuousFlow"))
                DBUtil.setOneTimeOfferDetails(remoteConfig.getString("OneTimeOfferDetails"))

                DBUtil.setAdmobUnits(remoteConfig.getString("admob_units"))
                AdUnitProvider.initialize(remoteConfig.getString("admob_units"))

                DBUtil.setshowInterstitialPaywallAd(remoteConfig.getBoolean("interstitial_enable_on_paywall_close"))

                // Runs before the ad-unit parsing below, so the paywall setup does not wait for
                // it, and an exception in that parsing cannot stop it.
                loadAfterRemoteConfig()
                try {
                    // Ad units come from the stored JSON or a built-in template. Only banner_ad is
                    // read from the result and saved as the home banner unit, which replaces the
                    // BannerAdUnitHome value set above. A parse failure is swallowed.
                    var data =
                        if (DBUtil.getAdmobUnits().isNullOrEmpty())
                            "{\n" +
                                    "  \"rewarded_ad\": \"\",\n" +
                                    "  \"interstitial_ad\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_ad\": \"\",\n" +
                                    "  \"app_open_ad\": \"\",\n" +
                                    "  \"rewarded_interstitial\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_app_list\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_app_lock_menu\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_lock_screen\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_subscription\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_panic_button\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_panic_button_setting\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_return_message\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_emergency_contacts\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_faq_large\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_faq_small\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_emergency_off\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_emergency_on\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_onboarding\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_home_small\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_home_large\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_permission\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_calculator\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_car_collision\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_fake_airplane\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_fake_shutdown\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_intruder_selfie\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_low_battery\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_settings\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_sim_selection\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_track_phone\": \"YOUR_AD_UNIT_ID\",\n" +
                                    "  \"native_reminder\": \"YOUR_AD_UNIT_ID\"\n" +
                                    "}"
                        else
                            DBUtil.getAdmobUnits()
                    val typeToken = object : TypeToken<AdUnitsModel>() {}
                    val adUnitsModel: AdUnitsModel = Gson().fromJson(data, typeToken.type)
                    DBUtil.setBannerAdUnitHome(adUnitsModel.banner_ad)

                } catch (e: Exception) {
                }


            } else loadAfterRemoteConfig()
        }
    }
}
