/*
 * Runs an onboarding checklist of four steps: sign in, add an emergency contact, activate
 * protection and track website data. A LiveData entity from GetStartedViewModel decides which
 * steps are shown as completed and which as active. When all three of its flags are true, the
 * activity records completion through DBUtil, returns RESULT_OK and finishes. Tutorial video rows
 * appear only after a Remote Config fetch supplies their URLs. The static isContinuousFlow is
 * loaded from DBUtil in onCreate and cleared on completion and in onDestroy.
 */
package com.garnetia.GetStarted

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garnetia.EmergencyContacts.EmergencyContactsActivity
import com.garnetia.Main.LoginActivity
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.*
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.activeprotection.ActivePermissionsActivity
import com.garnetia.activeprotection.ActiveProtectionActivity
import com.garnetia.customwebview.CustomWebviewActivity
import com.garnetia.db.DBUtil
import com.garnetia.models.GetStartedVideoUrlsModel
import com.garnetia.reminder.SetReminderActivity
import com.garnetia.room.entity.GetStartedEntity
import com.garnetia.videoplayer.VideoPlayerActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class GetStartedActivity : AppCompatActivity() {
    companion object {
        /**
         * Held in the companion, so a single value is shared by every instance of this activity
         * and outlives any one of them.
         */
        var isContinuousFlow = false
    }

    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Once set to true, the observer ignores all later emissions, so the completion sequence runs
     * at most once per instance.
     */
    private var getStartedCompleted = false
    /**
     * Latest entity received by the observer. It is null until the first emission, and the
     * btnGotIt handler relies on it being set.
     */
    private var getStartedEntity: GetStartedEntity? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private val getStartedViewModel: GetStartedViewModel by viewModel()
    /**
     * Both permission flags are written once, by areReminderPermissionsGranted in onCreate.
     * Nothing shown here refreshes them when the user returns from Settings.
     */
    var drawOverOtherAppsGranted = false
    var scheduledAlarmsGranted = false
    /**
     * Initialised when the activity object is constructed, before onCreate runs.
     */
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)
        firebaseAnalytics(this, "getstarted_s1_viewed")

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarGet))
        supportActionBar?.setTitle(R.string.get_started)
        supportActionBar?.setTitle(getString(R.string.get_started))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        sharedPref = SharedPrefUtils(this)
        // Copied into the shared companion flag on every creation, including re-creation after a
        // configuration change, because onDestroy resets it.
        isContinuousFlow = DBUtil.getGetStartedContinuousFlow()

        findViewById<AppCompatButton>(R.id.btnAddContact).setOnClickListener {
            firebaseAnalytics(this, "getstarted_s1_add_contact_clicked")
            gotoEmergencyContactActivity()
        }
        findViewById<CardView>(R.id.llSetDailyReminder).setOnClickListener {
            val intent = Intent(this, SetReminderActivity::class.java)
            startActivity(intent)
            // Finishing here means that backing out of SetReminderActivity does not return to this
            // screen.
            finish()
        }

        // LiveData delivers values only once the lifecycle reaches STARTED, which is after
        // onCreate returns. The observer's no-op header listeners therefore replace the ones set
        // by setOnClickListeners below, even though that call comes second.
        initObserver()
        setOnClickListeners()

        // The listener is tied to this activity, so it is dropped if the activity is destroyed
        // before the fetch completes. A failed fetch leaves the video rows untouched.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) {
            if (it.isSuccessful) {
                val getStartedVideoUrlsType = object : TypeToken<GetStartedVideoUrlsModel>() {}.type
                val getStartedVideoUrlsModelObj = Gson().fromJson<GetStartedVideoUrlsModel>(
                    remoteConfig.getString("GetStartedVideoUrls"),
                    getStartedVideoUrlsType
                )
                // Gson returns null for an empty JSON string, so a blank config value skips the
                // video setup instead of reaching manageGetStartedVideoUrls.
                getStartedVideoUrlsModelObj?.let {
                    manageGetStartedVideoUrls(getStartedVideoUrlsModelObj)
                }
            }
        }

        areReminderPermissionsGranted()

        // The enabled callback takes over every back press. The screen closes only through
        // showInterstitialAd, and unlike the toolbar Up button it sets no result.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showInterstitialAd()
            }
        })
    }

    private fun showInterstitialAd() {
        // Subscribed users without premium are routed through the ad helper with finish as the
        // callback, so the activity closes only when the helper invokes it. Everyone else leaves
        // immediately.
        if (isSubscribed(this) && !isPremium(this)) {
            AdMobBackFillHelper.setAdMobBackFillInitData(this, "INTERSTITIAL_AD") { finish() }
        } else {
            finish()
        }
    }

    private fun areReminderPermissionsGranted() {
        drawOverOtherAppsGranted = Settings.canDrawOverlays(this)

        // The exact alarm permission is only checked from Android 14 on
        scheduledAlarmsGranted = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) true
        else isScheduledAlarmPermissionGranted(this)

        if (!scheduledAlarmsGranted || !drawOverOtherAppsGranted)
            // Any exception from the lookup or show() is swallowed, so the card simply stays in
            // its layout state.
            try {
                if (!isPremium(this)) {
                    (findViewById(R.id.llSetDailyReminder) as CardView).show()
                }
            } catch (e: Exception) {
            }
    }

    fun manageGetStartedVideoUrls(getStartedVideoUrlsModel: GetStartedVideoUrlsModel) {
        // Each URL is handled on its own. A non-empty one shows its row and launches
        // VideoPlayerActivity with the URL under the extra key "GetStartedVideoUrls", while an
        // empty one leaves the row as laid out.
        if (getStartedVideoUrlsModel.EmergencyContactVideoUrl.length > 0) {
            findViewById<LinearLayout>(R.id.llEmergencyVideo).show()
            findViewById<LinearLayout>(R.id.llEmergencyVideo).setOnClickListener {
                firebaseAnalytics(this, "getstarted_s1_video_tutorial_viewed")
                val intent = Intent(this, VideoPlayerActivity::class.java)
                intent.putExtra("GetStartedVideoUrls", getStartedVideoUrlsModel.EmergencyContactVideoUrl)
                startActivity(intent)
            }
        }

        if (getStartedVideoUrlsModel.ActivateProtectionVideoUrl.length > 0) {
            findViewById<LinearLayout>(R.id.llActivateProtectionVideo).setOnClickListener {
                firebaseAnalytics(this, "getstarted_s2_video_tutorial_viewed")
                val intent = Intent(this, VideoPlayerActivity::class.java)
                intent.putExtra("GetStartedVideoUrls", getStartedVideoUrlsModel.ActivateProtectionVideoUrl)
                startActivity(intent)
            }
            findViewById<LinearLayout>(R.id.llActivateProtectionVideo).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // The Up button reports RESULT_CANCELED, whereas only full completion of the checklist
            // reports RESULT_OK.
            setResult(Activity.RESULT_CANCELED)
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun initObserver() {
        // Each emission redraws the steps from the entity's flags. For example, with
        // emergencyContact and activateProtection true but trackWebsiteData false, sign-in,
        // emergency and protection are all marked completed and the tracking step is opened, but
        // the activity stays.
        getStartedViewModel.getStartedEntity.observe(this) { getStartedEntity ->
            if (!getStartedCompleted) {
                this@GetStartedActivity.getStartedEntity = getStartedEntity
                // An unregistered user sees only the sign-in step activated, with its button
                // opening LoginActivity; the entity's flags are not consulted on this path.
                if (!isUserRegistered(this@GetStartedActivity)) {
                    (findViewById(R.id.imgSignIn) as ImageView).active(this@GetStartedActivity)
                    (findViewById(R.id.btnSignInProtection) as AppCompatButton).setOnClickListener {
                        startActivity(Intent(this@GetStartedActivity, LoginActivity::class.java))
                    }
                } else {
                    (findViewById(R.id.llSignInInternal) as LinearLayout).hide()
                    (findViewById(R.id.imgSignIn) as ImageView).completed(this@GetStartedActivity)
                    (findViewById(R.id.txtSignIn) as TextView).setTextColor(getColor(R.color.grey))
                    (findViewById(R.id.llEmergencyInternal) as LinearLayout).show()
                    (findViewById(R.id.imgEmergenncy) as ImageView).active(this@GetStartedActivity)
                    (findViewById(R.id.txtEmergency) as TextView).setTextColor(getColor(R.color.white))
                    // Protection is offered only after the emergency contact exists; otherwise its
                    // header is disabled so it cannot be expanded early.
                    if (getStartedEntity.emergencyContact) {
                        (findViewById(R.id.llEmergencyInternal) as LinearLayout).hide()
                        (findViewById(R.id.imgEmergenncy) as ImageView).completed(this@GetStartedActivity)
                        (findViewById(R.id.txtEmergency) as TextView).setTextColor(getColor(R.color.grey))
                        if (getStartedEntity.activateProtection) {
                            (findViewById(R.id.llActivateProtectionInternal) as LinearLayout).hide()
                            (findViewById(R.id.imgActivateProtection) as ImageView).completed(this@GetStartedActivity)
                            (findViewById(R.id.txtActivateProtection) as TextView).setTextColor(getColor(R.color.grey))
                        } else {
                            // Logged on every emission that reaches this branch, so the event can
                            // repeat while the step stays open.
                            firebaseAnalytics(this@GetStartedActivity, "getstarted_s2_viewed")
                            (findViewById(R.id.llActivateProtectionInternal) as LinearLayout).show()
                            (findViewById(R.id.imgActivateProtection) as ImageView).active(
                                this@GetStartedActivity
                            )
                            (findViewById(R.id.txtActivateProtection) as TextView).setTextColor(getColor(R.color.white))
                            (findViewById(R.id.btnActiveProtection) as AppCompatButton).setOnClickListener {
                                firebaseAnalytics(this@GetStartedActivity, "getstarted_activate_protection_clicked")
                                activateProtectionClick()
                            }
                        }
                    } else {
                        (findViewById(R.id.imgEmergenncy) as ImageView).active(this@GetStartedActivity)
                        // replace the header click action with a no-op
                        (findViewById(R.id.llActivateProtectionHeader) as LinearLayout).setOnClickListener {}
                    }
                    // Checked independently of emergencyContact, so a stored activateProtection of
                    // true marks that step completed and opens the tracking step even when no
                    // contact is recorded.
                    if (getStartedEntity.activateProtection) {
                        // replace the header click action with a no-op
                        (findViewById(R.id.llActivateProtectionHeader) as LinearLayout).setOnClickListener {}
                        (findViewById(R.id.llActivateProtectionInternal) as LinearLayout).hide()
                        (findViewById(R.id.imgActivateProtection) as ImageView).completed(this@GetStartedActivity)
                        (findViewById(R.id.txtActivateProtection) as TextView).setTextColor(getColor(R.color.grey))
                        firebaseAnalytics(this@GetStartedActivity, "getstarted_s4_viewed")
                        (findViewById(R.id.llTrackWebsiteInternal) as LinearLayout).show()
                        (findViewById(R.id.imgTrackWebsite) as ImageView).active(this@GetStartedActivity)
                        (findViewById(R.id.txtTrackWebsite) as TextView).setTextColor(getColor(R.color.white))
                        (findViewById(R.id.llTrackDataWebsiteHeader) as LinearLayout).setOnClickListener {
                            (findViewById(R.id.llTrackWebsiteInternal) as LinearLayout).show()
                            (findViewById(R.id.imgTrackWebsite) as ImageView).active(this@GetStartedActivity)
                        }
                    }
                    // Runs after the block above, so a completed tracking step overrides the
                    // active state that block just set.
                    if (getStartedEntity.trackWebsiteData) {
                        // replace the header click action with a no-op
                        (findViewById(R.id.llTrackDataWebsiteHeader) as LinearLayout).setOnClickListener {}
                        (findViewById(R.id.llTrackWebsiteInternal) as LinearLayout).hide()
                        (findViewById(R.id.imgTrackWebsite) as ImageView).completed(this@GetStartedActivity)
                        (findViewById(R.id.txtTrackWebsite) as TextView).setTextColor(getColor(R.color.grey))
                    }
                    // All three flags are required. Setting getStartedCompleted first stops any
                    // emission arriving before the finish from repeating the DBUtil writes and
                    // setResult.
                    if (getStartedEntity.emergencyContact && getStartedEntity.activateProtection && getStartedEntity.trackWebsiteData) {
                        getStartedCompleted = true
                        isContinuousFlow = false
                        DBUtil.setshowGetStartedFlag(2)
                        DBUtil.setAnimateAndHideGetStarted(true)
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }

    private fun setOnClickListeners() {
        (findViewById(R.id.btnGotIt) as AppCompatButton).setOnClickListener {
            try {
                // Before the first emission the entity is null and !! throws. The catch swallows
                // that, so the click only logs the analytics event below.
                getStartedEntity!!.trackWebsiteData = true
                getStartedEntity!!.enableFakeShutdown = true
                getStartedViewModel.updateGetStartedDetails(getStartedEntity!!)
            } catch (e: Exception) {
            }
            // Logged whether or not the update above succeeded.
            firebaseAnalytics(this, "getstarted_s5_completed")
        }

        (findViewById(R.id.txtGoToSettings) as TextView).text =
            getString(R.string.permissions_are_required_for_set_reminder_to_work_effectively_go_to_settings).getHTML()

        (findViewById(R.id.llActivateProtectionHeader) as LinearLayout).setOnClickListener {
            (findViewById(R.id.llActivateProtectionInternal) as LinearLayout).show()
            (findViewById(R.id.imgActivateProtection) as ImageView).active(this)
        }

        (findViewById(R.id.lltrackWebsiteVideo) as LinearLayout).setOnClickListener {
            // Opens a fixed URL in CustomWebviewActivity, passing it under the extra "url" with
            // the title "Website".
            val intent = Intent(this, CustomWebviewActivity::class.java)
            intent.putExtra("url", "https://vendor.example/en/home/")
            intent.putExtra("title", "Website")
            startActivity(intent)
        }
    }

    private fun gotoEmergencyContactActivity() {
        // The activity is not finished here, so it stays in the back stack and shows whatever the
        // observer receives when the user comes back.
        val intent = Intent(this@GetStartedActivity, EmergencyContactsActivity::class.java)
        intent.putExtra("isFromGetStarted", true)
        startActivity(intent)
    }

    private fun activateProtectionClick() {
        // The seen flag is stored before the launch, so later clicks go straight to
        // ActivePermissionsActivity even if the user left the intro screen at once.
        if (!DBUtil.getActiveProtectionSeen()) {
            DBUtil.setActiveProtectionSeen(true)
            val activityProtection = Intent(this, ActiveProtectionActivity::class.java)
            startActivity(activityProtection)
        } else {
            val activityProtection = Intent(this, ActivePermissionsActivity::class.java)
            startActivity(activityProtection)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This also runs on configuration-change destruction; the recreated instance reloads the
        // flag from DBUtil in onCreate.
        isContinuousFlow = false
    }
}
