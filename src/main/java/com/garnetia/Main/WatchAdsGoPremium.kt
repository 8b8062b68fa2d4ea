/*
 * Runs a screen that offers two ways to get access: watch a rewarded ad for free days, or buy a
 * plan through Google Play Billing. onCreate wires the buttons, starts a billing connection and
 * starts a 4-second fallback timer. The first successful connection queries product details for
 * the configured plans, with in-app and subscription products queried separately. When both sides
 * report loaded, the plans appear in a horizontal list; if the timer fires first, plans parsed
 * from stored JSON are shown instead. Later connections query only the chosen plan and launch the
 * purchase, whose result arrives in onPurchasesUpdated. A finished ad ends in giveUserReward,
 * which extends the stored subscription period.
 */
package com.garnetia.Main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garnetia.Adapters.BillingsPlanAdapter
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.hide
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.isPaidCountryUsers
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.Utils.subscribe
import com.garnetia.Utils.toast
import com.garnetia.db.DBUtil
import com.garnetia.models.BillingPlanRCModel
import com.garnetia.models.BillingPlansModel

class WatchAdsGoPremium : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Stays true until the first successful billing connection. While true, googlePlayBilling
     * loads the plan list; once false, it launches a purchase for the stored plan.
     */
    private var isFirstTime = true
    private lateinit var billingClient: BillingClient
    /**
     * Replaced with a new list by both loadBillingPlansFromLocal and setupSkuOnUi. The Proceed
     * button reads the entry flagged IsDefaultSelected from it.
     */
    private var finalSKUList: MutableList<BillingPlansModel>? = null
    private lateinit var mAuth: FirebaseAuth
    lateinit var sharedPref: SharedPrefUtils
    private lateinit var timer: CountDownTimer
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()
    /**
     * This flag is only read and cleared in onResume. When it is true, resuming the screen starts
     * another billing connection.
     */
    private var isVideoPlaying = false
    var isSubsClicked = false
    /**
     * When true, Proceed skips choosing the default plan and goes straight to billing with the
     * plan id already stored in preferences.
     */
    var isOnceBillingPlanClicked = false
    /**
     * Chooses INAPP or SUBS as the product type for the purchase query. It also decides whether an
     * offer token is passed when the billing flow is launched.
     */
    var isIAP = false
    lateinit var btnProceed: Button
    private var dialog: ProcessingDialog? = null
    private var adFailedToLoad = ""
    private var isHomeScreen = false
    lateinit var txtOfferValidity: TextView
    private lateinit var slowInternetTimer: CountDownTimer
    private var mDialog: AlertDialog? = null
    private lateinit var progressBar1: ProgressBar
    /**
     * Set back to true in onResume. The purchase branch of googlePlayBilling only runs while this
     * is true.
     */
    private var isPresent = true
    /**
     * Overwritten for every product handled in loadBillingProductByType, so it holds the amount of
     * the last product processed. It is sent, with priceCurrencyCode, in the add_payment_info
     * event.
     */
    private var amountFIrebase: Double = 0.0
    private var priceCurrencyCode: String = ""
    private var billingRedirectConsentDialog: AlertDialog? = null
    private var isFromSettings = false
    private var loaded = false
    private var rewardObtained = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_ads_go_premium)

        sharedPref = SharedPrefUtils(this)

        // Pending purchases are allowed by this builder call. paymentSuccess only logs them and
        // grants nothing until a purchase reaches the PURCHASED state.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        sharedPref.setRedirectToUpsellRequired(false)

        val saleTime = DBUtil.getSaleEndsBannerTime()

        // The banner appears only if the stored time is non-zero and still in the future.
        setSalesTimer(saleTime)

        // Opens RevenueCatBillingActivity and finishes this screen, so Back does not return here.
        findViewById<TextView>(R.id.txtViewPlans).setOnClickListener {
            val intent = Intent(this, RevenueCatBillingActivity::class.java)
            intent.putExtra("isFrom", "watchadsgopremium")
            intent.putExtra("fromSettings", true)
            startActivity(intent)
            finish()
        }
        btnProceed = findViewById(R.id.btnProceed)
        txtOfferValidity = findViewById(R.id.txtOfferValidity)
        mAuth = FirebaseAuth.getInstance()
        //get intent extras
        val daysLeft = intent.getStringExtra("daysLeft")
        isHomeScreen = intent.getBooleanExtra("isHomeScreen", false)
        findViewById<TextView>(R.id.tvDaysLeft).text = daysLeft

        progressBar1 = findViewById(R.id.progress_bar)


        //WATCH ADS FORFREE OR UPSELL BUTTON
        val watchAdsForFree = findViewById<ConstraintLayout>(R.id.watchAdsFreeOrPremiumButton)
        // The ad is requested only when a connection is present. The ad-watched flag is set before
        // the ad loads, and the dismiss handler receives this activity.
        watchAdsForFree.setOnClickListener {
            if (isConnected(this)) {

                firebaseAnalytics("upsellpremium_click_free_access")
                sharedPref.setAdWatched(true)

                AdMobBackFillHelper.setAdMobBackFillInitData(
                    this,
                    "REWARDED_AD", onAdDismissed = RewardAdDismissHandler(this)
                )

            } else Toast.makeText(
                applicationContext,
                getString(R.string.check_internet),
                Toast.LENGTH_LONG
            ).show()
        }
        // Only unsubscribed, registered users ask the server for their subscription status.
        // "active" is stored directly. "active_check" is stored only when the server's period is
        // later than its tms, and the stored period can only grow.
        if (!isSubscribed(this) && isUserRegistered(this)) {
            val map = hashMapOf(
                "email" to getEmail(this)
            )
            FirebaseFunctions.getInstance().getHttpsCallable("getSubscriptionStatus")
                .call(map).addOnSuccessListener {
                    val res = it.data as HashMap<*, *>
                    // A missing key turns into the string "null" through toString, so neither
                    // branch matches and nothing is stored.
                    val subscription = res["subscription"].toString()
                    if (subscription == "active") {
                        sharedPref.setSubscription("active")
                    } else if (subscription == "active_check") {
                        // Example: stored period 8000, server period 5000, tms 3000. The status
                        // becomes active_check but the period stays 8000, because coerceAtLeast
                        // keeps the larger value. Both values must be numeric strings, or toLong
                        // throws inside the listener.
                        val period = res["period"].toString().toLong()
                        if (period > res["tms"].toString().toLong()) {
                            sharedPref.setSubscription("active_check")
                            sharedPref.setSubscriptionPeriod(sharedPref.getSubscriptionPeriod().coerceAtLeast(period))
                        }
                    }
                }
        }
        sharedPref = SharedPrefUtils(this)
        // The reward days come from remote config, and an empty value falls back to 1. Example:
        // "3" gives 3 days. A non-numeric value makes toInt throw here.
        if (remoteConfig.getString("RewardConfigurationValueV1") != "") {
            sharedPref.setAdRewardDays(
                remoteConfig.getString(
                    "RewardConfigurationValueV1"
                ).toInt()
            )
        } else sharedPref.setAdRewardDays(1)
        if (DBUtil.getUpsellNudgeViewAllShow() == true) {
            findViewById<TextView>(R.id.txtViewPlans).show()
        }
        findViewById<TextView>(R.id.txtDescription).text =
            getString(R.string.Add_2_day_free_access_by_watching_an_ad, sharedPref.getAdRewardDays().toString())


        // The timer must exist before billing starts. onBillingServiceDisconnected and
        // loadBillingProductByType cancel it, and an unset lateinit would throw there.
        setupSlowConnectionTimer()
        // Online, the 4-second fallback timer and the billing connection start together. Offline,
        // the stored plans are shown at once.
        if (isConnected(this)) {
            slowInternetTimer.start()
            googlePlayBilling()
        } else {
            findViewById<TextView>(R.id.txtDescription).snack(
                getString(R.string.check_internet)
            )
            loadBillingPlansFromLocal()
        }

        // Registered users go to billing; anyone else is sent to SignUpActivity with a dialog
        // flag.
        btnProceed.setOnClickListener {
            if (isUserRegistered(this)) {
                if (isOnceBillingPlanClicked) googlePlayBilling() // Google Play Billing
                else {
                    try {
                        // The default plan's productId becomes the plan that googlePlayBilling
                        // will query. If no entry is flagged default, the stored plan becomes the
                        // text "null".
                        val selectedSKU = finalSKUList?.find { it.IsDefaultSelected == true }
                        val bundle = Bundle()
                        bundle.putString("type", selectedSKU?.productId)
                        sharedPref.setSubscriptionPlan(selectedSKU?.productId.toString())
                        // isSubsClicked is later returned to the caller in the result of
                        // giveUserReward.
                        isSubsClicked = true
                        isIAP = selectedSKU?.IsIAP == true
                    } catch (e: Exception) {
                    }
                    // If the first successful connection has not happened yet, this call loads the
                    // plan list instead of opening the purchase sheet.
                    googlePlayBilling()
                }
            } else {
                sharedPref.setRedirectToBillingRequired(false)
                startActivity(
                    Intent(
                        this,
                        SignUpActivity::class.java
                    ).putExtra("DIALOG_NEEDED", true)
                )
            }
        }

        // Subscribed users who are not premium see an interstitial ad before the screen closes;
        // all others close at once.
        findViewById<ImageView>(R.id.closeFreeOrPremium).setOnClickListener {
            firebaseAnalytics("upsellpremium_click_close")
            showInterstitialAd()
        }

        try {
            supportActionBar?.hide()
        } catch (e: Exception) {
        }
    }

    /**
     * Marks the plan as "codes" and subscribes it with the "active_check" status. giveUserReward
     * calls this when the current status is "blocked".
     */
    private fun activate() {
        sharedPref.setSubscriptionPlan("codes")
        subscribe("codes", "active_check")
    }

    private fun showInterstitialAd() {
        if (isSubscribed(this) && !isPremium(this)) {
            val context = this
            // finish runs inside the ad helper's callback, so the screen stays open until that
            // callback is invoked.
            AdMobBackFillHelper.setAdMobBackFillInitData(context, "INTERSTITIAL_AD") {
                (context as Activity).finish()
            }
        } else finish()
    }

    /**
     * Called by the fallback timer and by the offline path in onCreate. It parses the stored plan
     * JSON, or the built-in two-plan default when nothing is stored. The models it builds carry
     * empty product ids, so these entries cannot be bought directly.
     */
    private fun loadBillingPlansFromLocal() {
        finalSKUList = ArrayList()
        var list =
            if (DBUtil.getBillingPlanPriorityList2() == "")
                """[
      {
      "PlanID": "monthly_v4_var_a",
      "OfferDiscount": "",
      "OfferTitle": "",
      "OfferValidity": "",
      "PlanName": "Monthly Plan",
      "Weight": 1,
      "Highlight": false,
      "Tag": "Month",
      "Price": "₹149.00",
      "OfferImage": "",
      "HighlightTag": ""
      },
      {
      "PlanID": "annual_v4_var_a",
      "OfferDiscount": "",
      "OfferTitle": "",
      "OfferValidity": "",
      "PlanName": "Annual Plan",
      "Weight": 0,
      "Highlight": false,
      "Tag": "Year",
      "Price": "₹1,490.00",
      "OfferImage": "",
      "HighlightTag": "Recommended (Upto 50% off)"
      }
      ]"""
            else DBUtil.getBillingPlanPriorityList2()

        val type = object : TypeToken<BillingPlanRCModel>() {}.type
        val billingPlanRCModels = Gson().fromJson<BillingPlanRCModel>(list, type)

        // Only weight, highlight, price, name, tag, default flag and the IAP flag are copied; the
        // offer fields are left empty.
        for (i in billingPlanRCModels) {
            finalSKUList!!.add(
                BillingPlansModel(
                    "",
                    i.Weight,
                    i.Highlight,
                    i.Price.toString(),
                    i.PlanName,
                    i.Tag,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    false,
                    "",
                    false,
                    i.IsDefaultSelected, IsIAP = i.IAP
                )
            )
        }

        // The spinner is hidden and a vertical list is shown, sorted by ascending Weight. Example:
        // with the default JSON, the annual plan (Weight 0) appears above the monthly plan (Weight
        // 1).
        runOnUiThread {
            val progressBar = findViewById<ProgressBar>(R.id.onBoardingProgressBar)
            progressBar.hide()
            try {
                val rv = findViewById<RecyclerView>(R.id.rvBilling)
                rv.layoutManager = LinearLayoutManager(this)
                val sortedList = finalSKUList!!.sortedBy { it.Weight }
                val adapter = BillingsPlanAdapter(
                    sortedList,
                    // Locally loaded plans cannot be bought, so try to reload them from the network
                    BillingsPlanAdapter.OnClickListener(BillingPlanRetryHandler(this)),
                    this
                )
                findViewById<RecyclerView>(R.id.rvBilling).adapter = adapter
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Public retry entry point. Once remote config is fetched successfully, it stores the new plan
     * list, clears the current list, shows the spinner and reconnects billing. It then stores and
     * restarts the sale countdown. The retry rebuilds the fallback timer but does not start it.
     */
    fun retryConnectivityProcess() {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) {
                if (it.isSuccessful) {
                    DBUtil.setBillingPlanPriorityList2(remoteConfig.getString("NewSubscriptionOffersListV1"))
                    findViewById<RecyclerView>(R.id.rvBilling).adapter = null
                    findViewById<ProgressBar>(R.id.onBoardingProgressBar).show()
                    setupSlowConnectionTimer()
                    // What this call does depends on isFirstTime. While it is still true, plans
                    // are loaded; once false, the purchase branch runs for the stored plan.
                    googlePlayBilling()
                    //START SALES COUNTDOWN CODE
                    val time = remoteConfig.getString("sale_ends_banner_time")
                    // The value must parse as a Long, so an empty or non-numeric config value
                    // throws here.
                    DBUtil.setSaleEndsBannerTime(time.toLong())
                    setSalesTimer(
                        remoteConfig.getString("sale_ends_banner_time").toLong()
                    )

                }
            }
    }

    /**
     * A single 4000 ms countdown whose ticks do nothing; when it finishes, the stored plans are
     * loaded. This method only creates the timer, and callers decide when to start it.
     */
    private fun setupSlowConnectionTimer() {
        slowInternetTimer = object : CountDownTimer(4000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                loadBillingPlansFromLocal()
            }
        }
    }

    /**
     * Every call starts a connection, and the result leads to one of three outcomes. The first OK
     * result loads the plan list. Later OK results, while the screen is present, buy the stored
     * plan. Anything else shows a retry message and closes the processing dialog.
     */
    private fun googlePlayBilling() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (isFirstTime && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isFirstTime = false
                    setupSkuOnUi()
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && isPresent) {
                    // The plan id was stored by the Proceed button or elsewhere through
                    // SharedPrefUtils; the query uses it exactly as stored.
                    val s = sharedPref.getSubscriptionPlan().toString()
                    val arrayList =
                        ArrayList<QueryProductDetailsParams.Product>()
                    arrayList.add(
                        if (isIAP)
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(s)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        else
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(s)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                    )
                    val queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder().setProductList(arrayList).build()
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams) { it, productDetailsList ->
                        if (it.responseCode == BillingClient.BillingResponseCode.OK) try {
                            for (productDetails in productDetailsList) {
                                val productDetailsParams =
                                    if (isIAP)
                                        listOf(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                        )
                                    else listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(productDetails.subscriptionOfferDetails!![0].offerToken)
                                            .build()
                                    )

                                // The Firebase uid is sent as both account and profile id, and an
                                // empty string is sent when nobody is signed in.
                                val billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParams)
                                        .setObfuscatedAccountId(mAuth.currentUser?.uid ?: "")
                                        .setObfuscatedProfileId(mAuth.currentUser?.uid ?: "")
                                        .build()

                                // isFirstTime is already false in this branch, so this condition
                                // always passes here.
                                if (!isFirstTime) billingClient.launchBillingFlow(
                                    this@WatchAdsGoPremium,
                                    billingFlowParams
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("error", e.localizedMessage)
                        }
                        else {
                            // The product query failed, so the user sees a retry message and the
                            // processing dialog is closed.
                            findViewById<ConstraintLayout>(R.id.llMain).snack(
                                getString(R.string.try_again),
                                false
                            )
                            if (dialog != null) dialog?.dismissAllowingStateLoss()
                        }
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.llMain).snack(getString(R.string.try_again), false)
                    if (dialog != null) dialog?.dismissAllowingStateLoss()

                }
            }

            override fun onBillingServiceDisconnected() {
                // Cancelling the fallback timer means a disconnect does not lead to the stored
                // plans being shown.
                slowInternetTimer.cancel()
                Log.e("GOOGLE PLAY BILLING", "SERVICE DISCONNECTED")
            }
        })

    }

    /**
     * Marks the screen as present again, which the purchase branch of googlePlayBilling requires.
     */
    override fun onResume() {
        super.onResume()
        isPresent = true
        if (isVideoPlaying) {
            isVideoPlaying = false
            googlePlayBilling()
        }
    }

    /**
     * Picks the paid-country plan list or the regular one, then splits its entries into INAPP and
     * SUBS products. A side with no products is marked loaded at once, and each non-empty side
     * gets its own async query. If both sides are empty, no query runs and loadBillingLst is never
     * called, so only the fallback timer can fill the list.
     */
    private fun setupSkuOnUi() {
        finalSKUList = ArrayList()

        val type = object : TypeToken<BillingPlanRCModel>() {}.type
        val arrayListPhone =
            if (!isPaidCountryUsers(this)) DBUtil.getBillingPlanPriorityList2()
            else DBUtil.getNewSubscriptionOffersListPaidCountryList()

        val billingPlanModels = Gson().fromJson<BillingPlanRCModel>(arrayListPhone, type)

        val productListSubs: ArrayList<QueryProductDetailsParams.Product> = ArrayList(0)
        val productListIAP: ArrayList<QueryProductDetailsParams.Product> = ArrayList(0)

        for (model in billingPlanModels) {
            if (model.IAP) productListIAP.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(model.PlanID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            else productListSubs.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(model.PlanID)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        }
        if (productListIAP.isEmpty()) inapLoaded = true //if IAP empty
        else loadBillingProductByType(
            productListIAP, true, billingPlanModels
        ) //Load IAP Products

        if (productListSubs.isEmpty()) subsLoaded = true //if Subs empty
        else loadBillingProductByType(
            productListSubs, false, billingPlanModels
        ) //Load Subs Products
    }

    private var inapLoaded = false
    private var subsLoaded = false
    private var isULoaded = false
    /**
     * The callback runs after an async product query. An OK result cancels the fallback timer, and
     * each returned product is matched to its plan by PlanID. Products with no matching plan are
     * skipped.
     */
    fun loadBillingProductByType(
        productListSubs: ArrayList<QueryProductDetailsParams.Product>,
        isIAP: Boolean,
        billingPlanRcModelLists: BillingPlanRCModel
    ) {
        Log.e("billing", "loadBillingProductByType")
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productListSubs).build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { it, productDetailsList ->
            try {
                if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                    slowInternetTimer.cancel()
                    // Once the list has been shown, later query results are ignored and the loaded
                    // flags are not changed.
                    if (!isULoaded) {
                        for (productDetails in productDetailsList) {
                            Log.e("loading for", productDetails.name)
                            val billingPlanModels =
                                billingPlanRcModelLists.firstOrNull { s -> s.PlanID == productDetails.productId }
                            if (billingPlanModels != null) {
                                var price = ""
                                var period = ""
                                var dayTrialPriceDummy = ""
                                var offerDiscount = ""
                                var offerImage = ""
                                var offerTitle = ""
                                var freeTrialAvailable = false
                                var isDayTrialPresent = false

                                if (isIAP) {
                                    // Both branches of this condition return the same
                                    // formattedPrice of the one-time offer.
                                    price =
                                        if (productDetails.oneTimePurchaseOfferDetails!!.formattedPrice == "Free") {
                                            productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                                        } else {
                                            productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                                        }
                                    // Micros are divided by one million. Example: 149000000 micros
                                    // gives 149.0.
                                    amountFIrebase =
                                        ((productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros) / 1000000F).toDouble()

                                    priceCurrencyCode =
                                        productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode

                                } else {
                                    Log.e("billing", productDetails.toString())
                                    // Only the first subscription offer is read. When it has more
                                    // than one pricing phase, the offer text comes from config,
                                    // and the second phase's price is stored as
                                    // dayTrialPriceDummy.
                                    if (productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList.size > 1) {
                                        offerTitle = billingPlanModels.OfferTitle
                                        offerDiscount = billingPlanModels.OfferDiscount
                                        offerImage = billingPlanModels.OfferImage
                                        dayTrialPriceDummy =
                                            productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].formattedPrice
                                        period = billingPlanModels.OfferValidity
                                        freeTrialAvailable = true
                                        amountFIrebase =
                                            ((productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].priceAmountMicros) / 1000000F).toDouble()
                                        priceCurrencyCode =
                                            productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].priceCurrencyCode
                                    }

                                    // A first phase whose formatted price is the text "Free" marks
                                    // a trial, and then the second phase's price is displayed.
                                    // Example: phases [Free, ₹149] show ₹149 with
                                    // isDayTrialPresent true, while a single phase [₹149] shows
                                    // ₹149 with no trial.
                                    price =
                                        if (productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice == "Free") {
                                            productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].formattedPrice
                                        } else {
                                            productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice
                                        }

                                    if (productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice == "Free") {
                                        amountFIrebase =
                                            ((productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].priceAmountMicros) / 1000000F).toDouble()
                                        priceCurrencyCode =
                                            productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].priceCurrencyCode

                                    } else {
                                        amountFIrebase =
                                            ((productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].priceAmountMicros) / 1000000F).toDouble()
                                        priceCurrencyCode =
                                            productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].priceCurrencyCode

                                    }
                                    isDayTrialPresent =
                                        productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice == "Free"
                                }
                                // The constructor arguments are positional, so their order must
                                // match BillingPlansModel exactly.
                                finalSKUList!!.add(
                                    BillingPlansModel(
                                        billingPlanModels.PlanID,
                                        billingPlanModels.Weight,
                                        billingPlanModels.Highlight,
                                        price,
                                        billingPlanModels.PlanName,
                                        billingPlanModels.Tag, offerTitle, period, dayTrialPriceDummy,
                                        offerDiscount, offerImage, billingPlanModels.HighlightTag,
                                        freeTrialAvailable, billingPlanModels.FreeTrialTag,
                                        isDayTrialPresent, billingPlanModels.IsDefaultSelected,
                                        billingPlanModels.CTA, isIAP, priceCurrencyCode,
                                        amountFIrebase
                                    )
                                )
                            }
                        }
                        // Marks this product type as done, then tries to show the list;
                        // loadBillingLst waits until both types are done.
                        if (isIAP) {

                            inapLoaded = true
                            loadBillingLst() //loading
                        } else {
                            subsLoaded = true
                            loadBillingLst() //loading
                        }
                    }
                } else {
                    // On failure this side is never marked loaded, so the list only appears if the
                    // still-running fallback timer loads the stored plans.
                    findViewById<ConstraintLayout>(R.id.llMain).snack(getString(R.string.try_again), false)
                    if (dialog == null) return@queryProductDetailsAsync
                    dialog?.dismissAllowingStateLoss()
                }
            } catch (e: NullPointerException) {
                // Only NullPointerException is caught here, such as one raised by the !! on
                // missing offer details.
                Log.e("error", e.localizedMessage)
            }
        }
    }

    /**
     * The processing dialog is closed first, whatever the outcome. Each response code maps to a
     * message. Only OK with a non-null purchase list goes on to paymentSuccess. USER_CANCELED and
     * any code not listed log a payment-failure event.
     */
    override fun onPurchasesUpdated(
        billingResponse: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (dialog != null) dialog?.dismissAllowingStateLoss()

        val billingResponseCode = billingResponse.responseCode
        when (billingResponseCode) {

            BillingClient.BillingResponseCode.OK -> if (purchases != null) paymentSuccess(purchases)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> findViewById<ConstraintLayout>(R.id.llMain).snack(
                getString(R.string.google_play_service_unavailable),
                false
            )

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> findViewById<ConstraintLayout>(R.id.llMain).snack(
                getString(R.string.google_play_billing_unavailable),
                false
            )

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                findViewById<ConstraintLayout>(R.id.llMain).snack(
                    getString(R.string.google_play_cancel),
                    false
                )
                firebaseAnalytics("subscription_payment_failure")

            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> findViewById<ConstraintLayout>(R.id.llMain).snack(
                getString(R.string.error_support)
            )

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> findViewById<ConstraintLayout>(R.id.llMain).snack(
                getString(R.string.google_play_not_supported),
                false
            )

            BillingClient.BillingResponseCode.SERVICE_TIMEOUT, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.ERROR -> findViewById<ConstraintLayout>(R.id.llMain).snack(
                getString(R.string.try_again),
                false
            )

            else -> {
                firebaseAnalytics("subscription_payment_failure")
                findViewById<ConstraintLayout>(R.id.llMain).snack(getString(R.string.error_support))
            }
        }
    }

    /**
     * Purchases are handled in order, and a token of the rejected length stops the whole loop. A
     * pending purchase only logs an event. A completed purchase is logged, acknowledged if needed
     * and reported to the server. The user is then marked subscribed and the app restarts at
     * IntroLogo.
     */
    private fun paymentSuccess(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // Purchase tokens of this length are rejected
            if (purchase.purchaseToken.length == 165) {
                findViewById<ConstraintLayout>(R.id.llMain).snack(getString(R.string.error_support))
                return
            }
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                firebaseAnalytics("subscription_payment_pending")

            } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                try {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, priceCurrencyCode)
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, amountFIrebase)
                    firebaseAnalytics("add_payment_info", bundle)
                    firebaseAnalytics("subscription_payment_success")
                } catch (e: Exception) {
                }
            }
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    val acknowledgePurchaseResponseListener =
                        AcknowledgePurchaseResponseListener { }
                    // The acknowledgement result is ignored because the listener is empty.
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener
                    )
                }
            }

            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue

            val activity = this
            // The server call is not awaited: subscribe runs right after it, whether or not the
            // call succeeds.
            FirebaseFunctions.getInstance()
                .getHttpsCallable("googlePlaySubscribed")
                .call(
                    hashMapOf(
                        "email" to getEmail(activity),
                        "token" to purchase.purchaseToken,
                        "timestamp" to System.currentTimeMillis().toString(),
                        "plan" to sharedPref.getSubscriptionPlan().toString()
                    )
                )
            activity.subscribe("googleplay", "active")
            DBUtil.setFirstTimeBillingScreenNudge(true)
            DBUtil.setIsEverRewardAdsRewardTaken(true)
            val intent =
                Intent(activity, IntroLogo::class.java)
            // NEW_TASK combined with CLEAR_TASK empties the back stack, so the app starts fresh at
            // IntroLogo.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Runs after each product type finishes, and does nothing until both are loaded. isULoaded is
     * set first, so later query results are ignored. The list is sorted by ascending Weight, and
     * the button takes the CTA of the first plan. An empty list makes sorted[0] throw, the
     * exception is caught, and the button stays hidden.
     */
    private fun loadBillingLst() {
        if (inapLoaded && subsLoaded) runOnUiThread {
            findViewById<ProgressBar>(R.id.onBoardingProgressBar).visibility = View.GONE
            try {
                isULoaded = true
                val rv = findViewById<RecyclerView>(R.id.rvBilling)
                rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                val sorted = finalSKUList!!.sortedBy { it.Weight }
                val adapter = BillingsPlanAdapter(
                    sorted,
                    BillingsPlanAdapter.OnClickListener(BillingPlanSelectedHandler(this)),
                    this
                )
                findViewById<RecyclerView>(R.id.rvBilling).adapter = adapter
                btnProceed.text = sorted[0].CTA
                btnProceed.show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * A zero or past time shows nothing. Example: a sale time 90000 ms ahead starts a 90000 ms
     * countdown that ticks every second.
     */
    fun setSalesTimer(saleTime: Long) {
        if (saleTime != 0L && saleTime > System.currentTimeMillis()) {
            findViewById<TextView>(R.id.txtSales).show()
            val diff = saleTime - System.currentTimeMillis()
            timer = SalesCountDownTimer(diff, 1000, this)
            timer.start()
        }
    }

    /**
     * Grants the ad reward. An empty config gives a fixed 172800000 ms (48 hours), which matches
     * the 2 passed to the toast; otherwise the configured number of days is used. A blocked user
     * is activated and counted from now; anyone else has their existing period extended.
     */
    fun giveUserReward() {
        DBUtil.setIsBasicUser(2)
        val activity = this
        activity.firebaseAnalytics("A_0.2_complete")

        if (remoteConfig.getString("RewardConfigurationValueV1") == "") {
            activity.toast(
                getString(R.string.ad_success, 2)
            )
            if (sharedPref.getSubscription() == "blocked") {
                activate()
                sharedPref.setSubscriptionPeriod(System.currentTimeMillis() + (172800000))
            } else {
                sharedPref.setSubscriptionPeriod(sharedPref.getSubscriptionPeriod() + (172800000))
            }
        } else {

            activity.toast(
                getString(
                    R.string.ad_success, sharedPref.getAdRewardDays()
                )
            )

            if (sharedPref.getSubscription() == "blocked") {
                activate()
                // Example: 3 reward days gives 3600*24*3*1000L = 259200000 ms added.
                sharedPref.setSubscriptionPeriod((System.currentTimeMillis() + (3600 * 24 * sharedPref.getAdRewardDays() * 1000L)))
            } else sharedPref.setSubscriptionPeriod((sharedPref.getSubscriptionPeriod() + (3600 * 24 * sharedPref.getAdRewardDays() * 1000L)))
        }

        // Only registered users report the reward to the server, with rewardTime given in
        // milliseconds.
        if (isUserRegistered(activity)) {
            FirebaseFunctions.getInstance().getHttpsCallable("adWatched2")
                .call(
                    hashMapOf<String, Any>(
                        "email" to getEmail(
                            activity
                        ),
                        "rewardTime" to 3600 * 24 * sharedPref.getAdRewardDays() * 1000L
                    )
                )
            activity.firebaseAnalytics("Ads Watched Completely")
        }
        // Returns RESULT_OK with isSubsClicked, so the caller can tell whether a plan had been
        // chosen before the ad.
        val intent = Intent()
        intent.putExtra("isSubsClicked", isSubsClicked)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        // The helper's return value is stored back into mDialog before the activity is torn down.
        mDialog = dismissDialog(mDialog)
        super.onDestroy()
    }
}
