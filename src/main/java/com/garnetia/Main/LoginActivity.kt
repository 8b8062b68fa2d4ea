/*
 * Runs the login screen: Firebase email/password sign-in, or a biometric shortcut when an email is
 * already bound to the device in SharedPrefUtils, and then the post-login chain. After any
 * successful sign-in, onSignInComplete fetches the messaging token, allInOneSignIn calls the
 * "signInAllInOne" callable and logs into RevenueCat, and subscription data is written to prefs.
 * checkSubscription then reads redirect flags and the user level to pick the next screen. The
 * stored email (sharedPref.getEmailUser) is the shared switch: it decides whether the one-device
 * warning, email prefill, biometric prompt, email match check and exit-on-back apply. The
 * processing dialog opened before sign-in stays up through the whole network chain until
 * checkSubscription or a failure path dismisses it.
 */
package com.garnetia.Main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.Notifications.Triggers
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Utils.RevenueCatHelper
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.exitApp
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getAndroidDeviceId
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hideKeyboard
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.Utils.subscribe
import com.garnetia.Utils.triggerEvent
import com.garnetia.Utils.unsubscribe
import com.garnetia.Utils.vibrate
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.customwebview.CustomWebviewActivity
import com.garnetia.db.DBUtil
import com.garnetia.room.entity.GetStartedEntity
import com.garnetia.trackphone.TrackPhoneDetailsActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.LogInCallback

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Holds two dialogs with separate lifetimes: the processing dialog in dialog (closed by the
 * no-argument dismissDialog) and the one-device warning in mDialog (closed through the Utils
 * dismissDialog helper, whose return value is stored back).
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener can fire. The biometric paths do not sign in again; they
     * rely on mAuth.currentUser still holding a session Firebase kept from an earlier login.
     */
    lateinit var mAuth: FirebaseAuth
    /**
     * An empty getEmailUser() means no account is bound to this device yet; almost every branch on
     * this screen tests that value.
     */
    lateinit var sharedPref: SharedPrefUtils
    private val getStartedViewModel: GetStartedViewModel by viewModel()
    /**
     * Filled only by the observer in initObserver and stays null until the LiveData emits;
     * onSignInComplete marks it as account set up.
     */
    private var getStartedEntity: GetStartedEntity? = null
    private var mDialog: AlertDialog? = null
    var isexpired = false
    /**
     * Lazy lookups resolve on first use, so they must not be touched before setContentView in
     * onCreate.
     */
    private val email by lazy { findViewById<EditText>(R.id.email) }
    private val password by lazy { findViewById<EditText>(R.id.password) }
    private val login by lazy { findViewById<Button>(R.id.login) }
    private val forgotPassword by lazy { findViewById<TextView>(R.id.forgotPassword) }
    private val signUpFromLoginText by lazy { findViewById<TextView>(R.id.signUpFromLoginText) }
    private val button_track_lost_device by lazy { findViewById<Button>(R.id.button_track_lost_device) }
    private val fingerprintIcon by lazy { findViewById<ImageView>(R.id.fingerprintIcon) }
    /**
     * sharedPref and mAuth are created before onClickListeners and setUI because setUI reads
     * sharedPref straight away and the biometric callbacks read mAuth.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        setSupportActionBar(findViewById(R.id.toolbarGet))
        // The Up arrow is shown only when getEmail returns an empty value; onOptionsItemSelected
        // finishes the screen when it is tapped.
        if (getEmail(this).isEmpty()) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        supportActionBar?.title = ""
        sharedPref = SharedPrefUtils(this)
        mAuth = FirebaseAuth.getInstance()

        onClickListeners()
        setUI()
        initObserver()
        firebaseAnalytics(this, "login_viewed")

    }

    override fun onResume() {
        super.onResume()
    }

    @SuppressLint("NewApi")
    private fun setUI() {
        Log.d("BASIC_USER_STATUS", " SET UI " + DBUtil.getIsBasicUser())
        fingerprintAuth(false)
        password.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        // The keyboard's Send action runs the same validation and login as the button, without
        // hiding the keyboard first.
        password.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEND) {
                checkDetailsAndLogin()
                true
            } else false
        }

        // With no bound email the one-device warning is shown instead of a prompt; fingerprintAuth
        // would return early in that case anyway.
        if (sharedPref.getEmailUser() == "") {
            alertDialog()
        } else {
            // Posted on the main looper with a 500 ms delay rather than called directly during
            // onCreate.
            Handler(Looper.getMainLooper()).postDelayed({ fingerprintAuth(true) }, 500)
        }
        // Autofill is turned off for this screen on O and later; any exception from the call is
        // swallowed so setup continues.
        if (checkVersion(Build.VERSION_CODES.O)) {
            getSystemService(AutofillManager::class.java)?.apply {
                try {
                    disableAutofillServices()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun onClickListeners() {

        login.setOnClickListener {
            hideKeyboard(this)
            checkDetailsAndLogin()
        }

        forgotPassword.setOnClickListener {
            forgotPassword()
        }

        signUpFromLoginText.setOnClickListener {
            firebaseAnalytics(this, "login_signup_clicked")
            startActivity(Intent(this, SignUpActivity::class.java))
        }

        // Opens the lost-device web page without signing in, passing the URL from DBUtil and a
        // title through the "url" and "title" extras.
        button_track_lost_device.setOnClickListener {
            firebaseAnalytics(this, "login_track_device_clicked")
            val i = Intent(this, CustomWebviewActivity::class.java)
            i.putExtra("url", DBUtil.getwebsite_url())
            i.putExtra("title", getString(R.string.track_lost_device))
            startActivity(i)
        }
    }

    /**
     * Does nothing when no email is stored; otherwise it prefills the email field. On P and later
     * it uses the framework BiometricPrompt, gated on Q+ by BiometricManager and on P only by
     * hardware detection. On M to O it uses FingerprintManager, and only when there is hardware, a
     * secure lock screen and an enrolled fingerprint. When showFP is false only the icon is set up
     * and no prompt appears.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun fingerprintAuth(showFP: Boolean) {
        if (sharedPref.getEmailUser() == "") {
            return
        } else {
            email.setText(sharedPref.getEmailUser())
        }

        // Obtained only on M and later; the safe cast leaves it null if the service is absent, and
        // the null checks below then skip every fingerprint path.
        var fingerPrintManager: FingerprintManager? = null
        // Declared var so the success callback can cancel it and clear it to null.
        var cancellationSignal: CancellationSignal? = CancellationSignal()
        if (checkVersion(Build.VERSION_CODES.M))
            fingerPrintManager = getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager

            // The unbraced if above guards only the manager assignment, so this version check
            // stands on its own.
            if (checkVersion(Build.VERSION_CODES.P)) {
            if (checkVersion(Build.VERSION_CODES.Q)) {
                val biometricManager = BiometricManager.from(this)
                // check if fingerprint feature is available
                if (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                    return
                }
            } else {
                // check if fingerprint feature is available
                if (fingerPrintManager?.isHardwareDetected != true) {
                    return
                }
            }

            fingerprintIcon.show()
            // BiometricPrompt delivers its callbacks on this single background thread, which is
            // why fingerprintPie moves UI work onto the UI thread. A new executor is created on
            // every call.
            val executor = Executors.newSingleThreadExecutor();
            val biometricPrompt = BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.fingerprint_auth))
                .setNegativeButton(getString(R.string.cancel), executor) { dialog, which ->
                    // do nothing
                }.build()
            // Tapping the icon reopens the same prompt, so users can retry after dismissing it.
            fingerprintIcon.setOnClickListener {
                fingerprintPie(biometricPrompt, executor, this)
            }
            if (showFP) {
                fingerprintPie(biometricPrompt, executor, this)
            }
        } else if (checkVersion(Build.VERSION_CODES.M)) {
            val keyguard: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            // check if fingerprint feature is available

            if (fingerPrintManager?.isHardwareDetected == true) {
                // check if lock screen pin is set
                if (keyguard.isKeyguardSecure) {
                    // check if fingerprint is present
                    if (fingerPrintManager.hasEnrolledFingerprints()) {
                        fingerprintIcon.show()
                        if (showFP) {
                            // Authenticates without a crypto object, with flags 0 and no handler.
                            // The result only unlocks the stored Firebase session and proves
                            // nothing to the server.
                            fingerPrintManager.authenticate(
                                null, cancellationSignal,
                                0, object : FingerprintManager.AuthenticationCallback() {
                                    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                                        super.onAuthenticationSucceeded(result)
                                        // The signal is cancelled and cleared so the sensor stops
                                        // listening. onSignInComplete then receives
                                        // mAuth.currentUser; if that is null it shows the
                                        // try-with-password message and closes the dialog.
                                        if (cancellationSignal != null) {
                                            cancellationSignal?.cancel()
                                            cancellationSignal = null
                                        }
                                        showProgressDialog()
                                        onSignInComplete(mAuth.currentUser)
                                    }

                                    // An unrecognised finger only causes a 50 ms vibration posted
                                    // to the main looper; the sensor keeps listening.
                                    override fun onAuthenticationFailed() {
                                        Handler(Looper.getMainLooper()).post {
                                            vibrate(this@LoginActivity, 50)
                                        }
                                        super.onAuthenticationFailed()
                                    }

                                    // Help text from the sensor (for example, moved too fast) is
                                    // shown in a snackbar anchored to the email field.
                                    override fun onAuthenticationHelp(
                                        helpCode: Int,
                                        helpString: CharSequence?
                                    ) {
                                        with(helpString) {
                                            if (this != null) {
                                                snack(email, "$helpString")
                                            }
                                        }
                                        super.onAuthenticationHelp(helpCode, helpString)
                                    }
                                }, null
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Each call passes a fresh CancellationSignal that is not kept, so the prompt can only be
     * closed by the user or the system. onAuthenticationError is not overridden, so a cancel or
     * lockout leaves the screen as it was. Success and help hop to the UI thread; failure vibrates
     * directly on the executor thread.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun fingerprintPie(
        biometricPrompt: BiometricPrompt,
        executor: ExecutorService?,
        activity: LoginActivity
    ) {
        biometricPrompt.authenticate(CancellationSignal(), executor, object :
            BiometricPrompt.AuthenticationCallback() {
            // Same effect as the FingerprintManager success path: progress dialog, then the
            // post-login chain on the existing Firebase user.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                activity.runOnUiThread {
                    showProgressDialog()
                    onSignInComplete(mAuth.currentUser)
                }
                super.onAuthenticationSucceeded(result)
            }

            override fun onAuthenticationFailed() {
                vibrate(this@LoginActivity, 50)
                super.onAuthenticationFailed()
            }

            override fun onAuthenticationHelp(
                helpCode: Int,
                helpString: CharSequence?
            ) {
                activity.runOnUiThread {
                    with(helpString) {
                        if (this != null) {
                            snack(email, "$helpString")
                        }
                    }
                }
                super.onAuthenticationHelp(helpCode, helpString)
            }
        })
    }

    private fun checkDetails(): Boolean {

        if (email.text.toString() == "") {
            snack(email, getString(R.string.email_cannot_be_empty), false)
            return false
        }
        if (password.text.toString() == "") {
            snack(email, getString(R.string.password_cannot_be_empty), false)
            return false
        }

        if (email.text.toString().lowercase(Locale.getDefault()).trim() != sharedPref.getEmailUser()) {

            if(sharedPref.getEmailUser() == "")
            {
                return true
            }else {
                snack(email, getString(R.string.not_registered_in_phone), false)
                return false
            }
        }

        return true
    }

    /**
     * Sends a reset mail to the trimmed address with no check against the bound email; failures go
     * through translateMessage.
     */
    private fun forgotPassword() {
        if (email.text.toString() == "") {
            snack(email, getString(R.string.email_cannot_be_empty), false)
        } else {
            mAuth.sendPasswordResetEmail(email.text.toString().trim())
                .addOnSuccessListener {
                    snack(email, getString(R.string.password_reset_link), false)
                }.addOnFailureListener {
                    translateMessage(it.message)
                }
        }
    }

    /**
     * Validates, opens the processing dialog and signs in with a trimmed email and an untrimmed
     * password. The listener is scoped to this activity, so the Tasks API drops it once the
     * activity stops.
     */
    private fun checkDetailsAndLogin() {
        if (!checkDetails()) return
        showProgressDialog()

        mAuth.signInWithEmailAndPassword(email.text.toString().trim(), password.text.toString())
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // A successful password login turns off the detailed onboarding question
                    // screen before the post-login chain starts.
                    DBUtil.setShowDetailedOnboardingQuestionScreen(false)
                    onSignInComplete(mAuth.currentUser)
                    firebaseAnalytics(this, "login_success")
                } else {
                    translateMessage(task.exception?.message)
                    // Failure closes the processing dialog here; on success it stays open until
                    // checkSubscription.
                    dismissDialog()
                }
            }
    }

    /**
     * Maps three exact English Firebase messages to localized strings. Any other text, including a
     * reworded version of these, is shown unchanged, and a null message becomes the generic
     * check-details string.
     */
    private fun translateMessage(msg: String?) {
        val finalMsg = if (msg != null) {
            when (msg) {
                "The password is invalid or the user does not have a password." -> {
                    getString(R.string.incorrect_password)
                }
                "There is no user record corresponding to this identifier. The user may have been deleted." -> {
                    getString(R.string.incorrect_user)
                }
                "A network error (such as timeout, interrupted connection or unreachable host) has occurred." -> {
                    getString(R.string.check_internet)
                }
                else -> {
                    msg
                }
            }
        } else {
            getString(R.string.check_details)
        }
        snack(email, finalMsg)
    }

    /**
     * On the first sign-in on this device, binds the typed email (lowercased and trimmed) and
     * fires the registered trigger; biometric logins never reach that step because an email is
     * already bound. It then starts the token fetch and callable chain.
     */
    fun onSignInComplete(user: FirebaseUser?) {
        if (user != null) {
            if (sharedPref.getEmailUser() == "") {
                sharedPref.setEmailUser(
                    email.text.toString().lowercase(
                        Locale.getDefault()
                    ).trim()
                )
                triggerEvent(this, Triggers.CATEGORY_5_REGISTERED)
            }
            firebaseAnalytics(this, "getstarted_s3_completed")
            getFCMID()
            // If no entity has been observed yet, the !! throws and the empty catch skips the
            // update, so setupAccount is only saved when the entity arrived in time.
            try {
                getStartedEntity?.setupAccount = true
                getStartedViewModel.updateGetStartedDetails(getStartedEntity!!)
            }catch (e: Exception) {}
            // The logged-in flag is set here, before the network chain finishes; checkSubscription
            // sets it again at the end.
            DBUtil.setisUserLogged(true)
        } else {
            snack(email, getString(R.string.try_with_password), false)
            dismissDialog()
        }
    }

    /**
     * If the token fetch fails, the literal string "null" is sent as fcmId, so the callable is
     * still made.
     */
    private fun getFCMID() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            allInOneSignIn(if (it.isSuccessful) it.result else "null")
        }
    }

    /**
     * Sends the email from getEmail (not the text field) and the token to the callable, then logs
     * into RevenueCat with the same email. The callable failure, the RevenueCat error and the
     * normal end of onReceived all call checkSubscription, so the dialog is closed and navigation
     * happens on each of those paths.
     */
    private fun allInOneSignIn(fcmID: String) {
        val map = hashMapOf("email" to getEmail(this), "fcmId" to fcmID)
        FirebaseFunctions.getInstance().getHttpsCallable("signInAllInOne").call(map)
            .addOnSuccessListener {
                val data: HashMap<*, *> = it.data as HashMap<*, *>


                RevenueCatHelper().login(getEmail(this), object : LogInCallback {
                    override fun onReceived(customerInfo: CustomerInfo, created: Boolean) {
                        Log.e("logIn", customerInfo.toString())
                        Log.e("originalAppUserId", customerInfo.originalAppUserId)
                        // Keys starting with "$" are escaped so Kotlin treats them as literal
                        // text; RevenueCat reads such keys as its reserved subscriber attributes,
                        // and "phone" is a custom one.
                        val attr: MutableMap<String, String> = mutableMapOf(
                            "\$displayName" to DBUtil.getName(),
                            "\$email" to getEmail(this@LoginActivity),
                            "\$phoneNumber" to DBUtil.getNumber(),
                            "phone" to DBUtil.getcountryLessUserNumber(),
                            "\$androidId" to getAndroidDeviceId(this@LoginActivity)
                            )
                        val helper: RevenueCatHelper = RevenueCatHelper()
                        helper.attachAttribute(attr)
                        // If originalAppUserId is empty, no subscription state is written and
                        // checkSubscription routes on whatever prefs already held.
                        if (customerInfo.originalAppUserId.isNotEmpty()) {
                            // False both when the "pro_all_access" entitlement is missing and when
                            // it exists but is inactive.
                            val isActive =  customerInfo.entitlements["pro_all_access"]?.isActive == true
                            if (isActive) {
                                DBUtil.setisUserLogged(true)
                                email.error = null

                                val map = hashMapOf(
                                    "email" to getEmail(this@LoginActivity),
                                    "token" to customerInfo.entitlements["pro_all_access"]?.productIdentifier,
                                    "timestamp" to "${System.currentTimeMillis()}",
                                    "plan" to customerInfo.entitlements["pro_all_access"]?.productIdentifier
                                )

                                // The backend is told about the active Play subscription without
                                // waiting for or checking the result; local state is then updated
                                // through subscribe.
                                FirebaseFunctions.getInstance()
                                    .getHttpsCallable("googlePlaySubscribed").call(map)
                                subscribe(this@LoginActivity,"googleplay", "active", false, false)
                                dismissDialog()
                            }else{
                                DBUtil.setisUserLogged(true)
                                email.error = null

                                // The callable data is copied into prefs only when no RevenueCat
                                // entitlement is active. A missing key turns into the text "null",
                                // and toBoolean gives true only for "true" in any letter case.
                                sharedPref.setSubscription(data["subscription"].toString())
                                sharedPref.setPaymentType(data["payment"].toString())
                                sharedPref.setCodeUsed(data["codeUsed"].toString().toBoolean())

                                // For "active_check", period is an end time compared with the
                                // server's tms. Example: period 1000 and tms 2000 means the period
                                // has ended, so the status becomes "blocked_check". A plain
                                // "blocked" calls unsubscribe with false; any other status calls
                                // it with true.
                                if (sharedPref.getSubscription() == "active_check") {
                                    val subscriptionEndData = data["period"].toString().toLong()
                                    sharedPref.setSubscriptionPeriod(subscriptionEndData)
                                    if (subscriptionEndData < data["tms"].toString().toLong()) { sharedPref.setSubscription("blocked_check") }
                                } else { if (sharedPref.getSubscription() == "blocked") { unsubscribe(this@LoginActivity, false) } else { unsubscribe(this@LoginActivity, true) } }
                            }
                        }
                        checkSubscription()
                    }

                    override fun onError(error: PurchasesError) {
                        checkSubscription()
                    }
                })
            }.addOnFailureListener {
                 checkSubscription()
            }
    }

    /**
     * Clears the logged-in flag and dialog, then picks one destination. Level 1 users check, in
     * order: find-phone, billing, get-started, upsell, then main screen. Unsubscribed users check
     * find-phone, upsell, level 2 to main, then get-started or a billing or trial screen.
     * Subscribed users follow the level 1 order. Each redirect flag is cleared when used, so it
     * fires once.
     */
    fun checkSubscription() {

        DBUtil.setisUserLogged(true)
        dismissDialog()
        // Read once up front; every branch below uses this saved value rather than reading the
        // pref again.
        val isRedirectToGetStartedRequired = sharedPref.getRedirectToGetStartedRequired()
        if (DBUtil.getIsBasicUser() == 1) {
            if(sharedPref.getRedirectToFindPhoneDetailsRequired()) {
                sharedPref.setRedirectToFindPhoneDetailsRequired(false)
                val intent =
                    Intent(this@LoginActivity, TrackPhoneDetailsActivity::class.java)

                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Both branches start the activity; when already finishing, the start is wrapped
                // so any Throwable is ignored and finish still runs.
                if (!isFinishing) {
                    startActivity(intent)
                } else {
                    try {
                        startActivity(intent)
                    } catch (t: Throwable) {

                    }
                }
                finish()
            }else if (sharedPref.getredirectToBillingRequired()) {
                val startQuestionnaireIntent =
                    Intent(this@LoginActivity, RevenueCatBillingActivity::class.java)
                startQuestionnaireIntent.putExtra("isFrom", "login")
                startQuestionnaireIntent.putExtra("fromSettings", false)
                // Opened through resultLauncher, so this screen stays open and moves on to the
                // main screen only if billing returns RESULT_OK.
                resultLauncher.launch(startQuestionnaireIntent)
                sharedPref.setRedirectToBillingRequired(false)
            }
            else if (isRedirectToGetStartedRequired) {
                sharedPref.setRedirectToGetStartedRequired(false)
                // RESULT_OK goes back to the caller only in the continuous get-started flow;
                // otherwise the screen just closes.
                if (GetStartedActivity.isContinuousFlow) {
                    setResult(RESULT_OK)
                }
                finish()
            } else {
                if(sharedPref.getRedirectToUpsellRequired()) {
                    val startQuestionnaireIntent =
                        Intent(this@LoginActivity, WatchAdsGoPremium::class.java)
                    resultLauncher.launch(startQuestionnaireIntent)
                    sharedPref.setRedirectToUpsellRequired(false)
                }else{
                    val intent =
                        Intent(this@LoginActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // A deep-link payload that started this screen is passed on to MainActivity
                    // under the same key.
                    if (getIntent().hasExtra("DEEPLINK_DATA_KEY")){
                        var bundle: Bundle = getIntent().extras!!
                        intent.putExtra("DEEPLINK_DATA_KEY", bundle.getString("DEEPLINK_DATA_KEY"))
                    }
                    if (!isFinishing) {
                        startActivity(intent)
                    } else {
                        try {
                            startActivity(intent)
                        } catch (t: Throwable) {

                        }
                    }
                    finish()
                }
            }
        } else {
            // Only the find-phone and level 2 branches return early; the upsell branch and the
            // remaining path continue to the get-started check below.
            if (!isSubscribed(this)) {
                Log.d("BASIC_USER_STATUS", DBUtil.getIsBasicUser().toString())
                if(sharedPref.getRedirectToFindPhoneDetailsRequired()) {
                    sharedPref.setRedirectToFindPhoneDetailsRequired(false)
                    val intent =
                        Intent(this@LoginActivity, TrackPhoneDetailsActivity::class.java)

                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    if (!isFinishing) {
                        startActivity(intent)
                    } else {
                        try {
                            startActivity(intent)
                        } catch (t: Throwable) {

                        }
                    }
                    finish()
                    return
                }else {
                    if (sharedPref.getRedirectToUpsellRequired()) {
                        val startQuestionnaireIntent =
                            Intent(
                                this@LoginActivity,
                                WatchAdsGoPremium::class.java
                            )
                        resultLauncher.launch(startQuestionnaireIntent)
                        sharedPref.setRedirectToUpsellRequired(false)
                    } else {
                        if (DBUtil.getIsBasicUser() == 2) {
                            val intent =
                                Intent(this@LoginActivity, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            if (getIntent().hasExtra("DEEPLINK_DATA_KEY")) {
                                val bundle: Bundle = getIntent().extras!!
                                intent.putExtra(
                                    "DEEPLINK_DATA_KEY",
                                    bundle.getString("DEEPLINK_DATA_KEY")
                                )
                            }
                            if (!isFinishing) {
                                startActivity(intent)
                            } else {
                                try {
                                    startActivity(intent)
                                } catch (t: Throwable) {

                                }
                            }
                            finish()
                            return
                        }
                    }
                }
                if (isRedirectToGetStartedRequired) {
                    sharedPref.setRedirectToGetStartedRequired(false)
                    if (GetStartedActivity.isContinuousFlow) {
                        setResult(RESULT_OK)
                    }
                    finish()
                } else {
                    // Here intent is this activity's own launch intent; an "isexpired" extra leads
                    // to the free-trial ads screen, which is started without finishing this one.
                    if (intent.getBooleanExtra("isexpired", false)) {
                        startActivity(
                            Intent(
                                this@LoginActivity,
                                NewFreeTrialAdsActivity::class.java
                            )
                        )
                    } else {
                        val startQuestionnaireIntent =
                            Intent(this@LoginActivity, RevenueCatBillingActivity::class.java)
                        startQuestionnaireIntent.putExtra("isFrom", "login")
                        startQuestionnaireIntent.putExtra("fromSettings", false)
                        resultLauncher.launch(startQuestionnaireIntent)
                    }
                }
            } else {
                // Subscribed users of levels other than 1 follow the same order as level 1:
                // find-phone, billing, get-started, upsell, then main.
                if(sharedPref.getRedirectToFindPhoneDetailsRequired()) {
                    sharedPref.setRedirectToFindPhoneDetailsRequired(false)
                    val intent =
                        Intent(this@LoginActivity, TrackPhoneDetailsActivity::class.java)

                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    if (!isFinishing) {
                        startActivity(intent)
                    } else {
                        try {
                            startActivity(intent)
                        } catch (t: Throwable) {

                        }
                    }
                    finish()
                }else{
                if(sharedPref.getredirectToBillingRequired()) {
                    val startQuestionnaireIntent =
                        Intent(this@LoginActivity, RevenueCatBillingActivity::class.java)
                    startQuestionnaireIntent.putExtra("isFrom", "login")
                    startQuestionnaireIntent.putExtra("fromSettings", false)
                    resultLauncher.launch(startQuestionnaireIntent)
                    sharedPref.setRedirectToBillingRequired(false)
                } else  if (isRedirectToGetStartedRequired) {
                    sharedPref.setRedirectToGetStartedRequired(false)
                    if (GetStartedActivity.isContinuousFlow) {
                        setResult(RESULT_OK)
                    }
                    finish()
                }else{
                    if(sharedPref.getRedirectToUpsellRequired()) {
                        val startQuestionnaireIntent =
                            Intent(this@LoginActivity, WatchAdsGoPremium::class.java)
                        resultLauncher.launch(startQuestionnaireIntent)
                        sharedPref.setRedirectToUpsellRequired(false)
                    }else{
                        val intent =
                            Intent(this@LoginActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        if (getIntent().hasExtra("DEEPLINK_DATA_KEY")){
                            var bundle: Bundle = getIntent().extras!!
                            intent.putExtra("DEEPLINK_DATA_KEY", bundle.getString("DEEPLINK_DATA_KEY"))
                        }
                        if (!isFinishing) {
                            startActivity(intent)
                        } else {
                            try {
                                startActivity(intent)
                            } catch (t: Throwable) {

                            }
                        }
                        finish()
                    }

                }
                }
            }
        }
    }

    /**
     * The no-argument dismissDialog closes this with state loss allowed, so it can run from
     * onPause after the state is saved.
     */
    private var dialog: ProcessingDialog? = null
    /**
     * Each call creates and shows a new dialog and replaces the reference, so only the most recent
     * one can be closed through dismissDialog.
     */
    fun showProgressDialog() {
        val message = getString(R.string.logging_in)
        dialog = ProcessingDialog.newInstance(message)
        dialog?.show(supportFragmentManager, "processingDialog")
    }

    /**
     * Registered as a property initializer, during construction, because registration must happen
     * before the activity is started. RESULT_OK opens MainActivity with any deep link and
     * finishes; other result codes leave the login screen showing with its dialog already closed.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (getIntent().hasExtra("DEEPLINK_DATA_KEY")){
                    var bundle: Bundle = getIntent().extras!!
                    intent.putExtra("DEEPLINK_DATA_KEY", bundle.getString("DEEPLINK_DATA_KEY"))
                }
                if (!isFinishing) {
                    startActivity(intent)
                } else {
                    try {
                        startActivity(intent)
                    } catch (t: Throwable) {

                    }
                }
                finish()
            }
        }
    /**
     * setAlertDialog returns the dialog paired with its two buttons; both only close it. It cannot
     * be cancelled, so the user must tap a button.
     */
    private fun alertDialog() {
        val alert =
            setAlertDialog(
                this,
                getString(R.string.warning),
                getString(R.string.only_one_device),
                getString(R.string.ok)
            )
        mDialog = alert.first
        mDialog?.setCancelable(false)

        alert.second.first.setOnClickListener {
            mDialog = dismissDialog(mDialog)
        }
        alert.second.second.setOnClickListener {
            mDialog = dismissDialog(mDialog)
        }

        mDialog?.show()
    }

    /**
     * The processing dialog closes whenever the screen pauses, including when a billing or upsell
     * screen is opened.
     */
    override fun onPause() {
        dismissDialog()
        super.onPause()
    }

    /**
     * Closes both dialogs so neither outlives the activity window.
     */
    override fun onDestroy() {
        dismissDialog()
        mDialog = dismissDialog(mDialog)
        super.onDestroy()
    }

    fun dismissDialog() {
        dialog?.dismissAllowingStateLoss()
    }

    /**
     * Back behaves normally when no email is bound or the logged-in flag is false; a bound,
     * logged-in user leaves the app through exitApp instead of going back.
     */
    override fun onBackPressed() {
        if (sharedPref.getEmailUser() == "") {
            super.onBackPressed()
        } else if(DBUtil.getisUserLogged()) {
            exitApp(this)
        }else
        {
            super.onBackPressed()
        }
    }

    /**
     * The observer is tied to this activity's lifecycle and only caches the latest entity for
     * onSignInComplete.
     */
    private fun initObserver() {
        getStartedViewModel.getStartedEntity.observe(this) {
            getStartedEntity = it
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish() // close this activity and return to preview activity (if there is any)
            true
        } else super.onOptionsItemSelected(item)
    }
}
