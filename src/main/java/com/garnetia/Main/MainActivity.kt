/*
 * MainActivity hosts the home screen. A bottom navigation bar swaps MainFragment, SettingsFragment
 * or FAQFragment into fragment_container, and a top bar carries the free/premium tag, the share
 * icon and the emergency-mode indicator. onCreate routes launch-intent extras and internal deep
 * links to other screens, starts remote work (server intro info that may lead to an in-app update
 * or migration dialog, consent gathering, a cloned-app check) and ties the get-started progress
 * ring to GetStartedViewModel. onResume reselects the tab saved in lastFragmentid and refreshes
 * the get-started icon and user profile state. Alerter banners come from createAlerter and appear
 * two seconds later through showAlerter, while SharedPrefUtils and DBUtil hold the state most
 * methods share.
 */
package com.garnetia.Main

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.cellrebel.sdk.CRMeasurementSDK
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.garnetia.AppLock.AppLockMenu
import com.garnetia.Dialogs.ActivateHammerDialog
import com.garnetia.Dialogs.InviteCodeDialog
import com.garnetia.Dialogs.WatchRewardedAdDialog
import com.garnetia.EmergencyContacts.AddEmergencyContact
import com.garnetia.EmergencyContacts.EmergencyContactsAccess
import com.garnetia.EmergencyContacts.EmergencyContactsActivity
import com.garnetia.FAQ.FAQFragment
import com.garnetia.FAQ.VideoPortrait
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.HammerApp
import com.garnetia.R
import com.garnetia.Notifications.RetentionNotifications
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.Services.EnableReceivers
import com.garnetia.Settings.CalculatorSettings
import com.garnetia.Settings.CarCollisionDetectorSettings
import com.garnetia.Settings.FakeAirplaneModeSettings
import com.garnetia.Settings.FakeShutdownSettings
import com.garnetia.Settings.IntruderSelfieSettings
import com.garnetia.Settings.LowBatterySettings
import com.garnetia.Settings.PanicButtonSettings
import com.garnetia.Settings.SettingsFragment
import com.garnetia.Settings.SimSelection
import com.garnetia.Utils.ActionClickListener
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.*
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.activeprotection.ActivePermissionsActivity
import com.garnetia.db.DBUtil
import com.garnetia.models.UpdateUSerInfoResponse
import com.garnetia.models.UserAddUpdateInfo.Data
import com.garnetia.models.UserAddUpdateInfo.EmergencyContacts
import com.garnetia.reminder.RevokedPermissionActivity
import com.garnetia.trackphone.TrackPhoneDetailsActivity
import com.garnetia.updateadditionalinfo.UpdateAdditionalInfoActivity
import com.beldero.deeplinkhelper.core.DeeplinkHandler
import com.beldero.deeplinkhelper.model.DeeplinkComponent
import com.tapadoo.alerter.Alerter

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.listener.OnViewInflateListener

import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.Locale

/**
 * Implementing ActionClickListener lets other views hand deep-link strings to onButtonClick, which
 * sends them through the same handleInternalDeeplink routing that notification deep links use.
 */
class MainActivity : AppCompatActivity(), ActionClickListener {

    /**
     * Assigned in onCreate. The revoke-permissions callback checks isInitialized before using it;
     * every other method assumes it is already set.
     */
    lateinit var sharedPref: SharedPrefUtils
    /**
     * Holds the popup opened by alertDialog. While it is non-null, alertDialog returns at once,
     * and the dismiss listener clears it, so only one such popup shows at a time.
     */
    private var dialog: AlertDialog? = null
    /**
     * Request code used when the "simcard" deep link asks for READ_PHONE_STATE.
     * onRequestPermissionsResult has no branch for it, so after granting the user must follow the
     * link again to reach SimSelection.
     */
    private val READ_PHONE_PERMISSION = 1
    /**
     * Request code for the POST_NOTIFICATIONS request. onRequestPermissionsResult reacts to it by
     * running checkLostMyPhoneNudge, whether or not the permission was granted.
     */
    private val PERMISSION_ALL = 13
    /**
     * Set on the first call to checkOnCreateAlerters so that its checks run once per activity
     * instance. checkOnResumeAlerters does nothing until this is true.
     */
    var onCreateTriggered = false
    var enableFakeShutdownSwitch = false
    /**
     * When true, checkOnResumeAlerters shows the permissions-tutorial alerter, provided that
     * notification is in the retention list, and then resets this flag so it shows only once.
     */
    var shouldHelpWithPermissions = false
    /**
     * Holds the migration dialog built by alertDialogUpdate. That dialog is made non-cancelable,
     * so it stays on screen.
     */
    private var mDialog: AlertDialog? = null

    /**
     * Keeps the ad-reminder alerter to at most once per activity instance. checkOnResumeAlerters
     * sets it just before calling createAlerter with no type.
     */
    private var adAlertShown = false

    private var tourShowcase: FancyShowCaseView? = null
    private var initialLayoutComplete = false
    private var bannerVisibleComplete = false
    var goToEmergencyContacts = false

    private var isFirstTimeShowingAnimation = true
    /**
     * Both dialog references are dismissed in onDestroy so that no dialog window outlives the
     * activity.
     */
    var activateHammerDialog: ActivateHammerDialog? = null
    var watchRewardedAdDialog: WatchRewardedAdDialog? = null
    private var adView: AdView? = null

    // ump consent
    private var consentInformation: ConsentInformation? = null

    // firebase remote config
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()

    // last selected bottom navigation tab
    private var lastFragmentid = "click_home"

    /**
     * Injected through Koin. Its getStartedEntity LiveData is what initObserver turns into the
     * get-started progress value.
     */
    private val getStartedViewModel: GetStartedViewModel by viewModel()

    /**
     * Runs when RevokedPermissionActivity returns, whatever the result code is. It marks the user
     * as warned and switches on fake shutdown, fake airplane mode, emergency-on-fake-airplane,
     * intruder selfie and DBUtil's auto-enable flag. Any exception is swallowed.
     */
    private val resultLauncherRevokePermissions =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            try {
                // The callback can be reached without relying on onCreate's assignment, so the
                // preferences object is created here if it is missing.
                if (!this::sharedPref.isInitialized) {
                    sharedPref = SharedPrefUtils(this)
                }
                sharedPref.hasUserBeenWarned  = true
                sharedPref.fakeShutdownEnabled = true
                sharedPref.fakeAirplaneMode = true
                sharedPref.emergencyOnFakeAirplane = true
                sharedPref.intruderSelfie = true
                DBUtil.setIsAutoEnableActive(true)
            } catch (e: Exception) {

            }

        }

    /**
     * Launcher for GetStartedActivity. On RESULT_OK it moves to the home tab, turns on the
     * fake-shutdown and panic-button switches in MainFragment, and then runs
     * GetStartedResultAction. On RESULT_CANCELED it only shows a toast, and only when the
     * get-started flag is 1.
     */
    val resultLauncherGetStarted =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                runOnUiThread {
                    // switch on fake shutdown and panic button, on the home tab
                    try {
                        // Setting selectedItemId goes through the navigation listener. That
                        // listener replaces the fragment and calls executePendingTransactions, so
                        // the lookup on the next line already finds the home MainFragment. If the
                        // cast fails, the empty catch skips the switches.
                        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_home
                        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                        val mainFragment = currentFragment as MainFragment
                        val fakeShutDownSwitch = mainFragment.rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch)
                        fakeShutDownSwitch.isChecked = true
                        // checkGetStartedStatus is called after each switch changes, so the
                        // fragment re-evaluates its get-started state once per toggle.
                        currentFragment.checkGetStartedStatus()


                        val panicButtonSwitch = mainFragment.rootView.findViewById<SwitchMaterial>(R.id.panicButtonSwitch)
                        panicButtonSwitch.isChecked = true
                        currentFragment.checkGetStartedStatus()


                    } catch (e: Exception) {
                    }
                }
                // Activity-result callbacks arrive on the main thread, so runOnUiThread runs its
                // block at once, and both switches are set before this action runs.
                GetStartedResultAction(this).invoke()
            } else if (result?.resultCode == Activity.RESULT_CANCELED) {
                // Null or any value other than 1 keeps the cancel silent.
                val showGetStarted = DBUtil.getshowGetStartedFlag()
                if (showGetStarted != null && showGetStarted == 1)
                    Toast.makeText(this, getString(R.string.toastgetstrated), Toast.LENGTH_SHORT)
                        .show()
            }
        }

    /**
     * Launcher shared by every route into RevenueCatBillingActivity. Only RESULT_OK marks the
     * 30-day invite as applicable on HammerApp.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            HammerApp.set30DayInviteApplicable(true)
        }
    }

    /**
     * Opens TrackPhoneDetailsActivity through the result API; the result it returns is ignored.
     */
    private val findmyphoneLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

    }

    /**
     * The order of steps matters. sharedPref must be assigned before the notification,
     * remote-config, navigation and intent-extra steps that read it. Intent routing runs after the
     * navigation listener exists, so deep links that select tabs work.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        try {
            // Removes the auto and manual Wi-Fi scan notifications by ID whenever the home screen
            // opens. A failure here is ignored.
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(ID_AUTO_SCAN_WIFI)
            nm.cancel(ID_MANUAL_SCAN_WIFI)
        } catch (e: Exception) {

        }

        // The reminder toast needs two things: a stored daily reminder time, and an "isFrom" extra
        // equal to "SetReminder". If the intent has no extras, the !! throws and the catch quietly
        // skips the toast.
        if (DBUtil.getDailyReminderTime() != null && DBUtil.getDailyReminderTime()!!.isNotEmpty()) {
            try {
                if (intent?.extras!!.getString("isFrom", "") == "SetReminder") {
                    Toast.makeText(
                        applicationContext,
                        getHTML(
                            getString(
                                R.string.remindertimenew,
                                DBUtil.getDailyReminderTime()
                            )
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {

            }
        }

        try {
            // getServerInfoDebug only starts an asynchronous call. Its success callback runs
            // later, after onCreate has finished.
            sharedPref = SharedPrefUtils(this)
            getServerInfoDebug()
        } catch (e: Exception) {
        }

        // Reset on every creation of the activity, so the review dialog can be offered again in a
        // new session.
        sharedPref.googleReviewDialogShown = false

        val context = this

        // check if need to show nudge for find my phone feature
        if (isPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            // If notifications are already allowed, the find-my-phone nudge is checked now.
            // Otherwise the permission request is made, and the nudge check waits for
            // onRequestPermissionsResult.
            checkLostMyPhoneNudge()
        } else {
            // The permission is requested only when NotificationManagerCompat reports
            // notifications as disabled.
            getnotificationPermissions()
        }

        // Passes the current instance ID result to FcmTokenLogger each time the activity is
        // created.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { FcmTokenLogger(it) }

        // Remote-config values are copied into preferences and DBUtil on every creation. They are
        // whatever remoteConfig holds at that moment.
        sharedPref.isNativeAdsHome = remoteConfig.getBoolean("ShowNativeAdsHome")
        sharedPref.showNativeAdsSettings = remoteConfig.getBoolean("ShowNativeAdsSettings")
        DBUtil.setAppReviewInAppDuration(remoteConfig.getString("AppReviewInAppDuration"))

        // Starts observing get-started progress before the tabs are set up, so the ring updates as
        // soon as the LiveData emits.
        initObserver()

        val navBar = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Each selection builds a fresh fragment, defaulting to MainFragment with the event
        // "click_home". The find-phone item keeps that default but opens an activity instead of
        // replacing the fragment.
        navBar.setOnNavigationItemSelectedListener {
            var selectedFragment: Fragment = MainFragment()
            var eventName = "click_home"

            val bundle = Bundle()
            // Comparing with false means any result other than false, null included, is logged as
            // all permissions granted.
            bundle.putBoolean("all_permissions_granted", fakeShutdownPossible(context) != false)

            when (it.itemId) {
                R.id.nav_find_phone -> {
                    eventName = "click_findphone"
                }
                R.id.nav_settings -> {
                    selectedFragment = SettingsFragment()
                    eventName = "click_settings"
                }
                R.id.nav_faq -> {
                    selectedFragment = FAQFragment()
                    eventName = "click_support"
                }
            }
            firebaseAnalytics(context, eventName, bundle)
            // The find-phone tab neither replaces the fragment nor updates lastFragmentid. So
            // onResume's preserveFragmentState later reselects whichever tab was shown before.
            if (eventName == "click_findphone") {
                // Check if the user is registered
                if (isUserRegistered(context)) {
                    findmyphoneLauncher.launch(Intent(context, TrackPhoneDetailsActivity::class.java))
                } else {
                    // Redirect to LoginActivity
                    sharedPref.redirectToFindPhoneDetailsRequired = true
                    Intent(context, LoginActivity::class.java).also { intent ->
                        startActivity(intent)
                    }
                }
            }
            else if (eventName == "click_contact") {
                val intent = Intent(context, EmergencyContactsActivity::class.java)
                intent.putExtra("isFromGetStarted", false)
                startActivity(intent)
            }
            else {
                // The saved id lets preserveFragmentState restore this tab in onResume.
                // executePendingTransactions applies the replace at once, so the two checks below
                // see the new fragment in fragment_container.
                lastFragmentid = eventName
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, selectedFragment).commit()
                supportFragmentManager.executePendingTransactions()
            }
            // Both refreshes run after every selection, including find-phone, and use whichever
            // fragment is now in the container.
            checkFreeOrPremiumTag()
            checkEmergencyModeOnTopIndicator()
            // Returning true tells BottomNavigationView to mark the tapped item as selected.
            true
        }

        // The checks run in order and only the first flag that is set is acted on.
        if (intent?.getBooleanExtra(OPEN_EMERGENCY_CONTACTS, false) == true) {
            val contactsIntent = Intent(this, EmergencyContactsActivity::class.java)
            contactsIntent.putExtra("isFromGetStarted", false)
            startActivity(contactsIntent)
        } else if (intent?.getBooleanExtra(OPEN_SIGN_UP, false) == true) {
            startActivity(Intent(this, SignUpActivity::class.java))
        } else if (intent?.getBooleanExtra(OPEN_PERMISSIONS_VIDEO, false) == true) {
            openPermissionsTutorial()
        } else if (intent?.getBooleanExtra(OPEN_WEBSITE, false) == true) {
            openWebsite()
        } else if (intent?.getBooleanExtra(OPEN_INVITE_CODE, false) == true) {
            InviteCodeDialog().show(supportFragmentManager, "InviteCodeDialog")
        } else if (intent?.getBooleanExtra(OPEN_SUBSCRIPTION_WITH_PROMOTION, false) == true) {
            val subscriptionIntent = Intent(this, RevenueCatBillingActivity::class.java)
            subscriptionIntent.putExtra("isFrom", "mainactivity")
            subscriptionIntent.putExtra("fromSettings", true)
            resultLauncher.launch(subscriptionIntent)
        }

        // Checked on its own, after the extras chain above, so a retention-notification click is
        // logged and rewarded even when another flag also routed the user elsewhere.
        if (intent?.getBooleanExtra(NOTIFICATION_CLICKED, false) == true) {

            val bundle = Bundle()
            bundle.putString("type", "retention")
            firebaseAnalytics(context, "notification_clicked", bundle)

            // grant 30 minutes of premium when the retention notification is clicked
            if (sharedPref.subscription == "blocked") {
                // Only a "blocked" subscription is changed. The values "active_check" and "codes"
                // mark the grant as coming from codes.
                sharedPref.subscription = "active_check"
                sharedPref.subscriptionPlan = "codes"
                sharedPref.paymentType = "codes"
                val timeCode = System.currentTimeMillis()
                val timeMs = "30"
                // times = now + 30 × 60 × 1000, which is now + 1,800,000 ms. That moment is stored
                // as subscriptionPeriod.
                val times = timeCode + timeMs.toInt() * 60 * 1000
                sharedPref.subscriptionPeriod = times

                if (isUserRegistered(context)) {
                    // cloud function update
                    val thirtyMinutesInMillis = 30 * 60 * 1000
                    val data = hashMapOf(
                        "email" to getEmail(context),
                        "rewardTime" to thirtyMinutesInMillis
                    )

                    FirebaseFunctions.getInstance().getHttpsCallable("adWatched2").call(data)
                }

            }
        }

        // start receiver
        startService(Intent(context, EnableReceivers::class.java))

        // The share icon is visible only on the settings and FAQ tabs, as checkFreeOrPremiumTag
        // decides. Tapping it opens a plain-text chooser with the share subject and body strings.
        findViewById<ImageView>(R.id.shareIcon).setOnClickListener {
            firebaseAnalytics(this, "share_icon_clicked")
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_heading))
                putExtra(Intent.EXTRA_TEXT, getString(R.string.share_icon_text))
            }
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using))
            startActivity(shareIntent)
        }

        // initialize cellrebel sdk
        CRMeasurementSDK.startMeasuring(context)

        // Handles a DEEPLINK_DATA_KEY extra on the launch intent. onNewIntent handles the same key
        // when it arrives on a later intent.
        initInternalDeepLinking(intent)

        // detectCloning may call finish(), but the rest of onCreate still runs until the activity
        // is torn down.
        detectCloning()

        // Consent is requested on every creation. The library shows the form only when it decides
        // consent is still required.
        umpConsent()

        // animate colored bottom sheet circles
        animateColorsBottomSheetCircle()

        // one-time tour of the free/premium tag
        val extendedHome = DBUtil.getExtendTimeHomeScreenCounter()
        // Because && binds tighter than ||, the test reads (not subscribed, not premium, counter
        // == 1) or (counter == 1, basic user == 1). For example, a premium basic user with counter
        // 1 matches through the second clause. Setting the counter to 2 makes the tour one-time.
        if ((!isSubscribed(context) && !isPremium(context)) && (extendedHome != null && extendedHome == 1) || (DBUtil.getExtendTimeHomeScreenCounter() == 1 && DBUtil.getIsBasicUser() == 1)) {
            DBUtil.setExtendTimeHomeScreenCounter(2)
            // Spotlights the free/premium tag container with the ectent_trial_tour layout. Touches
            // pass through to the tag, and any touch closes the tour.
            FancyShowCaseView.Builder(this).focusOn(findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer))
                .enableTouchOnFocusedView(true)
                .closeOnTouch(true)
                .customView(R.layout.ectent_trial_tour, object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {

                    }
                })
                .build().also {
                    it.show()
                }
        }

        // The floating get-started icon starts GetStartedActivity through the same launcher that
        // gotoGetStarted uses, but it passes no isFromGetStarted extra.
        findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon).setOnClickListener {
            firebaseAnalytics(this, "home_getstarted_clicked")
            resultLauncherGetStarted.launch(Intent(this, GetStartedActivity::class.java))
        }

        // check if we need to show permission revoke activity to revoke permissions
        val showGetStarted = DBUtil.getshowGetStartedFlag()
        // Only when the get-started flag is 2 and openRevokedPermissionActivity agrees is the
        // revoke screen launched, after a 2000 ms delay. The isDestroyed check stops a launch from
        // an activity that closed during the wait.
        if (showGetStarted != null && showGetStarted == 2 && openRevokedPermissionActivity(context)) {
            val handler = android.os.Handler()
            handler.postDelayed(Runnable {
                if (!isDestroyed) resultLauncherRevokePermissions.launch(Intent(this, RevokedPermissionActivity::class.java))
            }, 2000)
         }
    }

    /**
     * A registered user with no stored name triggers a server lookup. Every other case shows the
     * sign-in toast at most once, because changing the prompt flag from 0 to 2 stops it from
     * showing again. That includes unregistered users and registered users who already have a
     * name.
     */
    fun checkResumedUserstate() {
        if (isUserRegistered(this) && (DBUtil.getName() == null || DBUtil.getName()!!.isEmpty())) {
            checkUserInfo()
        } else {
            if(DBUtil.getShowSignInprompt() == 0){
                DBUtil.setShowSignInprompt(2)
                Toast.makeText(applicationContext, "Sign in is Required For Additional Information", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Calls the callable named by the checkUserInfo string resource with the user's email. success
     * == 1 stores the returned name and number. Any other success value opens
     * UpdateAdditionalInfoActivity. A failed task does nothing.
     */
    private fun checkUserInfo() {
        try {
            val data = hashMapOf(
                "email" to getEmail(this)
            )
            FirebaseFunctions.getInstance()
                .getHttpsCallable(getString(R.string.checkUserInfo))
                .call(data).addOnCompleteListener {
                    if (it.isSuccessful) {
                        val gson = Gson()
                        // The callable returns an untyped map. Serialising it to JSON and parsing
                        // it back with Gson turns it into UpdateUSerInfoResponse.
                        val map = gson.toJson(it.result!!.data)
                        val updateUSerInfoResponse = gson.fromJson(map, UpdateUSerInfoResponse::class.java)
                        if (updateUSerInfoResponse.success == 1) {
                            DBUtil.setName(updateUSerInfoResponse.name)
                            DBUtil.setNumber(updateUSerInfoResponse.number)
                        } else {
                            startActivity(Intent(this, UpdateAdditionalInfoActivity::class.java))
                        }
                    }
                }
        } catch (e: Exception) {
        }
    }

    /**
     * The indicator shows only when emergency mode is on and the home fragment is not in the
     * container, since MainFragment has its own display. The click listener is reattached on every
     * call.
     */
    private fun checkEmergencyModeOnTopIndicator() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        findViewById<ImageView>(R.id.emergencyModeOnIndicator).setOnClickListener {
            startActivity(Intent(this, EmergencyModeOn::class.java))
        }
        if (sharedPref.isEmergencyModeOn) {
            if (currentFragment is MainFragment) {
                findViewById<ImageView>(R.id.emergencyModeOnIndicator).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.emergencyModeOnIndicator).visibility = View.VISIBLE
            }
        } else {
            findViewById<ImageView>(R.id.emergencyModeOnIndicator).visibility = View.GONE
        }
    }

    /**
     * For non-premium users on the settings tab, the premium label is also hidden; on other tabs
     * it is left as it was. The share icon is shown only on the settings and FAQ tabs.
     */
    private fun checkFreeOrPremiumTag() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (isPremium(this)) {
            findViewById<TextView>(R.id.txtFlipperPremium).show()
            findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).hide()
        } else {
            findViewById<TextView>(R.id.txtFlipperSubHeading).show()
            findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).show()
        }

        // Tapping the tag opens billing with fromSettings set to false. The result comes back
        // through resultLauncher.
        findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).setOnClickListener {
            firebaseAnalytics(this, "home_click_freetrial_icon")
            val intent = Intent(this, RevenueCatBillingActivity::class.java)
            intent.putExtra("isFrom", "mainactivity")
            intent.putExtra("fromSettings", false)
            resultLauncher.launch(intent)
        }

        if (currentFragment is SettingsFragment) {
            if (isPremium(this)) {
                findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).hide()
                findViewById<TextView>(R.id.txtFlipperPremium).show()
            } else {
                findViewById<TextView>(R.id.txtFlipperSubHeading).show()
                findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).show()
                findViewById<TextView>(R.id.txtFlipperPremium).hide()
            }

            findViewById<ImageView>(R.id.shareIcon)?.visibility = View.VISIBLE
        } else if (currentFragment is FAQFragment) {
            findViewById<ImageView>(R.id.shareIcon)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.shareIcon)?.visibility = View.GONE
        }
    }

    /**
     * At most one alerter is shown per call, checked in this order: fake-shutdown reminder, then
     * registration, then website test. The method returns early if it has already run, if
     * emergency mode is on, or if no protection feature is enabled.
     */
    fun checkOnCreateAlerters() {
        if (onCreateTriggered) {
            return
        }
        onCreateTriggered = true

        if (sharedPref.isEmergencyModeOn) {
            return
        }
        // All seven feature flags must be off for this early return to happen.
        if (!sharedPref.fakeShutdownEnabled &&
            !sharedPref.fakeAirplaneMode &&
            !sharedPref.panicButton &&
            !sharedPref.appLock &&
            !sharedPref.intruderSelfie &&
            !sharedPref.lowBatterySms &&
            !sharedPref.collisionDetector
        ) {
            // no protection feature is enabled
            return
        }
        // The fake-shutdown alerter needs that notification in the retention list and fake
        // shutdown still disabled. When it is shown, the registration and website alerters are
        // skipped.
        if (sharedPref.retentionNotifications.contains(RetentionNotifications.NOTIFICATION_ENABLE_FAKE_SHUTDOWN)
        ) {
            if (!sharedPref.fakeShutdownEnabled) {
                createAlerter(RetentionNotifications.NOTIFICATION_ENABLE_FAKE_SHUTDOWN)
                return
            }
        }
        // Registration is not checked against the retention list, so every unregistered user who
        // gets this far sees it.
        if (!isUserRegistered(this)) {
            createAlerter(RetentionNotifications.NOTIFICATION_REGISTER)
        }
        else if (sharedPref.retentionNotifications.contains(RetentionNotifications.NOTIFICATION_TEST_WEBSITE)) {
            createAlerter(RetentionNotifications.NOTIFICATION_TEST_WEBSITE)
        }
    }

    fun checkOnResumeAlerters() {
        if (!onCreateTriggered) {
            return
        }
        // 12 × 60 × 60 × 1000 = 43,200,000 ms. With adRewardDays = 2, the threshold is now + 12 h
        // + 48 h, which is now + 60 h. A subscriptionPeriod earlier than that counts as running
        // out soon.
        val adDuration = 12 * 60 * 60 * 1000
        val recurringAdDuration: Long =
            System.currentTimeMillis() + adDuration.toLong() + sharedPref.adRewardDays.toLong() * 24 * 60 * 60 * 1000

        // The permissions tutorial takes priority over the ad reminder. When it is shown, the
        // method returns before the ad checks.
        if (shouldHelpWithPermissions) {
            if (sharedPref.retentionNotifications.contains(RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL)) {
                createAlerter(RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL)
                shouldHelpWithPermissions = false
                return
            }
        }

        // The ad reminder applies only to basic users, and only after the activate dialog has been
        // recorded as shown.
        if (!adAlertShown && DBUtil.getIsBasicUser() == 1) {
            val hammerDialogShown = DBUtil.getIsActivateHammerDialogShown()
            if (hammerDialogShown) {
                // All four conditions must hold: the period ends before the threshold, emergency
                // mode is off, an ad has been watched, and an emergency has been triggered or the
                // user is registered.
                if (sharedPref.subscriptionPeriod < recurringAdDuration &&
                    !sharedPref.isEmergencyModeOn &&
                    sharedPref.adWatched &&
                    (sharedPref.hasEmergencyBeenTriggered() || isUserRegistered(this))
                ) {
                    adAlertShown = true
                    createAlerter()
                }
            }
        }


    }

    /**
     * Every alerter starts with a dismiss button. Each known type adds a title prefixed by a
     * newline, body text, a click action and a second button that does the same thing. A null type
     * builds the ad reminder, which has no title. Any other type shows only the dismiss button.
     */
    fun createAlerter(notificationType: RetentionNotifications? = null) {
        var alerter = Alerter.create(this)
            .addButton(getString(R.string.dismiss), R.style.AlertButton) {
                Alerter.hide()
            }
        when (notificationType) {
            RetentionNotifications.NOTIFICATION_REGISTER -> {
                alerter = alerter.setTitle("\n${getString(R.string.ret_not_register_title)}")
                    .setText(getString(R.string.ret_not_register_desc))
                    .setOnClickListener {
                        Alerter.hide()
                        startActivity(Intent(this, SignUpActivity::class.java))
                    }
                    .addButton(getString(R.string.signup_heading), R.style.AlertButton) {
                        Alerter.hide()
                        startActivity(Intent(this, SignUpActivity::class.java))
                    }
            }
            RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL -> {
                alerter = alerter.setTitle("\n${getString(R.string.ret_not_permissions_tutorial_title)}")
                    .setText(getString(R.string.ret_not_permissions_tutorial_desc))
                    .setOnClickListener {
                        Alerter.hide()
                        openPermissionsTutorial()
                    }
                    .addButton(getString(R.string.watch_tutorial), R.style.AlertButton) {
                        Alerter.hide()
                        openPermissionsTutorial()
                    }
            }
            RetentionNotifications.NOTIFICATION_ENABLE_FAKE_SHUTDOWN -> {
                alerter = alerter.setTitle("\n${getString(R.string.ret_not_fake_shutdown_title)}")
                    .setText(getString(R.string.ret_not_fake_shutdown_desc2))
                    .setOnClickListener {
                        Alerter.hide()
                        testFakeShutdown()
                    }
                    .addButton(getString(R.string.test_fake_shutdown), R.style.AlertButton) {
                        Alerter.hide()
                        testFakeShutdown()
                    }
            }
            RetentionNotifications.NOTIFICATION_TEST_WEBSITE -> {
                alerter = alerter.setTitle("\n${getString(R.string.ret_not_website_title)}")
                    .setText(getString(R.string.ret_not_website_desc))
                    .setOnClickListener {
                        Alerter.hide()
                        openWebsite()
                    }
                    .addButton(getString(R.string.website), R.style.AlertButton) {
                        Alerter.hide()
                        openWebsite()
                    }
            }
            // The ad-reminder alerter and its watch-ads button both open billing with fromSettings
            // set to false, matching the "watchads" deep link.
            null -> {
                alerter = alerter.setText("\n${getString(R.string.multiple_ads_alert_desc)}")
                    .setOnClickListener {
                        Alerter.hide()
                        val intent = Intent(this, RevenueCatBillingActivity::class.java)
                        intent.putExtra("isFrom", "mainactivity")
                        intent.putExtra("fromSettings", false)
                        resultLauncher.launch(intent)
                    }
                    .addButton(getString(R.string.watch_ads), R.style.AlertButton) {
                        Alerter.hide()
                        val intent = Intent(this, RevenueCatBillingActivity::class.java)
                        intent.putExtra("isFrom", "mainactivity")
                        intent.putExtra("fromSettings", false)

                        resultLauncher.launch(intent)
                    }
            }
            else -> {}
        }
        // Display is deferred through showAlerter, so the banner appears after its delay rather
        // than immediately.
        showAlerter(alerter)
    }

    /**
     * If the home fragment is not showing, it selects the home tab and tries again every 500 ms
     * until MainFragment is in the container. Then it turns on the fake-shutdown switch so the
     * fragment reacts to it.
     */
    private fun testFakeShutdown() {
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) !is MainFragment) {
            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
            bottomNavigationView.selectedItemId = R.id.nav_home
            // Looper.myLooper()!! needs a looper on the calling thread. The callers here run on
            // the main thread.
            Handler(Looper.myLooper()!!).postDelayed({ testFakeShutdown() }, 500)
            return
        }
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        val mainFragment = currentFragment as MainFragment
        val fakeShutDownSwitch =
            mainFragment.rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch)
        fakeShutDownSwitch.isChecked = true
    }

    /**
     * Waits 2000 ms before showing, and skips showing if the activity is finishing by then.
     * Infinite duration keeps the banner up until it is swiped away or a button hides it.
     */
    private fun showAlerter(alerter: Alerter) {
        Handler(Looper.myLooper()!!).postDelayed({
            if (!isFinishing) {
                val drawable =
                    ResourcesCompat.getDrawable(resources, R.drawable.custom_alerter, null)
                alerter.setBackgroundDrawable(drawable!!)
                    .enableSwipeToDismiss()
                    .enableInfiniteDuration(true)
                    .show()
            }
        }, 2000)
    }

    /**
     * Opens VideoPortrait with the fake-shutdown guide string under the extra key
     * VIDEO_TO_DISPLAY2.
     */
    private fun openPermissionsTutorial() {
        val openVideos = Intent(this, VideoPortrait::class.java)
        openVideos.putExtra(
            "VIDEO_TO_DISPLAY2",
            getString(R.string.fake_shutdown_guide)
        )
        startActivity(openVideos)
    }

    /**
     * startActivity throws when no app can handle the ACTION_VIEW link. The catch turns that into
     * an error toast.
     */
    private fun openWebsite() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_dashboard)))
            startActivity(intent)
        } catch (e: Exception) {
            toast(this, getString(R.string.opening_website_error))
        }
    }

    /**
     * CLEAR_TOP with NEW_TASK removes any activities above an existing LoginActivity in its task,
     * instead of stacking a new copy on top.
     */
    private fun launchLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Extra keys read from the launch intent in onCreate. Senders should use these constants,
     * because some values differ from the names, such as OPEN_EMERGENCY_CONTACTS.
     */
    companion object {
        const val SHOW_GETSTARTED = "SHOW_GETSTARTED"
        const val OPEN_EMERGENCY_CONTACTS = "OPEN_EMERGENCY_CONTACT"
        const val OPEN_SIGN_UP = "OPEN_SIGN_UP"
        const val OPEN_PERMISSIONS_VIDEO = "OPEN_PERMISSIONS_VIDEO"
        const val OPEN_WEBSITE = "OPEN_WEBSITE"
        const val OPEN_SUBSCRIPTION_WITH_PROMOTION = "OPEN_SUBSCRIPTION_WITH_PROMOTION"
        const val OPEN_INVITE_CODE = "OPEN_INVITE_CODE"
        const val NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED"
    }

    /**
     * Hiding the navigation is applied again whenever the window regains focus, for example after
     * a dialog closes, since the system bars can come back while focus is elsewhere.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            this.window?.hideNavigation()
        }
    }

    /**
     * preserveFragmentState runs first, so the tab and top-bar state are in place before the
     * get-started icon and the user-state check update the screen.
     */
    public override fun onResume() {
        super.onResume()
        this.window?.hideNavigation()
        preserveFragmentState()
        manageBottomGetStartedProgress()
        checkResumedUserstate()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Schedules the reminder alarms before teardown. The post-install ads alarm is scheduled only
     * for users who are neither premium nor paid-country users. The banner-animation flags are
     * reset so both banners animate again next time.
     */
    override fun onDestroy() {
        // reminders worker
        scheduleAlarm(this, "IS_5_MINUTES")

        if (!isPremium(this) && !isPaidCountryUsers(this)) {
            scheduleAlarm(this, "NOT_WATCHED_ADS_POST_INSTALL")
        }

        setEmergencyModeScreenViewed(false)

        activateHammerDialog?.dismiss()
        watchRewardedAdDialog?.dismiss()
        setShouldAnimateDeviceNoLongerProtectedBanner(true)
        setShouldAnimateHammerIsProtectingYouBanner(true)
        super.onDestroy()
    }

    /**
     * A null or empty DEEPLINK_DATA_KEY is ignored. Otherwise DeeplinkHandler parses the string
     * and calls handleInternalDeeplink with each component it produces.
     */
    private fun initInternalDeepLinking(intent: Intent) {

        // for internal deeplinks after clicking the notifications
        val data = intent.getStringExtra("DEEPLINK_DATA_KEY")

        if (data != null && data.isNotEmpty()) {
            val deeplinkHandler = DeeplinkHandler(this)
            deeplinkHandler.handleDeepLink(
                data,
                CommonDeeplinkLogger
            ) { link: DeeplinkComponent ->
                handleInternalDeeplink(
                    link
                )
            }

            //Clear the data of the intent after processing notification
            getIntent().replaceExtras(Bundle())
        }
    }

    /**
     * Matching uses lowercase(Locale.ROOT), so "FakeShutdown" and "fakeshutdown" behave the same
     * on any device locale. A link with no matching name does nothing.
     */
    private fun handleInternalDeeplink(linkComponent: DeeplinkComponent) {
        Log.v("DashboardActivityInternal", "link component--> $linkComponent")
        when (linkComponent.deeplink.lowercase(Locale.ROOT)) {
            "isrequiredgetstarted" -> {
                Log.d("HammerGetStarted", "isrequiredgetstarted")
                gotoGetStarted()
            }
            "subscription" -> {
                firebaseAnalytics(this, "click_subscription")
                val intent = Intent(this, RevenueCatBillingActivity::class.java)
                intent.putExtra("isFrom", "mainactivity")
                intent.putExtra("fromSettings", true)
                resultLauncher.launch(intent)
            }
            "watchads" -> {
                val intent = Intent(this, RevenueCatBillingActivity::class.java)
                intent.putExtra("isFrom", "mainactivity")
                intent.putExtra("fromSettings", false)

                resultLauncher.launch(intent)
            }
            "support" -> {
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigationView.selectedItemId = R.id.nav_faq
            }
            "contactaccess" -> {
                firebaseAnalytics(this, "click_contact_access")
                startActivity(Intent(this, EmergencyContactsAccess::class.java))
            }
            "addemergencycontact" -> {
                startActivity(Intent(this, AddEmergencyContact::class.java))
            }
            "fakeshutdown" -> {
                startActivity(Intent(this, FakeShutdownSettings::class.java))
            }
            "fakeairplanemode" -> {
                startActivity(Intent(this, FakeAirplaneModeSettings::class.java))
            }
            "fakeairplane" -> {
                startActivity(Intent(this, FakeAirplaneModeSettings::class.java))
            }
            "panicbutton" -> {
                startActivity(Intent(this, PanicButtonSettings::class.java))
            }
            "intruderselfie" -> {
                startActivity(Intent(this, IntruderSelfieSettings::class.java))
            }
            "lowbattery" -> {
                startActivity(Intent(this, LowBatterySettings::class.java))
            }
            "carcollision" -> {
                startActivity(Intent(this, CarCollisionDetectorSettings::class.java))
            }
            "lockapps" -> {
                startActivity(Intent(this, AppLockMenu::class.java))
            }
            "camouflage" -> {
                startActivity(Intent(this, CalculatorSettings::class.java))
            }
            "activepermissions" -> {
                startActivity(Intent(this, ActivePermissionsActivity::class.java))
            }
            "openemergencycontact" -> {
                startActivity(Intent(this, EmergencyContactsActivity::class.java))
            }
            "opensupport" -> {
                val bottomNavigationView =
                    findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigationView.selectedItemId = R.id.nav_settings
            }
            "findphone" -> {
                firebaseAnalytics(this, "findphone_nudge_click_trynow")

                // Check if the user is registered
                if (isUserRegistered(this)) {
                    findmyphoneLauncher.launch(Intent(this, TrackPhoneDetailsActivity::class.java))
                } else {
                    // Redirect to LoginActivity
                    sharedPref.redirectToFindPhoneDetailsRequired = true
                    Intent(this, LoginActivity::class.java).also { intent ->
                        startActivity(intent)
                    }
                }
            }
            "homewebsite" -> {
                // This link needs Play services. Without them, a single alertDialog explains the
                // problem and the handler returns.
                if (!playServicesAvailable(this)) {
                    alertDialog(
                        1,
                        getString(R.string.play_services_missing_title),
                        getString(R.string.play_services_missing_desc),
                        getString(R.string.ok)
                    )
                    return
                }
                // Unregistered users go to SignUpActivity with DIALOG_NEEDED. Registered users get
                // the website dashboard, with a toast if no app can open it.
                if (!isUserRegistered(this)) {
                    val intent = Intent(applicationContext, SignUpActivity::class.java)
                    intent.putExtra("DIALOG_NEEDED", true)
                    startActivity(intent)
                } else {
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.website_dashboard))
                        )
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.opening_website_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            "simcard" -> {
                firebaseAnalytics(this, "click_sim_card")
                // Without READ_PHONE_STATE only the request is made. Each path logs its own
                // analytics event first.
                if (isPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    firebaseAnalytics(this, "contact_permission_granted")
                    startActivity(Intent(this, SimSelection::class.java))
                } else {
                    firebaseAnalytics(this, "contact_permission_not_granted")
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        READ_PHONE_PERMISSION
                    )
                }

            }
        }
    }

    // for handling internal deeplink for notifications
    public override fun onNewIntent(intent: Intent?) {
        // Only intents that carry DEEPLINK_DATA_KEY are routed. Any exception during handling is
        // swallowed.
        super.onNewIntent(intent)
        intent?.let {
            try {
                if (it.hasExtra("DEEPLINK_DATA_KEY")) {
                    initInternalDeepLinking(intent)
                }
            } catch (e: Exception){

            }
        }
    }

    // Opens a popup
    private fun alertDialog(
        whereTo: Int,
        title: String,
        text: String,
        positive: String,
        negative: String? = null
    ) {
        // Check if dialog is already visible
        if (dialog != null) return

        // setAlertDialog returns the dialog and its two button views. Both buttons dismiss it, and
        // dismissDialog's return value is stored back into dialog.
        var textViews: Pair<TextView, TextView>
        setAlertDialog(
            this, title, text, positive, negative
        ).let {
            dialog = it.first
            textViews = it.second
        }

        textViews.first.setOnClickListener {
            dialog = dismissDialog(dialog)
        }
        textViews.second.setOnClickListener {
            dialog = dismissDialog(dialog)
        }

        dialog?.show()
        // The dismiss listener clears dialog, which lets the guard at the top of alertDialog allow
        // the next popup.
        dialog?.setOnDismissListener {
            dialog = null
        }
    }

    /**
     * Parses the BlockingPackagesList remote-config value as a JSON array of package names. If any
     * installed app matches one, it shows a toast and finishes. Invalid or empty config makes Gson
     * fail or return nothing, and the catch leaves the activity running. getInstalledApplications
     * lists only the packages the platform's visibility rules let this app see.
     */
    private fun detectCloning() {
        try {
            var pkgs = ArrayList<String>()
            val cloneList = remoteConfig.getString("BlockingPackagesList")
            val gson = Gson()
            pkgs = gson.fromJson(cloneList, ArrayList::class.java) as ArrayList<String>
            val installedApps = packageManager.getInstalledApplications(0)

            for (appInfo in installedApps) {
                for (pkg in pkgs) {
                    if (appInfo.packageName == pkg) {
                        Toast.makeText(applicationContext, "Cloned app Identified, Closing App.", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The request is made only when notifications are disabled. Its outcome arrives in
     * onRequestPermissionsResult under PERMISSION_ALL.
     */
    fun getnotificationPermissions() {
        val notificationManagerCompat: NotificationManagerCompat =
            NotificationManagerCompat.from(this)
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PERMISSION_ALL
            )
        }
    }

    /**
     * Same tag logic as the top of checkFreeOrPremiumTag, except that non-premium users always get
     * the premium label hidden, whatever tab is showing.
     */
    fun setBasicFreePremiumFlag() {
        if (isPremium(this)) {
            findViewById<TextView>(R.id.txtFlipperPremium).show()
            findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).hide()
        } else {
            findViewById<TextView>(R.id.txtFlipperSubHeading).show()
            findViewById<TextView>(R.id.txtFlipperPremium).hide()
            findViewById<LinearLayout>(R.id.freeOrPremiumUserTagContainer).show()
        }
    }

    /**
     * Reselects the tab saved in lastFragmentid through the navigation listener. That id only ever
     * holds "click_home", "click_support" or "click_settings", and any other value leaves the
     * current tab alone. The tag and the emergency indicator are then refreshed.
     */
    fun preserveFragmentState() {
        when (lastFragmentid) {
            "click_home" -> {
                val bottomNavigationView =
                    findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigationView.selectedItemId = R.id.nav_home
            }
            "click_support" -> {
                val bottomNavigationView =
                    findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigationView.selectedItemId = R.id.nav_faq
            }
            "click_settings" -> {
                val bottomNavigationView =
                    findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigationView.selectedItemId = R.id.nav_settings
            }
        }
        setBasicFreePremiumFlag()
        checkEmergencyModeOnTopIndicator()
    }

    override
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Reaches the nudge check after the notification prompt whether it was granted or denied.
        if (requestCode == PERMISSION_ALL) {
            checkLostMyPhoneNudge()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The bottom sheet cannot be cancelled, so only its two buttons close it. "Try now" follows
     * the same registered-or-login routing as the find-phone tab and deep link.
     */
    private fun showNudgeForTrackMyPhone() {
        firebaseAnalytics(this, "findphone_nudge_viewed")
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        dialog.setContentView(R.layout.find_my_phone_nudge_bottom_sheet)
        dialog.setCancelable(false)

        val btnLater = dialog.findViewById<AppCompatButton>(R.id.btnLater)
        btnLater!!.setOnClickListener {
            firebaseAnalytics(this, "findphone_nudge_click_trylater")
            // Dismissing only while the activity is not finishing and the sheet is showing avoids
            // dismissing a dialog whose window is already gone.
            if(!this.isFinishing && dialog.isShowing) {
                dialog.dismiss()
            }
        }

        val btnTryNow = dialog.findViewById<AppCompatButton>(R.id.btnTryNow)
        btnTryNow!!.setOnClickListener {
            dialog.dismiss()
            firebaseAnalytics(this, "findphone_nudge_click_trynow")
            // Check if the user is registered
            if (isUserRegistered(this)) {
                findmyphoneLauncher.launch(Intent(this, TrackPhoneDetailsActivity::class.java))
            } else {
                // Redirect to LoginActivity
                sharedPref.redirectToFindPhoneDetailsRequired = true
                Intent(this, LoginActivity::class.java).also { intent ->
                    startActivity(intent)
                }
            }
        }

        if(!this.isFinishing && !dialog.isShowing ) {
            dialog.show()
        }
    }

    /**
     * The one-shot flag on HammerApp is cleared before the sheet shows, so each time the flag is
     * set leads to one nudge. The seen counter is increased by one each time.
     */
    private fun checkLostMyPhoneNudge() {
        val shouldShow: Boolean = HammerApp.isShowNudgeForTrackMyPhone()
        if(shouldShow) {
            HammerApp.setShowNudgeForTrackMyPhone(false)
            DBUtil.setIsEverTrackMyPhoneDetailsseenCounter(DBUtil.getIsEverTrackMyPhoneDetailsseenCounter()+1)
            showNudgeForTrackMyPhone()
        }
    }

    /**
     * Spins the view a full 360° about its own centre every 2500 ms. The linear interpolator keeps
     * the speed constant, and INFINITE with RESTART loops it without reversing.
     */
    fun animateColorsBottomSheetCircle() {
        val rotate = RotateAnimation(
            0F,
            360F,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        with(rotate) {
            duration = 2500
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }
        findViewById<ImageView>(R.id.viewRoundedBg).startAnimation(rotate)
    }

    // implementing consent ump
    private fun umpConsent() {
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // Consent information is refreshed on each call. Only after a successful update is the
        // form loaded and shown, and only if the library says it is required. Both failure paths
        // only log the error code and message.
        consentInformation =
            UserMessagingPlatform.getConsentInformation(this)
        consentInformation?.requestConsentInfoUpdate(
            this,
            params,
            {
                Log.d("DigitalClockScreenUMP", "about to load and show")
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this,
                    ConsentForm.OnConsentFormDismissedListener { loadAndShowError: FormError? ->
                        Log.d("DigitalClockScreenUMP", "idk if it showed...");
                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            Log.w(
                                "DigitalClockScreenUMP", String.format(
                                    "%s: %s",
                                    loadAndShowError.errorCode,
                                    loadAndShowError.message
                                )
                            )
                        }
                    }
                )
            },
            { requestConsentError: FormError ->

                // Consent gathering failed.
                Log.w(
                    "DigitalClockScreenUMP", String.format(
                        "%s: %s",
                        requestConsentError.errorCode,
                        requestConsentError.message
                    )
                )
            }
        )
    }

    /**
     * Parse or routing errors are caught, so a bad link string never crashes the click.
     */
    override fun onButtonClick(deepLink: String) {
        // A link that fails to parse or open is ignored.
        try {
            val deepLinkHandler = DeeplinkHandler(this)

            deepLinkHandler.handleDeepLink(
                deepLink,
                CommonDeeplinkLogger
            ) { link: DeeplinkComponent ->
                handleInternalDeeplink(
                    link
                )
            }
        } catch (e: Exception){

        }
    }

    // get started progress bar stuff
    private fun initObserver() {
        // The ring starts at 5 and gains 20 for each completed step. With emergencyContact and
        // setupAccount done, progress is 5 + 20 + 20 = 45. The value is recomputed on every
        // emission.
        val countLiveData = getStartedViewModel.getStartedEntity
        countLiveData.observe(this) { getStartedEntity ->
            var progress = 5;

            if (getStartedEntity.emergencyContact)
                progress += 20

            if (getStartedEntity.activateProtection)
                progress += 20

            if (getStartedEntity.setupAccount)
                progress += 20

            if (getStartedEntity.enableFakeShutdown)
                progress += 20

            if (getStartedEntity.trackWebsiteData)
                progress += 20

            setupGetStartedProgressBarValue(progress)
        }
    }

    /**
     * Passing true animates the ring from its current value to the new one.
     */
    fun setupGetStartedProgressBarValue(progressValue: Int) {
        findViewById<CircularProgressIndicator>(R.id.progressGetStarted)
            .setProgress(progressValue, true)
    }

    /**
     * Reads the get-started flag. 0 removes the get-started nav item. 1 shows the floating icon. 2
     * removes the nav item and, when the animate flag is set, uploads emergency contacts, shows
     * the icon and runs the progress update 500 ms later. Any other value changes nothing.
     */
    fun manageBottomGetStartedProgress() {
        Log.e("GET_STARTED_DETAILS", "${DBUtil.getshowGetStartedFlag()}")

        val showGetStarted = DBUtil.getshowGetStartedFlag()
        if (showGetStarted != null && showGetStarted == 0)
            findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.removeItem(R.id.nav_get)

        // item order based on get started data
        val goGetStarted = DBUtil.getshowGetStartedFlag()
        if (goGetStarted != null && goGetStarted == 1) {
            findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon).visibility = View.VISIBLE
        } else {
            val isShouldShowGetStarted = DBUtil.getshowGetStartedFlag()
            if (isShouldShowGetStarted != null && isShouldShowGetStarted == 2) {

                // remove navbar get started
                findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.removeItem(R.id.nav_get)

                val animateandHideNavbarFlag = DBUtil.getAnimateAndHideGetStarted()
                if (animateandHideNavbarFlag) {
                    updateEmergencyContactsOnServer()

                    findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon).visibility = View.VISIBLE

                    // animate to show that progressbar is being updated in bottomsheet
                    val job = Job()
                    // The scope runs on Main, so delay suspends without blocking the UI thread,
                    // and withContext(Dispatchers.Main) stays on that same dispatcher.
                    val scope = CoroutineScope(Dispatchers.Main + job)
                    scope.launch {
                        delay(500) // Delay for half a second
                        withContext(Dispatchers.Main) {
                            getStartedProgressUpdate(this@MainActivity)
                        }
                    }
                } //end of animate
            }
        }
    }

    /**
     * Unlike the floating icon, this passes isFromGetStarted = true. The result still comes back
     * through resultLauncherGetStarted.
     */
    fun gotoGetStarted() {
        firebaseAnalytics(this, "home_getstarted_clicked")
        Log.d("HammerGetStarted", "gotoGetStarted()")
        val intent = Intent(this, GetStartedActivity::class.java)
        intent.putExtra("isFromGetStarted", true)
        resultLauncherGetStarted.launch(intent)
    }

    /**
     * Calls the introInfo callable and reads promocodeactive, isForceUpdate and the migrate map
     * from it. When migrate.enabled is false, it checks for an update, immediate with code 1 if
     * forced or flexible with code 2 otherwise. When enabled is anything else, it shows the
     * migration dialog. Any parse or cast failure is swallowed.
     */
    private fun getServerInfoDebug() {
        val getInfoFunction = FirebaseFunctions.getInstance().getHttpsCallable("introInfo")
        getInfoFunction.call()
            .addOnSuccessListener { result ->
                try {
                    val introductionResp =
                        result.data as HashMap<String, Any>

                    // toString().toBoolean() is true only for "true" in any letter case. A missing
                    // key becomes "null" and so reads as false.
                    sharedPref.isPromoCodeActive = introductionResp["promocodeactive"].toString().toBoolean()
                        val isforceUpdate =
                            introductionResp["isForceUpdate"].toString().toBoolean()
                        val migrationObject = introductionResp["migrate"] as HashMap<String, Any>
                        // Only an explicit Boolean false takes the update path. A missing
                        // "enabled" reaches the migration branch, where casting a missing title to
                        // String throws, so nothing is shown.
                        if (migrationObject["enabled"] == false) {
                            if (isforceUpdate) {
                                checkUpdateAvailable(AppUpdateType.IMMEDIATE, 1)
                            } else {
                                checkUpdateAvailable(AppUpdateType.FLEXIBLE, 2)
                            }
                        }else{
                            alertDialogUpdate(
                                4,
                                migrationObject["title"] as String,
                                migrationObject["message"] as String,
                                migrationObject["cta"] as String,
                                appPackageName = migrationObject["appPackageName"] as String
                            )
                        }

                } catch (e: Exception) {

                }
            }
    }
    private fun  alertDialogUpdate(
        whereTo: Int,
        title: String,
        description: String,
        positive: String,
        negative: String? = null,
        appPackageName: String
    ) {

        var textViews: Pair<TextView, TextView?>
        setAlertDialog(
            this, title, description, positive, negative
        ).let {
            mDialog = it.first

            textViews = it.second
        }
        mDialog?.setCancelable(false)
        textViews.first.setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (e: Exception) {

            }
        }

        mDialog?.show()

    }
    /**
     * The install-state listener is registered before update info is requested, so download
     * progress from a flexible update is not missed.
     */
    private fun checkUpdateAvailable(updateType: Int, requestCode: Int) {
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        val listener = InstallStateUpdatedListener { state ->
            // After a flexible update is downloaded, ask the user to restart the app.
            if (state.installStatus() == InstallStatus.DOWNLOADED && requestCode == 2) {
                // The snackbar is anchored to the toolbar view. LENGTH_INDEFINITE keeps the
                // restart prompt up until it is acted on. completeUpdate installs the downloaded
                // update and restarts the app.
                Snackbar.make(
                    findViewById<Toolbar>(R.id.toolbar),
                    "This app is updated.",
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    setAction("Restart Now") { appUpdateManager.completeUpdate() }
                    show()
                }
            }
        }

        appUpdateManager.registerListener(listener)
        // Unregistering on ON_DESTROY keeps appUpdateManager from holding a listener that refers
        // to a destroyed activity.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) appUpdateManager.unregisterListener(listener)
        })
        // Starts the update flow when one is available and allowed, else goes on to get-started
        // or permissions.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(
            CheckUpdateAvailableCallback(updateType, appUpdateManager, this, requestCode)::invoke
        )
    }



    /**
     * Request code 1 comes from the IMMEDIATE update started in checkUpdateAvailable, so cancelling
     * a forced update closes every activity in the task.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 1 && resultCode== Activity.RESULT_CANCELED )
            finishAffinity()
        super.onActivityResult(requestCode, resultCode, data)
    }



    /**
     * Copies each stored emergency contact into the server model and wraps them in Data with the
     * label "Emergency Contacts", an empty second field and the user's email. The call's outcome
     * is only logged, and any exception while building the request is swallowed.
     */
    fun updateEmergencyContactsOnServer() {
        try {
            val emergencyContactsList =
                sharedPref.emergencyContacts
            val emergencyContacts = mutableListOf<EmergencyContacts>()

            for (emergencyContact in emergencyContactsList) {
                emergencyContacts.add(
                    EmergencyContacts(
                        emergencyContact.countryCode,
                        emergencyContact.name,
                        emergencyContact.notifyStatus,
                        emergencyContact.phoneNumber
                    )
                )
            }

            val addUpdateUser =
                Data(
                    "Emergency Contacts",
                    "",
                    getEmail(this),
                    emergencyContacts.toList()
                )

            // send the emergency contacts to the server
            val getInfoFunction =
                FirebaseFunctions.getInstance()
                    .getHttpsCallable("addUpdatedUserInfo")
            // Gson produces the JSON text, and JSONObject turns it into a payload the callable can
            // send.
            getInfoFunction.call(JSONObject(Gson().toJson(addUpdateUser)))
                .addOnCompleteListener {
                    try {
                        // On a failed task, reading result throws. The catch prints that
                        // exception, while the failure listener below logs the message.
                        Log.d("errror", "${it.result!!.data}")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .addOnFailureListener {
                    it.localizedMessage?.let { it1 -> Log.e("errror", it1) }
                }
        } catch (e: Exception) {

        }
    }
}
