/*
 * Builds the settings screen, showing rows and a status card that depend on whether the user is
 * registered, has an email, is premium, is a basic user or is still on a free trial. onAttach
 * stores the context first, onCreateView inflates the layout and wires three rows, and then each
 * onResume calls setUI. setUI sets visibility, labels and most click listeners again on every
 * pass, loads a native ad and restores the intruder-attempts spinner. Sign out and account
 * deletion both reset the same stored subscription fields through sharedPrefAdded and then restart
 * the app at IntroLogo with a cleared task. Billing, login, feature settings and emergency-contact
 * screens are opened as separate activities.
 */
package com.garnetia.Settings

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.Dialogs.ProvisionalEmailDialog
import com.garnetia.EmergencyContacts.EmergencyContactsAccess
import com.garnetia.EmergencyContacts.EmergencyContactsActivity
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.SignUpActivity
import com.garnetia.Main.WatchAdsGoPremium
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.gone
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.hasEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.removeDeviceAdmin
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.db.DBUtil
import com.garnetia.reminder.SetReminderActivity

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Depends on lifecycle order: mContext is set in onAttach, rootView in onCreateView, and only
 * after both can setUI and the other rootView lookups run.
 */
class SettingsFragment : Fragment() {
    /**
     * Set in onAttach, which runs before onCreateView, so onCreateView and setUI can use it
     * without a null check.
     */
    private lateinit var mContext: Context
    private val READ_PHONE_PERMISSION = 1
    private lateinit var sharedPref: SharedPrefUtils
    private var dialog: ProcessingDialog? = null
    private var adView: AdView? = null
    /**
     * Obtained when the fragment is constructed, before it is attached to any activity.
     */
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()
    private var mDialog: AlertDialog? = null
    private lateinit var rootView: View
    private var nativeAd: NativeAd? = null

    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    private lateinit var resultLauncherGetStarted: ActivityResultLauncher<Intent>
    private lateinit var resultWatchAds: ActivityResultLauncher<Intent>

    private var initialLayoutComplete = false

    /**
     * Activity-result launchers have to be registered before the fragment is created, so
     * registering them in the constructor meets that rule.
     */
    init {
        // The result is ignored here; when the launched screen closes, this fragment resumes and
        // setUI rebuilds the screen from stored state.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        }
        resultLauncherGetStarted =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            }
        // On RESULT_OK the host activity is recreated, so this fragment and its siblings are built
        // again from fresh state.
        resultWatchAds =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK)
                    requireActivity().recreate()
            }
    }

    /**
     * The M requirement matches Context.getColor, which setUI and the status card rely on.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Only three rows are wired here; the rest of the screen is filled in by setUI from
        // onResume, once the view exists.
        rootView = inflater.inflate(R.layout.settings, container, false)
        sharedPref = SharedPrefUtils(mContext)
        firebaseAnalytics(mContext,"settings_viewed")

        // Registered users go to the billing screen through resultLauncher with "settings" extras;
        // anyone else is sent to sign up with the DIALOG_NEEDED flag set.
        rootView.findViewById<RelativeLayout>(R.id.remove_ads).setOnClickListener {
            activity?.let { safeActivity -> firebaseAnalytics(safeActivity,"settings_upgrade_now_clicked") }

            val bundle = Bundle()
            bundle.putString("from", "subscription_remove_ads")
            firebaseAnalytics(mContext,"subscribe_button_clicked", bundle)
            if (isUserRegistered(mContext)) {
                val intent = Intent(requireActivity(), RevenueCatBillingActivity::class.java)
                intent.putExtra("isFrom", "settings")
                intent.putExtra("fromSettings", true)
                resultLauncher.launch(intent)
            }else{
                val intent = Intent(mContext, SignUpActivity::class.java)
                intent.putExtra("DIALOG_NEEDED",true)
                startActivity(intent)
            }
        }

        // Opens the store's subscription management page in a viewer; if no activity can handle
        // the intent, the exception is caught and the tap does nothing.
        rootView.findViewById<RelativeLayout>(R.id.rlManageMembership).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
            try {
                startActivity(i)
            } catch (e: Exception) {
            }
        }

        // Tags the reminder screen with isFrom "Settings" so it knows where it was opened from.
        rootView.findViewById<RelativeLayout>(R.id.reminders_container)
            .setOnClickListener {
                activity?.let { safeActivity -> firebaseAnalytics(safeActivity,"settings_reminder_clicked") }

                val intent = Intent(mContext, SetReminderActivity::class.java)
                intent.putExtra("isFrom", "Settings")
                startActivity(intent)
            }

        return rootView
    }

    /**
     * Runs on every onResume, so each visibility change, text and listener is applied again
     * whenever the user comes back from another screen. It needs rootView and sharedPref from
     * onCreateView.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun setUI() {

        // Registered users see sign out and change password but not the sign-in, sign-up or
        // change-email rows. Unregistered users with an email get the change-email row, and those
        // without one get the login row instead.
        if (isUserRegistered(mContext)) {
            show(rootView.findViewById<CardView>(R.id.sign_out))
            show(rootView.findViewById<RelativeLayout>(R.id.changePassword))
            show(rootView.findViewById<View>(R.id.changePasswordView))
            hide(rootView.findViewById<RelativeLayout>(R.id.signIn))
            hide(rootView.findViewById<RelativeLayout>(R.id.signUp))
            hide(rootView.findViewById<RelativeLayout>(R.id.changeEmail))
            setInitialToEmailContainer()
            hide(rootView.findViewById<View>(R.id.loginNowView))
            hide(rootView.findViewById<RelativeLayout>(R.id.crlLogin))

        } else {
            if (hasEmail(mContext)) {
                show(rootView.findViewById<RelativeLayout>(R.id.changeEmail))
            } else {
                show(rootView.findViewById<View>(R.id.loginNowView))
                show(rootView.findViewById<RelativeLayout>(R.id.crlLogin))
                hide(rootView.findViewById<CardView>(R.id.sign_out))
                hide(rootView.findViewById<RelativeLayout>(R.id.changePassword))

            }
        }

//      REMINDER

        val reminderAlarmFinallySet = DBUtil.getReminderAlarmFinallySet()
        // With a finally-set reminder alarm the saved daily time is shown; otherwise the time
        // label is removed from the layout and the row shows the default reminder text.
        if (reminderAlarmFinallySet) {
            show(rootView.findViewById<TextView>(R.id.txtReminderTime))
            rootView.findViewById<TextView>(R.id.txtReminderTime).text =
                DBUtil.getDailyReminderTime()
        } else {
            gone(rootView.findViewById<TextView>(R.id.txtReminderTime))
            rootView.findViewById<TextView>(R.id.txtReminderSetting).text =
                getString(R.string.reminderssetting)
        }



//      REMINDER

//      PERMISSION
        rootView.findViewById<RelativeLayout>(R.id.permission_container)
            .setOnClickListener {
                activity?.let { context -> firebaseAnalytics(context,"settings_app_permissions_clicked") }

                val intent = Intent(context, PermissionActivity::class.java)
                startActivity(intent)
            }
//      PERMISSION

        if (SharedPrefUtils(mContext).getEmailUser() != "") {
            // The stored email wins; if it is empty, the uppercased name is used, and if both are
            // empty the label keeps its layout text.
            rootView.findViewById<TextView>(R.id.txtEmail).text =
                getEmail(mContext)
        } else if (DBUtil.getName() != "") {
            rootView.findViewById<TextView>(R.id.txtEmail).text =
                DBUtil.getName().uppercase()
        }

        // Does the same thing as the signIn row; this one is the login row that unregistered users
        // without an email see.
        rootView.findViewById<RelativeLayout>(R.id.crlLogin).setOnClickListener {
            firebaseAnalytics(mContext,"settings_click_sign_in")
            val TAG = "BASIC_USER_STATUS"
            Log.d(TAG, "SETTING FRAG crlLogin "+DBUtil.getIsBasicUser())
            val intent1 = Intent(
                context, LoginActivity::class.java
            )
            startActivity(intent1)
        }

        // The status card has three tiers: premium, registered non-premium and unregistered.
        // Premium hides the reminder and remove-ads rows and shows membership management instead.
        if (isPremium(mContext)) {
            hide(rootView.findViewById<RelativeLayout>(R.id.reminders_container))
            hide(rootView.findViewById<RelativeLayout>(R.id.remove_ads))
            show(rootView.findViewById<RelativeLayout>(R.id.rlManageMembership))
            show(rootView.findViewById<View>(R.id.activememberView))

            // A basic-user flag of 1 overrides the premium badge with an inactive look: green
            // badge, red days label and an upgrade button that opens billing.
            if (DBUtil.getIsBasicUser() == 1) {
                rootView.findViewById<TextView>(R.id.freePremiumTv).text =
                    getString(R.string.basic_user)
                rootView.findViewById<TextView>(R.id.freePremiumTv)
                    .setBackgroundResource(R.drawable.green_bg_new)
                rootView.findViewById<TextView>(R.id.sub_card_days_left).text =
                    getString(R.string.INACTIVE)
                rootView.findViewById<TextView>(R.id.sub_card_days_left)
                    .setTextColor(mContext.getColor(R.color.red))
                rootView.findViewById<TextView>(R.id.textView22)
                    .setTextColor(mContext.getColor(R.color.red))
                rootView.findViewById<TextView>(R.id.sub_card_days_left_in_free_trial).text =
                    getString(R.string.happeractivate)

                rootView.findViewById<TextView>(R.id.sub_card_upgrade_now)
                    .setOnClickListener {
                        firebaseAnalytics(mContext,"settings_click_upgrade_now")
                        val intent = Intent(requireActivity(), RevenueCatBillingActivity::class.java)
                        intent.putExtra("isFrom", "settings")
                        intent.putExtra("fromSettings", true)
                        resultLauncher.launch(intent)
                    }

            } else {
                // A full premium user gets the golden badge, and the free-trial group is hidden.
                setInitialToEmailContainer()
                rootView.findViewById<TextView>(R.id.freePremiumTv)
                    .setBackgroundResource(R.drawable.golden_bg_new)
                rootView.findViewById<TextView>(R.id.freePremiumTv).text =
                    getString(R.string.premium)
                rootView.findViewById<Group>(R.id.freeGroup).visibility = View.GONE

            }

        } else if (isUserRegistered(mContext)) {

            // A registered non-premium user always sees the free group with a blue badge, which
            // the basic-user branch below then restyles.
            setInitialToEmailContainer()
            rootView.findViewById<Group>(R.id.freeGroup).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.freePremiumTv)
                .setBackgroundResource(R.drawable.blue_bg_new)

            // Same inactive styling as the premium basic-user case, so both tiers look alike when
            // the basic-user flag is 1.
            if (DBUtil.getIsBasicUser() == 1) {
                rootView.findViewById<TextView>(R.id.freePremiumTv)
                    .setBackgroundResource(R.drawable.green_bg_new)
                rootView.findViewById<TextView>(R.id.freePremiumTv).text =
                    getString(R.string.basic_user)
                rootView.findViewById<TextView>(R.id.sub_card_days_left).text =
                    getString(R.string.INACTIVE)
                rootView.findViewById<TextView>(R.id.sub_card_days_left)
                    .setTextColor(mContext.getColor(R.color.red))
                rootView.findViewById<TextView>(R.id.textView22)
                    .setTextColor(mContext.getColor(R.color.red))
                rootView.findViewById<TextView>(R.id.sub_card_days_left_in_free_trial).text =
                    getString(R.string.happeractivate)

                rootView.findViewById<TextView>(R.id.sub_card_upgrade_now)
                    .setOnClickListener {
                        firebaseAnalytics(mContext,"settings_click_upgrade_now")
                        val intent = Intent(requireActivity(), RevenueCatBillingActivity::class.java)
                        intent.putExtra("isFrom", "settings")
                        intent.putExtra("fromSettings", true)
                        resultLauncher.launch(intent)
                    }

            } else {
                // Free trial: the badge reads free trial and the card shows the remaining days
                // from daysLeft. For example, 1.5 days renders as "1.5" followed by the plural
                // unit.
                rootView.findViewById<TextView>(R.id.freePremiumTv)
                    .setBackgroundResource(R.drawable.blue_bg_new)
                rootView.findViewById<TextView>(R.id.freePremiumTv).text =
                    getString(R.string.free_trial)

                // daysLeft gives the rounded day count and the matching singular or plural word;
                // both go into the card.
                val daysLeft = daysLeft()
                val days = daysLeft.first
                val dayOrDays = daysLeft.second

                rootView.findViewById<TextView>(R.id.sub_card_days_left).text =
                    "$days $dayOrDays"

                rootView.findViewById<TextView>(R.id.sub_card_days_left_in_free_trial).text =
                    "\uD83D\uDCA3 " + getString(R.string.days_left_in_free_trial, days)

                rootView.findViewById<TextView>(R.id.sub_card_upgrade_now)
                    .setOnClickListener {
                        firebaseAnalytics(mContext,"settings_click_upgrade_now")
                        val intent = Intent(requireActivity(), RevenueCatBillingActivity::class.java)
                        intent.putExtra("isFrom", "settings")
                        intent.putExtra("fromSettings", true)
                        resultLauncher.launch(intent)
                    }
            }

        } else {
            // Unregistered users get no status-tier styling; only the sign-out card is hidden.
            hide(rootView.findViewById<CardView>(R.id.sign_out))
        }
        // Listeners are set after visibility so each row is wired no matter which tier shows it.
        onClickListeners()
        setSpinnerUI()

        // Account deletion is offered only to registered users.
        if (isUserRegistered(mContext)) {
            show(rootView.findViewById<RelativeLayout>(R.id.rlDeleteAccount))
        } else {
            hide(rootView.findViewById<RelativeLayout>(R.id.rlDeleteAccount))
        }
        // A new ad request goes out on every setUI pass, so each resume can replace the ad on
        // screen.
        loadNativeAd()
    }

    /**
     * Fills the ad frame with a small native ad for users who are subscribed but not premium; for
     * anyone else the frame is removed from the layout.
     */
    private fun loadNativeAd() {

        // Both checks are read fresh each time, so a change of status shows up on the next resume.
        if(isSubscribed(requireContext()) && !isPremium(requireContext()))
        {
            // If the provider has no unit for this placement, an empty id is passed to the loader.
            val adUnitId = AdUnitProvider.getAdUnit("native_settings") ?: ""
            val builder = AdLoader.Builder(requireContext(), adUnitId)

            // Destroys the previously held ad before keeping the new one, so only one native ad
            // stays alive; onDestroy destroys the last.
            builder.forNativeAd { ad ->
                nativeAd?.destroy()
                nativeAd = ad


                // The load callback can arrive after the fragment is detached; inflating and
                // adding the view only while attached keeps layoutInflater and rootView valid.
                if (isAdded) {
                    val adView = layoutInflater.inflate(
                        R.layout.native_small_ad_layout,
                        null
                    ) as NativeAdView
                    populateSmallNativeAdView(ad, adView)
                    // Clears the frame first so repeated loads never stack ads on top of each
                    // other.
                    rootView.findViewById<FrameLayout>(R.id.ad_frame).removeAllViews()
                    rootView.findViewById<FrameLayout>(R.id.ad_frame).addView(adView)
                }


            }

            val adLoader = builder.withAdListener(object : AdListener() {})
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }else{
            gone(rootView.findViewById<FrameLayout>(R.id.ad_frame))
        }

    }

    private fun gotoWatchAdsOrGoPremium(
        daysUntilDueFormat: Double,
        dayOrDays: String,
    ) {
        val daysLeft = if(daysUntilDueFormat <= 1){
            getString(R.string.x_day_left,daysUntilDueFormat)
        }else{
            getString(R.string.x_days_left,daysUntilDueFormat)
        }

        val watchAdsOrGoPremium = WatchAdsGoPremium::class.java
        val intent = Intent(mContext, watchAdsOrGoPremium)
        intent.putExtra("daysLeft", daysLeft)
        intent.putExtra("isHomeScreen", false)

        resultWatchAds.launch(intent)
    }

    /**
     * Puts the first character of the stored email, uppercased in the default locale, in the
     * avatar circle. For example, an email starting with "m" shows "M", and a null email shows an
     * empty string.
     */
    private fun setInitialToEmailContainer() {
        val loginAlphabet = getEmail(mContext)?.take(1)?.uppercase(Locale.getDefault()) ?: ""
        rootView.findViewById<TextView>(R.id.emailInitialContainer).text = loginAlphabet
    }

    /**
     * Runs before onCreateView, which is why mContext can be used there. It also adjusts the host
     * activity's toolbar, so the title reads Settings while this fragment is attached.
     */
    override fun onAttach(context: Context) {
        mContext = context
        val myToolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        myToolbar?.title = getString(R.string.settings)
        // The host's question-mark icon is hidden only if the activity has one.
        activity?.findViewById<ImageView>(R.id.questionMark)?.let { hide(it) }
        super.onAttach(context)
    }

    /**
     * Binds the intruder-attempts spinner to a string array and keeps it in step with the stored
     * attempt count in both directions.
     */
    private fun setSpinnerUI() {
        ArrayAdapter.createFromResource(
            mContext,
            R.array.intruder_attempts_int,
            R.layout.spinner_item
        )
            .also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                rootView.findViewById<Spinner>(R.id.intruderSelfieAttemptsSpinner).adapter = adapter
            }
        // Maps the stored count to a spinner position: 4 selects position 1, 3 selects 2, 2
        // selects 3, and any other value selects 0. This only stays correct while the resource
        // array keeps that order.
        rootView.findViewById<Spinner>(R.id.intruderSelfieAttemptsSpinner).setSelection(
            when (sharedPref.getAttemptsSettings()) {
                4 -> 1; 3 -> 2; 2 -> 3; else -> 0
            }
        )
        rootView.findViewById<Spinner>(R.id.intruderSelfieAttemptsSpinner)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?,
                position: Int, id: Long
            ) {
                // The item text is parsed as an Int, so every entry in the array must be an
                // integer string. The spinner also reports its initial selection, so this can
                // rewrite the stored value and log the event on each setUI pass.
                val numAttempts = parent?.getItemAtPosition(position).toString().toInt()
                sharedPref.setAttemptsSettings(numAttempts)
                val bundle = Bundle()
                bundle.putInt("value",numAttempts)
                firebaseAnalytics(requireContext(),"click_intruder_attempts",bundle)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Wires the rows that setUI does not wire itself. Because it runs from setUI, every listener
     * is replaced on each resume rather than added again.
     */
    private fun onClickListeners() {
        rootView.findViewById<RelativeLayout>(R.id.uninstallApp).setOnClickListener {
            var mainString = ""
            // The first instruction block is added only for subscription states "active" or
            // "willEnd"; the second block always follows.
            if (sharedPref.getSubscription() == "active" || sharedPref.getSubscription() == "willEnd") {
                mainString += mContext.getString(R.string.uninstall_instructions1)
            }

            mainString += mContext.getString(R.string.uninstall_instructions2)

            alertDialog(
                mainString
            )
        }

        rootView.findViewById<RelativeLayout>(R.id.ecAccess).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context,"settings_data_share_contact_clicked") }

            val intent = Intent(mContext, EmergencyContactsAccess::class.java)
            startActivity(intent)
        }
        // This row and the fake airplane, panic button and calculator rows share one gate. A basic
        // user whose get-started flag is 1 goes to the get-started flow, and everyone else goes
        // straight to the feature's settings.
        rootView.findViewById<RelativeLayout>(R.id.fakeShutDown).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context,"settings_antitheft_clicked") }

            // The null check keeps a missing flag from counting as 1.
            if (DBUtil.getIsBasicUser() == 1 && DBUtil.getshowGetStartedFlag() != null && DBUtil.getshowGetStartedFlag() == 1) {
                resultLauncherGetStarted.launch(
                    Intent(
                        mContext,
                        GetStartedActivity::class.java
                    )
                )
            } else {
                val intent = Intent(mContext, FakeShutdownSettings::class.java)
                startActivity(intent)
            }
        }
        rootView.findViewById<RelativeLayout>(R.id.fakeAirplane).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context,"settings_fakeairplane_clicked") }

            if (DBUtil.getIsBasicUser() == 1 && DBUtil.getshowGetStartedFlag() != null && DBUtil.getshowGetStartedFlag() == 1) {
                resultLauncherGetStarted.launch(
                    Intent(
                        mContext,
                        GetStartedActivity::class.java
                    )
                )
            } else {
                val intent = Intent(mContext, FakeAirplaneModeSettings::class.java)
                startActivity(intent)
            }
        }
        rootView.findViewById<RelativeLayout>(R.id.panicButton).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context,"settings_sos_clicked") }

            if (DBUtil.getIsBasicUser() == 1 && DBUtil.getshowGetStartedFlag() != null && DBUtil.getshowGetStartedFlag() == 1) {
                resultLauncherGetStarted.launch(
                    Intent(
                        mContext,
                        GetStartedActivity::class.java
                    )
                )
            } else {
                val intent = Intent(mContext, PanicButtonSettings::class.java)
                startActivity(intent)
            }
        }
        // Sends a password reset email to the stored address and shows the outcome in a snackbar
        // anchored on the sign-out card.
        rootView.findViewById<RelativeLayout>(R.id.changePassword).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context, "settings_change_password_clicked") }

            val firebaseAuth = FirebaseAuth.getInstance()
            // The address comes from shared preferences, not from the Firebase user, so it must
            // already be stored.
            firebaseAuth.sendPasswordResetEmail(sharedPref.getEmailUser())
                .addOnCompleteListener { task ->
                    val message = if (task.isSuccessful) {
                        // The snackbar is guarded because the view may be gone by the time the
                        // callback runs.
                        mContext.getString(R.string.password_reset_link)
                    } else {
                        try {
                            task.exception?.message ?: ""
                        } catch (e: Exception) {
                        }
                    }

                    try {
                        snack(rootView.findViewById<CardView>(R.id.sign_out), "$message", false)
                    } catch (ex: Exception) {
                    }
                }
        }
        rootView.findViewById<RelativeLayout>(R.id.hideHammer).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context,"settings_camouflage_clicked") }

            if (DBUtil.getIsBasicUser() == 1 && DBUtil.getshowGetStartedFlag() != null && DBUtil.getshowGetStartedFlag() == 1) {
                resultLauncherGetStarted.launch(
                    Intent(
                        mContext,
                        GetStartedActivity::class.java
                    )
                )
            } else {
                val intent = Intent(mContext, CalculatorSettings::class.java)
                startActivity(intent)
            }
        }
        // Signing out only resets local state: the logged-in flag, email and name are cleared,
        // while "has ever created an account or logged in" is set to true.
        rootView.findViewById<CardView>(R.id.sign_out).setOnClickListener {
            activity?.let { safeActivity -> firebaseAnalytics(safeActivity,"settings_signout_clicked") }

            DBUtil.setisUserLogged(false)
            sharedPref.setEmailUser("")
            DBUtil.setName("")
            DBUtil.setHaveUserEverCreatedAccountOrWasLoggedIn(true)

            // Resets the stored subscription fields so a later session starts from the same
            // baseline.
            sharedPrefAdded()

            val intent = Intent(mContext, IntroLogo::class.java)
            // NEW_TASK with CLEAR_TASK, together with finishAffinity, removes every existing
            // screen so the user cannot go back into the signed-in UI.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            activity?.finishAffinity()
        }

        rootView.findViewById<RelativeLayout>(R.id.signIn).setOnClickListener {
            firebaseAnalytics(mContext,"settings_click_sign_in")
            val TAG = "BASIC_USER_STATUS"
            Log.d(TAG, "SETTING FRAG signIn "+DBUtil.getIsBasicUser())
            startActivity(Intent(mContext, LoginActivity::class.java))
        }

        rootView.findViewById<RelativeLayout>(R.id.signUp).setOnClickListener {
            firebaseAnalytics(mContext,"settings_click_create_account")
            startActivity(Intent(mContext, SignUpActivity::class.java))
        }

        // The dialog is shown on the host's fragment manager, so the fragment must still be
        // attached to an activity when the row is tapped.
        rootView.findViewById<RelativeLayout>(R.id.changeEmail).setOnClickListener {

            val provisionalEmailDialog = ProvisionalEmailDialog(false, true)
            provisionalEmailDialog.show(activity!!.supportFragmentManager, "provisionalEmailDialog")

        }
        rootView.findViewById<RelativeLayout>(R.id.rlDeleteAccount).setOnClickListener {
            showDeleteMyAccountPopup()


        }
        rootView.findViewById<RelativeLayout>(R.id.emergency_container).setOnClickListener {
            activity?.let { context -> firebaseAnalytics(context,"settings_add_emergency_contact_clicked") }
            val intent = Intent(mContext, EmergencyContactsActivity::class.java)
            intent.putExtra("isFromGetStarted", false)
            startActivity(intent)
        }
    }

    /**
     * Shows the uninstall confirmation. "No" only dismisses it; "Yes" dismisses it, removes device
     * admin and then opens the system uninstall screen for this package.
     */
    private fun alertDialog(mainStrings: String) {
        val titles = mContext.getString(R.string.uninstall_app)
        val objects = setAlertDialog(
            mContext,
            titles,
            mainStrings, getString(R.string.no), mContext.getString(R.string.yes)
        )
        // Kept in a field so onDestroy can dismiss a dialog that is still open.
        mDialog = objects.first
        objects.second.first.setOnClickListener { mDialog = dismissDialog(mDialog) }
        objects.second.second.setOnClickListener {
            mDialog = dismissDialog(mDialog)
            // Android does not allow uninstalling an app while it is an active device
            // administrator, so admin rights are dropped before the uninstall screen is requested.
            removeDeviceAdmin(mContext)
            val packageURI = Uri.parse("package:" + mContext.packageName)
            val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
            val mainHandler = Handler(Looper.getMainLooper())
            val myRunnable = Runnable {
                try {
                    startActivity(uninstallIntent)
                } catch (ex: Exception) {
                }

            }
            // The uninstall screen opens 1500 ms later on the main looper; if starting it throws,
            // the exception is caught and nothing opens.
            mainHandler.postDelayed(myRunnable, 1500)

        }
        mDialog?.show()
    }

    /**
     * Dismisses any open dialog and destroys the last native ad before the fragment goes away.
     */
    override fun onDestroy() {
        mDialog = dismissDialog(mDialog)
        nativeAd?.destroy()
        super.onDestroy()
    }

    /**
     * Each return to this screen rebuilds it, so changes made in login, billing or settings
     * activities show up without extra callbacks.
     */
    override fun onResume() {
        super.onResume()
        setUI()
    }

    /**
     * Sets the bottom spacer to the given height, in pixels because it is written straight into
     * layoutParams, and makes it visible. It must not be called before onCreateView has set
     * rootView.
     */
    fun setOffsetBannerView(height: Int) {

        val params = rootView.findViewById<View>(R.id.banner_offset_view).layoutParams
        params.height = height
        rootView.findViewById<View>(R.id.banner_offset_view).layoutParams = params

        show(rootView.findViewById<View>(R.id.banner_offset_view))

    }

    /**
     * Turns the stored subscription end time, in milliseconds, into a day count rounded to one
     * decimal, along with a singular or plural unit.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun daysLeft():Pair<Double,String>{
        // Uses doubles so that part-days survive the division by 86,400,000 ms.
        val todayDate = System.currentTimeMillis().toDouble()
        val timeLeft =
            (sharedPref.getSubscriptionPeriod() - todayDate) / (24 * 60 * 60 * 1000)

        // An end time in the past gives a negative value, which is clamped to 0.0. After
        // sharedPrefAdded stores 0 as the period, the result is always 0.0.
        val deviation = if (timeLeft < 0) 0.0 else timeLeft

        // Rounds half up to one decimal. For example, an end 36 hours away gives 1.5, and one 20
        // hours away gives 0.833…, which rounds to 0.8.
        val days = BigDecimal(deviation).setScale(1, RoundingMode.HALF_UP).toDouble()
        // Any value up to and including 1 takes the singular, so 0.8 and 1.0 use the singular word
        // and 1.5 uses the plural.
        val dayOrDays = getString(if (days <= 1){R.string.day}else{R.string.days})

        return Pair(days,dayOrDays)
    }

    /**
     * Shared by sign out and account deletion: clears the emergency-triggered flag, sets the
     * subscription state, plan and payment type to fixed markers and resets the period to 0.
     */
    private fun sharedPrefAdded(){

        val sharedPrefUtils = SharedPrefUtils(mContext)
        sharedPrefUtils.setEmergencyBeenTriggered(false)
        sharedPrefUtils.setSubscription("active_check")
        sharedPrefUtils.setSubscriptionPlan("codes")
        sharedPrefUtils.setPaymentType("codes")
        sharedPrefUtils.setSubscriptionPeriod(0L)
    }

    /**
     * Shows a bottom sheet that cannot be cancelled and asks the user to confirm account deletion;
     * "Later" just closes it.
     */
    private fun showDeleteMyAccountPopup() {
        activity?.let { context -> firebaseAnalytics(context,"settings_deleteaccount_clicked") }
        val bottomSheetDialog = BottomSheetDialog(
            requireContext(),
            R.style.AppBottomSheetDialogThemegrey
        )
        bottomSheetDialog.setContentView(R.layout.delete_account_bottom_sheet)
        // Because the sheet cannot be cancelled, the two buttons are the only ways out.
        bottomSheetDialog.setCancelable(false)
        val btnLater = bottomSheetDialog.findViewById<AppCompatButton>(R.id.btnLater)
        btnLater!!.setOnClickListener {
            if(!requireActivity().isFinishing && bottomSheetDialog.isShowing)
                bottomSheetDialog.dismiss()
        }
        val btnDelete = bottomSheetDialog.findViewById<AppCompatButton>(R.id.btnDelete)
        btnDelete!!.setOnClickListener {

            // Deletes the signed-in Firebase user. With no current user, the failure sheet is
            // shown straight away.
            val currentUser = Firebase.auth.currentUser
            if (currentUser != null) {
                currentUser
                    .delete()
                    .addOnCompleteListener { task ->
                        bottomSheetDialog.dismiss()
                        if (task.isSuccessful) {
                            try {
                                showDeleteMyAccountSuccesspopup(true)
                            } catch (e: Exception) {
                            }
                            // On success, local account state is reset: the email is cleared, the
                            // "ever created an account" flag is set to false and the subscription
                            // fields are reset before being marked "blocked".
                            sharedPref.setEmailUser("")
                            DBUtil.setHaveUserEverCreatedAccountOrWasLoggedIn(false)
                            sharedPrefAdded()
                            // Written after sharedPrefAdded, so "blocked" replaces the
                            // "active_check" value that call just stored.
                            sharedPref.setSubscription("blocked")
                            // Re-runs setUI so the screen drops the signed-in state after
                            // deletion, while the fragment is still attached.
                            if (isAdded) onResume()
                        } else {
                            try {
                                showDeleteMyAccountSuccesspopup(false)
                            } catch (e: Exception) {
                            }
                        }
                    }
            } else {
                try {
                    showDeleteMyAccountSuccesspopup(false)
                } catch (e: Exception) {
                }
            }
        }

        if(!requireActivity().isFinishing && !bottomSheetDialog.isShowing)
            bottomSheetDialog.show()

    }

    /**
     * Shows a result sheet that cannot be cancelled, with a success or failure image and text. On
     * success it also schedules clearing the app's data and a restart.
     */
    private fun showDeleteMyAccountSuccesspopup( isSuccess : Boolean) {


        val bottomSheetDialog = BottomSheetDialog(
            requireContext(),
            R.style.AppBottomSheetDialogThemegrey
        )
        bottomSheetDialog.setContentView(R.layout.delete_account_success_bottom_sheet)
        bottomSheetDialog.setCancelable(false)
        val imgSuccess = bottomSheetDialog.findViewById<ImageView>(R.id.imgSuccess)
        val txtDeletedStatus = bottomSheetDialog.findViewById<TextView>(R.id.txtDeletedStatus)
        val txtdeletefailuredetails = bottomSheetDialog.findViewById<TextView>(R.id.txtdeletefailuredetails)

        // Glide loads the tick or failure drawable into the sheet's image view; the image and text
        // views must exist in that layout because they are force-unwrapped.
        if(isSuccess){
            this.let { Glide.with(requireContext()).load(R.drawable.successtick).into(imgSuccess!!) }
            txtDeletedStatus!!.text = this.getString(R.string.account_deleted)
            txtdeletefailuredetails!!.text = this.getString(R.string.delete_account_success_detail)
        }
        else{
            this.let { Glide.with(requireContext()).load(R.drawable.deletefailed).into(imgSuccess!!) }
            txtDeletedStatus!!.text = this.getString(R.string.account_deleted_failed)
            txtdeletefailuredetails!!.text = this.getString(R.string._please_try_again)
        }
        // The sheet is shown only while the activity is not finishing, to avoid showing a window
        // for an activity that is going away.
        if(!requireActivity().isFinishing && !bottomSheetDialog.isShowing)
            bottomSheetDialog.show()


        // Only a successful deletion clears app data and restarts, and only after 5000 ms, so the
        // user has time to read the success message.
        if(isSuccess){
            val mainHandler = Handler(Looper.getMainLooper())

            mainHandler.postDelayed({
                if(!requireActivity().isFinishing && bottomSheetDialog.isShowing)
                {
                    // The data is cleared only if the sheet is still showing and the activity is
                    // not finishing when the delay ends.
                    val systemService = requireContext().getSystemService(Context.ACTIVITY_SERVICE)

                    (systemService as ActivityManager).clearApplicationUserData() // Note: it has a return value!
                    bottomSheetDialog.dismiss()
                    // These flags are set after the data clear, followed by a restart at IntroLogo
                    // that clears the task.
                    DBUtil.setFirstTimeBillingScreenNudge(true)
                    DBUtil.setIsEverRewardAdsRewardTaken(true)
                    val intent = Intent(mContext, IntroLogo::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    requireActivity().finish()
                }

            }, 5000)
        }

    }

}
