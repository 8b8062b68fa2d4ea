/*
 * Splash activity that decides where each launch goes. onCreate ends at once on a rooted device
 * and does nothing more offline. Otherwise it asks RevenueCatHelper for the subscription state and
 * then runs initializeSplashItems, which starts an asynchronous Remote Config fetch, resets stored
 * flags, registers activity-transition updates and may show a notification explanation dialog.
 * navigateToNextScreen proceeds only when isNotExplanationFinished is set. It is called from the
 * billing callbacks, the dialog's dismissal and the calculator branch, and the first call that
 * finds the flag set chooses a target, waits four seconds, starts it and finishes the splash. When
 * the free-trial ad condition holds, isFromExpiry hands the launch to a separate timer that opens
 * NewFreeTrialAdsActivity instead.
 */
package com.garnetia.Main

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.garnetia.BroadcastReceivers.ActivityRecognitionReceiver
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.RevenueCatHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.setDailyCheckPermissionsReminder
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hasPin
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.setFullscreen
import com.garnetia.Utils.setLogsText
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.show
import com.garnetia.Utils.hide
import com.garnetia.Utils.setDefaultDateAppReview
import com.garnetia.Utils.setTodayAdseenDate
import com.garnetia.Utils.daysDifferenceForAds
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.subscribe
import com.garnetia.Utils.unsubscribe
import com.garnetia.Utils.ID_MANUAL_SCAN_WIFI
import com.garnetia.db.DBUtil
import com.garnetia.models.AdUnitsModel
import com.garnetia.reminder.FullScreenReminderService
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.scottyab.rootbeer.RootBeer
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Purchase updates from this listener are not acted on; the billing state used for routing comes
 * from RevenueCat in checkRCBilling.
 */
class IntroLogo: AppCompatActivity(), PurchasesUpdatedListener {
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }

    /**
     * True when initializeSplashItems picked the free-trial ad route; navigateToNextScreen then
     * still chooses a target but launches nothing.
     */
    private var isFromExpiry = false
    /**
     * Activity types watched for transitions; getTransitionActivityList makes an enter and an exit
     * transition for each entry, so this single entry yields two transitions.
     */
    private val detectedActivity = intArrayOf(DetectedActivity.IN_VEHICLE)
    private var isINAPPLoaded = false
    /**
     * The explanation dialog, when one is shown; onDestroy dismisses it through dismissDialog.
     */
    private var mDialog: AlertDialog? = null
    /**
     * setDefaultRewardTime reads this before fetchAndActivate completes, so at that point it sees
     * only values activated on an earlier run or the defaults.
     */
    private val remoteConfig = getRemoteConfig()
    /**
     * Assigned in onCreate after the Singular setup; any member that reads it before that
     * assignment would throw.
     */
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Written only by the RevenueCat success callback; it stays false until that arrives and also
     * when the reply has no entitlements.
     */
    private var hasActiveBilling = false

    companion object{
         /**
          * Intent extra: when true, initializeSplashItems shows the notification explanation
          * dialog and navigation waits for its dismissal.
          */
         const val NOT_EXPLANATION = "NOT_EXPLANATION"
         /**
          * Intent extra marking a launch from a notification; it adds an analytics event and is
          * one way into the free-trial ad route.
          */
         const val IS_FROM_NOTIFICATION = "IS_FROM_NOTIFICATION"
     }



    //banner Ads variables

    private var adViewContainer: FrameLayout? = null

    /**
     * Gate for navigateToNextScreen. It is false while the explanation dialog is pending, and is
     * set by initializeSplashItems when no dialog is needed, by the calculator branch, or by the
     * dialog's dismissal.
     */
    private var isNotExplanationFinished = false

    // navigateToNextScreen is reached from more than one path; only the first call navigates.
    private var isNavigationStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intro_logo)
        // Runs before anything else so the daily ad date exists for the later daysDifferenceForAds
        // checks.
        setDateToShowAds()

        // extras can be null; the !! then throws and the catch skips setting the manual-scan flag.
        try {
            if(intent.extras!!.getString("DEEPLINK_DATA_KEY","") == "StartManualWifiScan") {
                DBUtil.setstartManualScan(true)
            }
        }catch (e:Exception){}
        try {
            // Removes any posted notification with the manual Wi-Fi scan id; a failure here is
            // ignored.
            val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(ID_MANUAL_SCAN_WIFI)
        }catch (ex: Exception){}

        setDailyCheckPermissionsReminder(this)

        // The logged-in flag is cleared on every launch.
        DBUtil.setisUserLogged(false)

        // Preloads the backfill ad when a reward was ever taken; initializeSplashItems loads it in
        // the opposite case, but only after a successful config fetch.
        if (DBUtil.getIsEverRewardAdsRewardTaken()) {
            AdMobBackFillHelper.loadAd()
        }

        // Singular Intialisation
        initSingularSDK()

        sharedPref = SharedPrefUtils(this)

        val rootBeer = RootBeer(applicationContext)

        // On a rooted device the app shows a toast and finishes. None of the billing, config or
        // navigation steps run.
        if (rootBeer.isRooted) {
            Toast.makeText(
                applicationContext,
                "Rooted Device Identified, Closing App.",
                Toast.LENGTH_LONG
            ).show()
            finish()
        } else if(isConnected(this)){

            // checkRCBilling delivers its result through callbacks, and each of them ends in
            // navigateToNextScreen.
            runBlocking {
                checkRCBilling()
            }

            // This must run after the billing request. It sets isNotExplanationFinished and
            // isFromExpiry, which navigateToNextScreen reads when the billing result arrives.
            initializeSplashItems()

        } else {
            //show toast message that there is no internet connection
            Toast.makeText(
                applicationContext,
                getString(R.string.check_internet),
                Toast.LENGTH_LONG
            ).show()
        }


        // Runs on every path, including the rooted and offline ones, because finish() does not end
        // onCreate; a failure to stop the service is ignored.
        try { stopService(Intent(this, FullScreenReminderService::class.java)) }catch (ex: Exception) {}


    }



    /**
     * Chooses the next activity in two passes. A base choice comes from onboarding and billing
     * state, then an else-if chain overrides it with its first matching branch; if no branch
     * matches, the base choice stands. Example: onboarding shown, no active billing, not
     * subscribed, basic-user value 0 and empty email first give MainActivity, then the fourth
     * branch of the chain changes it to IntroSlider.
     */
    private fun navigateToNextScreen(){
        if(!isNotExplanationFinished){
            return
        }
        if (isNavigationStarted) {
            return
        }
        // Set before the route is known, so a second caller, such as the dismissal after the
        // billing callback, returns at once. It stays set even when isFromExpiry suppresses the
        // launch below.
        isNavigationStarted = true
        var activityClass: Class<out AppCompatActivity>
        Log.d("USER_CHECK","${sharedPref.emailUser} ${isSubscribed(this)} ${getEmail(this)} ${DBUtil.getIsBasicUser()} ${DBUtil.getIsOnboardingShown()}")
      if (DBUtil.getIsOnboardingShown()) {
          activityClass = MainActivity::class.java

        }
        else  if (hasActiveBilling) {
            if (getEmail(this) == "") {
                activityClass = LoginActivity::class.java

            } else {
                activityClass = IntroSlider::class.java
            }

        }
        else {
            activityClass = IntroSlider::class.java



        }
        // Same condition and message as the toast in checkRCBilling's success callback.
        if(hasActiveBilling && getEmail(this) == ""){
            runOnUiThread {
                Toast.makeText(this@IntroLogo,getString(R.string.meesage_subscription_exist ),Toast.LENGTH_LONG).show()
            }
        }


        // Calculator mode outranks every other rule when it is enabled, the user is subscribed and
        // a PIN exists.
        if (sharedPref.calculatorEnabled && isSubscribed(this) && hasPin(this)) {
            activityClass = Calculator::class.java
        }
        else if (hasActiveBilling && getEmail(this) == "" && DBUtil.getIsOnboardingShown()) {
            activityClass = LoginActivity::class.java
        } else if (sharedPref.emailUser == "" && !isSubscribed(this) && DBUtil.getIsBasicUser() == 1) {
            activityClass = MainActivity::class.java
        }
        else if (!isSubscribed(this) && DBUtil.getIsBasicUser() == 0 && getEmail(this) == "" && DBUtil.getIsOnboardingShown()) {
            activityClass = IntroSlider::class.java
        }
        else if(isSubscribed(this)
            && ( sharedPref.fakeShutdownEnabled || sharedPref.appLock || sharedPref.panicButton ||
                    sharedPref.intruderSelfie || sharedPref.lowBatterySms || sharedPref.collisionDetector ||
                    sharedPref.websiteAccess || sharedPref.fakeAirplaneMode
                    )){
            Log.e("Main :","3")
            activityClass = MainActivity::class.java
        }
        else if(isSubscribed(this) && hasActiveBilling && getEmail(this) == "" && !DBUtil.getIsOnboardingShown()){
            activityClass = IntroSlider::class.java
        }
        else if (!isPremium(this)&& DBUtil.getIsBasicUser() == 2 &&daysDifferenceForAds().toInt()!=0 )
        {
            // Reached only when no earlier branch matched: a non-premium user with basic-user
            // value 2 and a non-zero ad day difference.
            activityClass = NewFreeTrialAdsActivity::class.java

        }


        // With isFromExpiry set, nothing is launched here because the expiry path in
        // initializeSplashItems starts its own activity.
        if(!isFromExpiry){
            CoroutineScope(Dispatchers.Main).launch {
                // The splash lasts a fixed four seconds on the main thread. The scope is created
                // here and not tied to the activity's lifecycle.
                delay(4000)
                val intent = Intent(this@IntroLogo, activityClass)
                if(this@IntroLogo.intent.hasExtra("deeplink")) {
                    intent.putExtra("DEEPLINK_DATA_KEY",  this@IntroLogo.intent.extras!!.getString("deeplink"))
                }
                // When both extras exist this later put overwrites the value from deeplink, so
                // DEEPLINK_DATA_KEY wins.
                if(this@IntroLogo.intent.hasExtra("DEEPLINK_DATA_KEY")) {
                    intent.putExtra("DEEPLINK_DATA_KEY",  this@IntroLogo.intent.extras!!.getString("DEEPLINK_DATA_KEY"))
                }
                intent.putExtra("isFrom","splash")
                intent.putExtra("isexpired",false)
                intent.putExtra("fromSettings",false)

                // In the background the target is not started, but the splash still finishes.
                if (isAppOnForeground()) {
                    Log.e("Intent 1", activityClass.toString())
                    startActivity(intent)
                }
                finish()
            }
        }

    }
    private fun isAppOnForeground(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        // Only the process named exactly "com.garnetia" counts. A differently named process
        // would never match.
        return appProcesses.any { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == "com.garnetia" }
    }

    /**
     * Sends brand, model, OS level, app version and language with the email to the phoneDetails
     * callable, for registered users only. The returned task gets no listener.
     */
    private fun sendServerInfo(){
        if (!isUserRegistered(this)) return

        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode is used when checkVersion(P) holds; otherwise the int versionCode is
        // widened to Long.
        val version = if (checkVersion(Build.VERSION_CODES.P)) { pInfo.longVersionCode } else { pInfo.versionCode.toLong() }

        val dataRegister = hashMapOf(
            "email" to getEmail(this),
            "brand" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "androidOS" to Build.VERSION.SDK_INT,
            "appVersion" to version,
            "language" to getString(R.string.language)
        )
        FirebaseFunctions.getInstance().getHttpsCallable("phoneDetails").call(dataRegister)
    }

    override fun onResume() {
        // Fullscreen is reapplied on each resume, before super.onResume.
        setFullscreen(window)
        super.onResume()
    }

    /**
     * Clears fake-shutdown, recording, camera and unlock flags that an earlier session may have
     * left set.
     */
    private fun resetValues() { // This is reset all booleans
        sharedPref.fakeShutdownState = false
        sharedPref.isVideoRecording = false
        sharedPref.isRearPic = false
        sharedPref.is5Minutes = false
        sharedPref.isUnlocked = false
        sharedPref.isFakeShutdownUnlocked = false
        sharedPref.fakeShutdownWorked = false
        // The log text is cleared only when event logging is off.
        if(!sharedPref.isLoggingEvents){
            setLogsText("")
        }
    }

    override fun onDestroy() {
        // dismissDialog's return value replaces mDialog.
        mDialog = dismissDialog(mDialog)
        super.onDestroy()
    }

    /**
     * Shows the dialog built by setAlertDialog, whose result pairs the dialog with two clickable
     * views, second.first and second.second. For whereTo 1 the first view only dismisses. The
     * second view dismisses and, when checkVersion(O) holds, opens the hammer_foreground_service
     * channel settings. A dismissal for whereTo 1 or 2 marks the explanation finished and calls
     * navigateToNextScreen.
     */
    private fun alertDialog(whereTo: Int, title: String, description: String, positive: String, negative: String?) {
        // Returns without a dialog when the calculator image is visible.
        if(findViewById<ImageView>(R.id.calculator).visibility == View.VISIBLE) return
        val mAlertDialog = setAlertDialog(this, title, description, positive, negative)
        mDialog = mAlertDialog.first
        mDialog?.setCancelable(true)
        mAlertDialog.second.first.setOnClickListener {
            if(whereTo == 1) {
                mDialog = dismissDialog(mDialog)
            }
        }
        mAlertDialog.second.second.setOnClickListener {
            mDialog = dismissDialog(mDialog)
            if(whereTo == 1) {
                if (checkVersion(Build.VERSION_CODES.O)) {
                    firebaseAnalytics(this, "user_disabled_notifications")
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "hammer_foreground_service")
                    Log.e("Intent 3", intent.toString())

                    // Settings open after 3 s, so the dismissal and navigateToNextScreen's own timer start
                    // first.
                    Handler(Looper.getMainLooper()).postDelayed({startActivity(intent)},3000)

                }
            }
        }
        mDialog?.show()

        // Attached after show(). Any dismissal, from either view or a cancel (the dialog is
        // cancelable), releases the navigation gate.
        mDialog?.setOnDismissListener {
            if(whereTo == 1 || whereTo == 2) {
                isNotExplanationFinished = true
                navigateToNextScreen()
            }
        }

    }

    /**
     * Builds a broadcast PendingIntent for ActivityRecognitionReceiver with request code 0 and
     * passes it, with the vehicle transition request, to startGetBroadcast. FLAG_UPDATE_CURRENT
     * keeps one matching PendingIntent across launches, so a later removal refers to the same
     * registration. FLAG_IMMUTABLE is added when checkVersion(M) holds.
     */
    private fun startBroadcasts(){
        val intent = Intent(this, ActivityRecognitionReceiver::class.java)
        val detectedActivityIntent = PendingIntent.getBroadcast(
            this,0,intent, if (checkVersion(Build.VERSION_CODES.M)) { PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE } else { PendingIntent.FLAG_UPDATE_CURRENT })
        val transitionActivityList = getTransitionActivityList()
        val request = ActivityTransitionRequest(transitionActivityList)

        startGetBroadcast(detectedActivityIntent, request)
    }

    /**
     * With the single IN_VEHICLE entry the list holds two items: in-vehicle enter, then in-vehicle
     * exit.
     */
    private fun getTransitionActivityList(): MutableList<ActivityTransition> {
        val transitionActivityList: MutableList<ActivityTransition> = ArrayList()
        for (activity in detectedActivity){
            transitionActivityList.add(
                ActivityTransition.Builder()
                    .setActivityType(activity)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build())
            transitionActivityList.add(
                ActivityTransition.Builder()
                    .setActivityType(activity)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    .build())
        }
        return transitionActivityList
    }

    /**
     * When the collision detector is on, this registers for transitions; otherwise it removes any
     * earlier registration and, on success, cancels the PendingIntent. Both calls are
     * asynchronous, and failures have no listener.
     */
    private fun startGetBroadcast(detectedActivityIntent: PendingIntent, request: ActivityTransitionRequest){
        if(sharedPref.collisionDetector){
            val task = ActivityRecognition.getClient(this)
                .requestActivityTransitionUpdates(request, detectedActivityIntent)
            task.addOnSuccessListener { }
        } else {
            val task = ActivityRecognition.getClient(this).removeActivityTransitionUpdates(detectedActivityIntent)
            task.addOnSuccessListener { detectedActivityIntent.cancel() }
        }
    }

    /**
     * Stores a default review date only when the stored value is empty, so an existing date is
     * kept.
     */
    private fun setDateToShowAppReview() {
        if (DBUtil.getDateToShowAppReview() == "") {
            setDefaultDateAppReview()
        }
    }

    /**
     * Sets adRewardDays from RewardConfigurationValueV1. Empty text gives 1, numeric text gives
     * its value, and text that toInt rejects falls into the catch and gives 1. Example: "3" gives
     * 3, "x" gives 1.
     */
    private fun setDefaultRewardTime() {
        try {
            if(remoteConfig.getString("RewardConfigurationValueV1") == "") {
                sharedPref.adRewardDays = 1
            } else if(remoteConfig.getString("RewardConfigurationValueV1") != "") {
                sharedPref.adRewardDays = remoteConfig.getString("RewardConfigurationValueV1").toInt()
            } else {
                sharedPref.adRewardDays = 1
            }
        } catch (ex: Exception) {
            sharedPref.adRewardDays = 1
        }
    }

    /**
     * Returns the window width in pixels, from currentWindowMetrics bounds on API 30 and later,
     * else from the default display metrics.
     */
    private fun getScreenWidth(): Int {
        var screenWidth = 0f

        screenWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds

            bounds.width().toFloat()
        } else {
            val outMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            @Suppress("DEPRECATION")
            display.getMetrics(outMetrics)
            outMetrics.widthPixels.toFloat()
        }

        return screenWidth.toInt()
    }

   /**
    * Asks RevenueCatHelper for customer info. The success and error callbacks both end in
    * navigateToNextScreen, which makes this one of the triggers for leaving the splash.
    */
   private fun checkRCBilling(){
       RevenueCatHelper().checkSubscriptionStatus(this, object : ReceiveCustomerInfoCallback {
           override fun onReceived(customerInfo: CustomerInfo) {

               // An empty entitlement map leaves hasActiveBilling unchanged; otherwise it becomes
               // true only if pro_all_access exists and is active.
               if (customerInfo.entitlements.all.isNotEmpty()) {
                   hasActiveBilling = customerInfo.entitlements["pro_all_access"]?.isActive == true
               }

               // Active billing is recorded locally as a googleplay subscription with status
               // active.
               if (hasActiveBilling) subscribe(
                   this@IntroLogo,
                   "googleplay",
                   "active",
                   false,
                   false
               )

               if(hasActiveBilling && getEmail(this@IntroLogo) == ""){
                   runOnUiThread {
                       Toast.makeText(this@IntroLogo,getString(R.string.meesage_subscription_exist ),Toast.LENGTH_LONG).show()
                   }
               }

               // Without active billing the stored subscription is removed, unless its value is
               // active_check, which is kept.
               if (!hasActiveBilling && (sharedPref.subscription != "active_check")) {
                   unsubscribe(this@IntroLogo)
               }

               navigateToNextScreen()
           }

           // An error leaves the billing state as it was; navigation still goes on from what is
           // stored.
           override fun onError(error: PurchasesError) {
               navigateToNextScreen()
           }
       })
   }

    /**
     * Sets a default reward period, then starts the Remote Config fetch, whose listener copies
     * values into DBUtil and sharedPref. It resets flags, reports device details and registers
     * activity transitions. Last, it decides whether navigation waits for the explanation dialog
     * and whether the free-trial ad route takes over.
     */
    fun initializeSplashItems(){
        //initialize default reward time
        setDefaultRewardTime()

        // The listener is scoped to this activity, so it is dropped if the activity stops before
        // the fetch completes. A failed fetch stores nothing and keeps the earlier values.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    DBUtil.setAppReviewInAppDuration(remoteConfig.getString("AppReviewInAppDuration"))
                    DBUtil.setWhatsAppSupportNumber(remoteConfig.getString("WhatsAppSupportNumber"))
                    DBUtil.setBillingPlanPriorityList(remoteConfig.getString("NewSubscriptionOffersListV1"))
                    sharedPref.isNativeAdsHome = remoteConfig.getBoolean("ShowNativeAdsHome")
                    sharedPref.showNativeAdsSettings = remoteConfig.getBoolean("ShowNativeAdsSettings")
                    DBUtil.setBannerAdUnitSettings(remoteConfig.getString("BannerAdUnitSettings"))
                    // The same NewSubscriptionOffersListV1 value is stored under both priority
                    // list setters.
                    DBUtil.setBillingPlanPriorityList2(remoteConfig.getString("NewSubscriptionOffersListV1"))
                    // An empty or non-numeric value is stored as 0.
                    DBUtil.setSaleEndsBannerTime(remoteConfig.getString("sale_ends_banner_time").toLongOrNull() ?: 0L)
                    DBUtil.setUpsellNudgeViewAllShow(remoteConfig.getBoolean("upsell_nudge_view_all_plans_show"))
                    // This overrides the default set by setDefaultRewardTime and throws on empty
                    // or non-numeric text.
                    sharedPref.adRewardDays =
                        remoteConfig.getString("RewardConfigurationValueV1").toInt()
                    DBUtil.setActiveProtectionVideoLink(
                        remoteConfig.getString("ActiveProtectionVideoLink"))
                    DBUtil.setPaidVersionCountryList(remoteConfig.getString("PaidVersionCountryList"))
                    DBUtil.setNewSubscriptionOffersListPaidCountryList(
                        remoteConfig.getString("NewSubscriptionOffersListPaidCountry"))
                    DBUtil.setGetStartedContinuousFlow(remoteConfig.getBoolean("GetStartedContinuousFlow"))
                    DBUtil.setwebsite_url(remoteConfig.getString("website_url"))
                    DBUtil.setOneTimeOfferDetails(remoteConfig.getString("OneTimeOfferDetails"))
                    DBUtil.setAdmobUnits(remoteConfig.getString("admob_units"))
                    // AdUnitProvider receives the same raw JSON string that DBUtil stores.
                    AdUnitProvider.initialize(remoteConfig.getString("admob_units"))
                    DBUtil.setshowInterstitialPaywallAd(remoteConfig.getBoolean("interstitial_enable_on_paywall_close"))
                    DBUtil.setShowOnboardingQuestionScreen(remoteConfig.getBoolean("ShowOnboardingQuestionScreen"))
                    DBUtil.setinterstitial_splash_ad_timing(remoteConfig.getLong("interstitial_splash_ad_timing"))
                    DBUtil.setGovtReportingTool(remoteConfig.getString("GovtReportingTool"))
                    // Any failure in this block, including a JSON parse error, is swallowed and
                    // leaves the home banner unit as it was.
                    try {
                        // Fall back to the built-in ad units when none are stored
                        val admobUnits = if(DBUtil.getAdmobUnits().isNullOrEmpty()){
                            """
                            {
                              "rewarded_ad": "",
                              "interstitial_ad": "ca-app-pub-0000000000000000/0000000000",
                              "native_ad": "",
                              "app_open_ad": "",
                              "rewarded_interstitial": "ca-app-pub-0000000000000000/0000000000",
                              "native_app_list": "ca-app-pub-0000000000000000/0000000000",
                              "native_app_lock_menu": "ca-app-pub-0000000000000000/0000000000",
                              "native_lock_screen": "ca-app-pub-0000000000000000/0000000000",
                              "native_subscription": "ca-app-pub-0000000000000000/0000000000",
                              "native_panic_button": "ca-app-pub-0000000000000000/0000000000",
                              "native_panic_button_setting": "ca-app-pub-0000000000000000/0000000000",
                              "native_return_message": "ca-app-pub-0000000000000000/0000000000",
                              "native_emergency_contacts": "ca-app-pub-0000000000000000/0000000000",
                              "native_faq_large": "ca-app-pub-0000000000000000/0000000000",
                              "native_faq_small": "ca-app-pub-0000000000000000/0000000000",
                              "native_emergency_off": "ca-app-pub-0000000000000000/0000000000",
                              "native_emergency_on": "ca-app-pub-0000000000000000/0000000000",
                              "native_onboarding": "ca-app-pub-0000000000000000/0000000000",
                              "native_home_small": "ca-app-pub-0000000000000000/0000000000",
                              "native_home_large": "ca-app-pub-0000000000000000/0000000000",
                              "native_permission": "ca-app-pub-0000000000000000/0000000000",
                              "native_calculator": "ca-app-pub-0000000000000000/0000000000",
                              "native_car_collision": "ca-app-pub-0000000000000000/0000000000",
                              "native_fake_airplane": "ca-app-pub-0000000000000000/0000000000",
                              "native_fake_shutdown": "ca-app-pub-0000000000000000/0000000000",
                              "native_intruder_selfie": "ca-app-pub-0000000000000000/0000000000",
                              "native_low_battery": "ca-app-pub-0000000000000000/0000000000",
                              "native_settings": "ca-app-pub-0000000000000000/0000000000",
                              "native_sim_selection": "ca-app-pub-0000000000000000/0000000000",
                              "native_track_phone": "ca-app-pub-0000000000000000/0000000000",
                              "native_reminder": "ca-app-pub-0000000000000000/0000000000"
                            }
                            """.trimIndent()
                        } else(DBUtil.getAdmobUnits())
                        val adDetail =
                            object : com.google.gson.reflect.TypeToken<AdUnitsModel>() {}.type
                        // Gson maps the JSON keys onto AdUnitsModel fields; only banner_ad is read
                        // from the result.
                        val adUnitsModel = Gson().fromJson<AdUnitsModel>(admobUnits, adDetail)
                        DBUtil.setBannerAdUnitHome(adUnitsModel.banner_ad)
                    }catch (e:Exception){

                    }

                    // Counterpart to the check in onCreate: here the ad loads when no reward was
                    // ever taken, and only after a successful fetch.
                    if (!DBUtil.getIsEverRewardAdsRewardTaken()) {
                        AdMobBackFillHelper.loadAd()
                    }
                }
            }

        FirebaseApp.initializeApp(this)

        resetValues()
        sendServerInfo()
        // startBroadcasts reads sharedPref.collisionDetector to choose between registering and
        // removing transition updates.
        startBroadcasts()
        setDateToShowAppReview()

        // Same calculator condition as in navigateToNextScreen, so this branch and that routing
        // agree.
        if (sharedPref.calculatorEnabled && isSubscribed(this) && hasPin(this)) {
            show(findViewById<ImageView>(R.id.calculator))
            hide(findViewById<CardView>(R.id.card_view))
            hide(findViewById<Group>(R.id.hammer_group))
            // The calculator path skips the dialog and calls navigateToNextScreen directly instead of waiting
            // for a dismissal.
            isNotExplanationFinished = true
            navigateToNextScreen()
        }
        else {
            // The logo flashes while the splash waits.
            findViewById<ImageView>(R.id.hammer_logo).animation = AnimationUtils.loadAnimation(this, R.anim.flash_permission)

            // When checkVersion(O) holds, the second view, labelled yes, is the one whose click
            // opens the channel settings in alertDialog; otherwise it has no label.
            if(intent?.getBooleanExtra(NOT_EXPLANATION, false) == true) {
                val description = if(checkVersion(Build.VERSION_CODES.O)){
                    getString(R.string.notification_explanation2)
                } else {
                    getString(R.string.notification_explanation)
                }
                val positive = if(checkVersion(Build.VERSION_CODES.O)){
                    getString(R.string.no)
                } else {
                    getString(R.string.ok)
                }
                val negative = if(checkVersion(Build.VERSION_CODES.O)){
                    getString(R.string.yes)
                } else null
                alertDialog(1, getString(R.string.notification), description,positive,negative)
            }
            else isNotExplanationFinished = true
        }

        // && binds tighter than ||, so the test is (notification launch, non-zero day difference,
        // not premium) or (not premium, non-zero day difference, basic-user value 2). Example: a
        // normal launch by a non-premium user with basic-user value 2 and a 3-day difference
        // matches the second group.
        if (intent?.getBooleanExtra(IS_FROM_NOTIFICATION, false) == true && daysDifferenceForAds().toInt() != 0 && !isPremium(this) || !isPremium(this) && daysDifferenceForAds().toInt() != 0 && DBUtil.getIsBasicUser() == 2
        ) {
            if (intent?.getBooleanExtra(IS_FROM_NOTIFICATION, false) == true) {

                val params = Bundle()
                params.putString("type", "subscription")

                firebaseAnalytics(this, "notification_clicked", params)
            }
            // Setting this before navigateToNextScreen runs stops it from also launching a screen.
            isFromExpiry = true

            // Waits for interstitial_splash_ad_timing as stored from Remote Config, taken as
            // milliseconds by delay. It runs on the default dispatcher in a scope not tied to the
            // activity.
            CoroutineScope(Dispatchers.Default).launch {
                delay(DBUtil.getinterstitial_splash_ad_timing())

                val intent = Intent(this@IntroLogo,NewFreeTrialAdsActivity::class.java)
                if(this@IntroLogo.intent.hasExtra("DEEPLINK_DATA_KEY")) {
                    intent.putExtra("DEEPLINK_DATA_KEY",  this@IntroLogo.intent.extras!!.getString("DEEPLINK_DATA_KEY"))
                }

                // Unlike navigateToNextScreen, this path does not finish the splash.
                if (isAppOnForeground()) {
                    Log.e("Intent 2", intent.toString())
                    startActivity(intent)
                }
            }
        } else {
            // Keeps navigateToNextScreen free to launch its chosen target.
            isFromExpiry = false
        }
    }

    /**
     * Initialises Singular with keys from resources, the Facebook app id and the launch intent for
     * link handling. The link callback does nothing, and any exception is ignored, so a failure
     * does not stop the launch.
     */
    private fun initSingularSDK() {
        try {
            val config = SingularConfig(getString(R.string.singular_key), getString(R.string.singular_key_value))
            config.withFacebookAppId(getString(R.string.facebook_app_id))
            config.withSingularLink(intent) { }

            Singular.init(this, config)
        }
        catch (ex: Exception){

        }


    }

    /**
     * Stores today as the daily ad date only when the stored value is empty, so an existing date
     * is kept.
     */
    private fun setDateToShowAds() {
        if (DBUtil.getdailyDaywisedate() == "") {
            setTodayAdseenDate()
        }
    }



}
