/*
 * Runs the account-creation step of onboarding: the user picks or types an email, enters a
 * password twice and accepts the terms, and a Firebase email/password account is created. Control
 * then passes through a chain of callbacks: account creation, FCM token fetch, the sign-up
 * callable, and finallySignUp. Meanwhile the Play Billing client connects and caches any active
 * subscription in purchasedItemsList. finallySignUp reads that shared state to choose its branch.
 * With a subscription, it records the subscription if the purchase's account id equals the new
 * user's uid, and otherwise shows an error. With none, it finishes onboarding and moves the host
 * pager on.
 */
package com.garnetia.onboardingquestionaire

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.common.AccountPicker
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.HammerApp
import com.garnetia.Main.LoginActivity
import com.garnetia.Notifications.Triggers
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCountryName
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.getHTML
import com.garnetia.Utils.hideKeyboard
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.subscribe
import com.garnetia.Utils.triggerEvent
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.customwebview.CustomWebviewActivity
import com.garnetia.db.DBUtil
import com.garnetia.room.entity.GetStartedEntity

import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.viewModel

class SignUpFragment : Fragment(), PurchasesUpdatedListener {

    /**
     * Request code for the Google account chooser started on email focus; onActivityResult acts
     * only on results carrying this code.
     */
    private val REQUEST_CODE_EMAIL = 1

    /**
     * Obtained lazily through the Koin viewModel delegate.
     */
    private val getStartedViewModel by viewModel<GetStartedViewModel>()

    /**
     * The account-justification alert; kept so onDestroy and its OK button can dismiss it.
     */
    private var mDialog: AlertDialog? = null
    private var layoutView: View? = null

    private var signUp: Button? = null
    private var password: EditText? = null
    private var email: EditText? = null
    /**
     * Progress dialog covering the whole sign-up chain; each failure path and both finallySignUp
     * branches close it.
     */
    private var dialog: ProcessingDialog? = null
    private var textInputLayoutmail: TextInputLayout? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutConfirmPassword: TextInputLayout? = null
    private var confirmpassword: EditText? = null
    private var checkBoxAcceptPrivacy: CheckBox? = null
    private var acceptTerms: TextView? = null
    private var account_justification: TextView? = null
    private lateinit var mAuth: FirebaseAuth
    private var trackText: TextView? = null
    private var signInText: TextView? = null
    private lateinit var sharedPref: SharedPrefUtils
    private lateinit var billingClient: BillingClient
    /**
     * Set only by queryPurchases, and only from a successful, non-empty result; it is never reset,
     * so null means no subscription has been found.
     */
    private var purchasedItemsList: MutableList<Purchase>? = null
    /**
     * Latest value from the view model observer; stays null until the first emission, in which
     * case finallySignUp skips the update.
     */
    private var getStartedEntity: GetStartedEntity? = null

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        layoutView = inflater.inflate(R.layout.sign_up_fragment, container, false)

        // The !! throws if the fragment is not attached to an activity when the view is created.
        sharedPref = SharedPrefUtils(activity?.applicationContext!!)

            // A stored email means an account already exists on this device, so the user is sent
            // to login and the host is finished; the rest of onCreateView still runs after this.
            if (sharedPref.emailUser != "") {
                Toast.makeText(activity, getString(R.string.existing_acount_use), Toast.LENGTH_LONG).show()
                startActivity(Intent(activity, LoginActivity::class.java))
                activity?.finish()
            } else {
                // The extra is read from the host activity's intent; when it is absent the value
                // is false and no dialog opens.
                val isDialogNeeded =
                    activity?.intent?.getBooleanExtra(DIALOG_NEEDED, false) == true
                if (isDialogNeeded) {
                    alertDialog(getString(R.string.why_do_i_need_account_4))
                }

            }


        mAuth = FirebaseAuth.getInstance()
        setUI()
        onClickListeners()
        activity?.apply {
            firebaseAnalytics("create_account_viewed")
        }
        initObserver()
        // The fragment is the purchases listener; the client must be built before
        // googlePlayBilling and onResume use it.
        billingClient =
            BillingClient.newBuilder(requireActivity().applicationContext).enablePendingPurchases()
                .setListener(this).build()
        // Starts the asynchronous subscription lookup early so purchasedItemsList may already be
        // filled by the time finallySignUp runs.
        googlePlayBilling()
        return layoutView
    }

    private fun setUI() {
        signUp = layoutView?.findViewById(R.id.signUp)
        password = layoutView?.findViewById(R.id.password)
        email = layoutView?.findViewById(R.id.EmailId)
        checkBoxAcceptPrivacy = layoutView?.findViewById(R.id.customCheckBox)
        textInputLayoutmail = layoutView?.findViewById(R.id.textInputLayoutmail)
        textInputLayoutPassword = layoutView?.findViewById(R.id.textInputLayoutPassword)
        textInputLayoutConfirmPassword = layoutView?.findViewById(R.id.textInputLayoutConfirmPassword)
        confirmpassword = layoutView?.findViewById(R.id.confirmpassword)
        acceptTerms = layoutView?.findViewById(R.id.acceptTerms)
        trackText = layoutView?.findViewById(R.id.trackText)
        signInText = layoutView?.findViewById(R.id.signInText)
        account_justification = layoutView?.findViewById(R.id.account_justification)

        acceptTerms = layoutView?.findViewById(R.id.acceptTerms)
        acceptTerms?.text = getHTML(getString(R.string.accept_terms_and_conditions))
        // Without LinkMovementMethod, the links in the HTML terms text would show but not respond
        // to taps.
        acceptTerms?.movementMethod = LinkMovementMethod.getInstance()

        account_justification = layoutView?.findViewById(R.id.account_justification)
        // Three strings are joined with the middle one coloured; tapping the view opens the
        // explanation dialog.
        account_justification?.text = getHTML(
            "${getString(R.string.why_do_i_need_account_1)}" + "<font color='#0091EA'>" +
                    "${getString(R.string.why_do_i_need_account_2)}" + "</font>" +
                    "${getString(R.string.why_do_i_need_account_3)}"
        )
    }

    private fun onClickListeners() {
        trackText?.setOnClickListener {
            activity?.apply {
                firebaseAnalytics("login_track_device_clicked")
            }
            // Opens the in-app web view on the website URL from DBUtil, titled for device
            // tracking.
            val intent = Intent(activity, CustomWebviewActivity::class.java)
            intent.putExtra("url", DBUtil.getwebsite_url())
            intent.putExtra("title", getString(R.string.track_lost_device))
            startActivity(intent)
        }
        signInText?.setOnClickListener {
            startActivity(Intent(activity, LoginActivity::class.java))
        }
        signUp?.setOnClickListener {
            activity?.apply {
                hideKeyboard(this)
            }
            // The progress dialog is shown before validation, so checkDetailsAndSignup must
            // dismiss it on every early return.
            showProgressDialog()
            checkDetailsAndSignup()
        }
        layoutView?.findViewById<TextView>(R.id.login)?.setOnClickListener {
            startActivity(Intent(activity, LoginActivity::class.java))
            activity?.finish()
        }
        account_justification?.setOnClickListener {
            alertDialog(getString(R.string.why_do_i_need_account_4))
        }
        // Each time the field gains focus, the Google account chooser opens, limited to
        // "com.google" accounts and shown even when only one exists; the chosen name arrives in
        // onActivityResult.
        email?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus: Boolean ->
                if (hasFocus) {
                    try {
                        val intent = AccountPicker.newChooseAccountIntent(
                            AccountPicker.AccountChooserOptions.Builder()
                                .setAllowableAccountsTypes(listOf("com.google"))
                                .setAlwaysShowAccountPicker(true)
                                .build()
                        )
                        startActivityForResult(
                            intent,
                            REQUEST_CODE_EMAIL
                        )
                    } catch (ae: ActivityNotFoundException) {
                        // no account picker available, the address is typed by hand
                    }
                }
            }
        // Reports NEXT as handled and leaves every other action to default handling.
        email?.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_NEXT
        }
        // NEXT on the password field moves to the confirmation; it submits only once the
        // confirmation holds text.
        password?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                confirmpassword?.requestFocus()
                if (confirmpassword?.text.isNullOrEmpty()) return@setOnEditorActionListener true
                activity?.apply {
                    hideKeyboard(this)
                }
                showProgressDialog()
                checkDetailsAndSignup()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        email?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // The error is cleared only once the field holds at least one character; clearing the
            // field keeps the previous error hidden rather than showing a new one.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().count() > 0) {
                    textInputLayoutmail?.error = null
                }
            }
        })
        password?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Both errors are cleared because a mismatch is reported on the confirmation
                // field, and editing the password may resolve it.
                textInputLayoutPassword?.error = null
                textInputLayoutConfirmPassword?.error = null
            }
        })
        // DONE on the confirmation field submits the form the same way the sign-up button does.
        confirmpassword?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                activity?.apply {
                    hideKeyboard(this)
                }
                showProgressDialog()
                checkDetailsAndSignup()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or unrelated results fall straight through to the superclass call.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == Activity.RESULT_OK) {
            try {
                if (data != null) {
                    if (data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
                        // Fills the email from the chosen account, moves focus to the password and
                        // forces the keyboard open; any exception in this block, including the
                        // cast when no activity is attached, is caught and ignored.
                        email?.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
                        password?.requestFocus()
                        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED,
                            0
                        )
                    }
                }
            } catch (e: Exception) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which sets one error and returns
     * false; true is returned only when every check passes.
     */
    private fun checkDetails(): Boolean {
        // When the fragment is detached, let yields null and null == false is false, so the
        // connectivity check is skipped instead of failing.
        if (activity?.let { isConnected(it) } == false) {
            Toast.makeText(
                activity,
                getString(R.string.check_details),
                Toast.LENGTH_LONG
            ).show()
            dismissDialog()
            return false
        }
        // The address is lowercased and trimmed, the same normalisation used when creating the
        // account and storing emailUser.
        val emailID = email?.text.toString().lowercase(Locale.getDefault()).trim()
        if (emailID == "")
            textInputLayoutmail?.error = getString(R.string.email_cannot_be_empty)
        else {
            var atSignCount = 0
            emailID.forEach {
                if (it.toString() == "@")
                    atSignCount++
                if (!"abcdefghijklmnopqrstuvwxyz0123456789@.-_!+".contains(it)) {
                    textInputLayoutmail?.error = getString(R.string.email_bad_format)
                    return false
                }
            }
            if (atSignCount != 1)
                textInputLayoutmail?.error = getString(R.string.email_bad_format)
            else {
                // The email error is cleared here because the email has passed; mismatch and terms
                // failures leave earlier password errors to the text watchers.
                if (password?.text.toString() == "") {
                    textInputLayoutmail?.error = null
                    textInputLayoutPassword?.error =
                        getString(R.string.password_cannot_be_empty)
                } else {
                    // Both fields are compared as typed, as the password is sent at account
                    // creation.
                    if (password?.text.toString() != confirmpassword?.text.toString()) {
                        textInputLayoutPassword?.error = null
                        textInputLayoutConfirmPassword?.error =
                            getString(R.string.passwordnotmatch)
                    } else if (checkBoxAcceptPrivacy?.isChecked == false) {
                        Toast.makeText(
                            activity,
                            getString(R.string.login_privacy_accept_error),
                            Toast.LENGTH_LONG
                        ).show()
                    } else
                        return true
                }
            }
        }
        // Every branch that sets an error falls through to this false.
        return false
    }

    /**
     * Creates the account only after checkDetails passes; on success the progress dialog stays
     * open for getFCMID and the rest of the chain.
     */
    private fun checkDetailsAndSignup() {
        // validate the form before creating the account
        if (!checkDetails()) {
            dismissDialog()
            return
        }

        val username = email?.text.toString().lowercase(Locale.getDefault()).trim()
        val password = password?.text.toString()

        // The listener is bound to the activity, so the Tasks API drops it when that activity
        // stops, and the callback does not run then.
        activity?.apply {
            mAuth.createUserWithEmailAndPassword(
                username,
                password
            )
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // A successful task with no current user is treated as a failure with a
                        // generic message.
                        if (mAuth.currentUser == null) {
                            dismissDialog()
                            textInputLayoutmail?.error = getString(R.string.check_details)
                        } else {
                            getFCMID(username)
                            activity?.apply {
                                firebaseAnalytics(
                                    "onboarding_create_account_completed"
                                )
                            }
                        }
                    } else {
                        // Failures are told apart by exact English message text; any other
                        // wording, such as a localized message, reaches the else branch and is
                        // shown as is.
                        dismissDialog()
                        // the error is told apart by the Firebase message
                        when (task.exception?.message) {
                            "The given password is invalid. [ Password should be at least 6 characters ]" -> {
                                // The password-length message is placed on the email layout, the
                                // only error slot this branch sets.
                                textInputLayoutmail?.error = getString(R.string.password_restriction)
                            }
                            "The email address is already in use by another account." -> {
                                textInputLayoutmail?.error =
                                    getString(R.string.email_already_in_use)
                            }
                            "The email address is badly formatted." -> {
                                textInputLayoutmail?.error = getString(R.string.email_bad_format)
                            }
                            else -> {
                                textInputLayoutmail?.error = task.exception?.message.toString()
                            }
                        }
                    }
                }
        }
    }

    private fun showProgressDialog() {
        // A new dialog instance is created on each call, and only the most recent one is tracked
        // for dismissal.
        dialog = ProcessingDialog.newInstance(getString(R.string.verifying))
        activity?.supportFragmentManager?.run {
            dialog?.show(this, "processingDialog")
        }
    }

    /**
     * A bare dismissDialog() inside this class resolves to this member; calls on mDialog use the
     * imported dismissDialog, whose result is stored back into mDialog.
     */
    private fun dismissDialog() {
        dialog?.dismissAllowingStateLoss()
    }

    private fun getFCMID(email: String) {
        // If token retrieval fails, the literal string "null" is sent, so the welcome call still
        // goes out.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val fcmID = if (task.isSuccessful) {
                task.result
            } else
                "null"
            welcomeEmail(email, fcmID)
        }
    }

    private fun welcomeEmail(email: String, fcmID: String) {
        // The subscription fields come from shared preferences; country is null if the fragment
        // has detached, and the name, number and location fields are sent empty.
        val data = hashMapOf(
            "email" to email,
            "fcmId" to fcmID.toString(),
            "subscription" to sharedPref.subscription,
            "period" to sharedPref.subscriptionPeriod,
            "codeUsed" to sharedPref.codeUsed,
            "name" to "",
            "country" to activity?.applicationContext?.let { getCountryName(it) },
            "number" to "",
            "location" to ""
        )
        // The callable's name is read from a string resource.
        FirebaseFunctions.getInstance().getHttpsCallable(HammerApp.applicationContext().getString(R.string.signupemail))
            .call(data)
            .addOnCompleteListener {
                // finallySignUp runs whether the callable succeeds or fails, so this call never
                // blocks completion.
                finallySignUp()
            }
    }

    private fun finallySignUp() {
        if (purchasedItemsList != null) {
            // Only the first purchase is compared; a matching account id ties the subscription to
            // the user just created.
            if (purchasedItemsList!![0].accountIdentifiers!!.obfuscatedAccountId == mAuth.currentUser!!.uid) {
                textInputLayoutmail?.error = null
                // Payload for the subscription callable: the stored email, purchase token, current
                // epoch milliseconds as text, and the first product id.
                val data = hashMapOf(
                    "email" to activity?.let { getEmail(it) },
                    "token" to purchasedItemsList!![0].purchaseToken.toString(),
                    "timestamp" to System.currentTimeMillis().toString(),
                    "plan" to purchasedItemsList!![0].products[0].toString()
                )
                sharedPref.websiteAccess = true
                sharedPref.emailUser = email?.text.toString().lowercase(Locale.getDefault()).trim()
                // Nothing waits for this call; the local subscription state is set right after,
                // whatever its result.
                FirebaseFunctions.getInstance().getHttpsCallable("googlePlaySubscribed")
                    .call(data)
                DBUtil.setisUserLogged(true)
                activity?.let { subscribe(it, "googleplay", "active", refreshViews = false) }
                dismissDialog()
            } else {
                // The error is posted to the UI thread before it touches views.
                activity?.runOnUiThread {
                    textInputLayoutmail?.error = getString(R.string.error_loginacount_exist)
                    dismissDialog()
                }
            }
        } else {
            // Without a cached subscription, the normal path stores the email, sends the "sign_up"
            // analytics event with the app language, fires the registered trigger and marks
            // account setup on the cached entity.
            dismissDialog()
            sharedPref.websiteAccess = true
            sharedPref.emailUser = email?.text.toString().lowercase(Locale.getDefault()).trim()
            val bundle = Bundle().apply {
                this.putString("language", HammerApp.applicationContext().getString(R.string.language))
            }
            activity?.apply {
                firebaseAnalytics("sign_up", bundle)
            }
            activity?.apply {
                triggerEvent(this, Triggers.CATEGORY_5_REGISTERED)
            }
            // If the entity is null the update is skipped; any exception from the update is caught
            // and ignored.
            try {
                getStartedEntity?.setupAccount = true
                getStartedEntity?.let { getStartedViewModel.updateGetStartedDetails(it) }
            }catch (e:java.lang.Exception){
            }
            sharedPref.redirectToGetStartedRequired = false
            // Sends the raw email text together with the name and number held by DBUtil.
            updateUserInfo()
            // The logged-in flag is set before the host, only when it is an
            // OnboardingQuestionaireActivity, is asked to move its pager to position 3.
            DBUtil.setisUserLogged(true)
            (activity as? OnboardingQuestionaireActivity)?.changeViewPagerPosition(3)
        }
    }

    override fun onDestroy() {
        // Closes the justification alert so it does not outlive the fragment.
        mDialog = mDialog.dismissDialog()
        super.onDestroy()
    }

    private fun alertDialog(alertMessage: String) {
        // setAlertDialog returns the dialog as first and, as second.first, a view whose click
        // closes it; when no activity is attached, nothing is built or shown.
        val bundle = activity?.run {
            setAlertDialog(
                getString(R.string.why_do_i_need_account_0),
                alertMessage, getString(R.string.ok)
            )
        }
        mDialog = bundle?.first

        bundle?.apply {
            second?.first?.setOnClickListener {
                mDialog = mDialog.dismissDialog()
            }
        }

        mDialog?.show()
    }

    private fun initObserver() {
        // Caches the latest entity for finallySignUp; the observer is tied to the view's
        // lifecycle.
        getStartedViewModel.getStartedEntity.observe(viewLifecycleOwner) {
            getStartedEntity = it
        }
    }

    override fun onResume() {
        super.onResume()
        // Reconnecting also re-runs the purchase query through onBillingSetupFinished.
        if (billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
            googlePlayBilling()
        }
    }

    private fun googlePlayBilling() {
        // Google Play Billing Connection
        billingClient.startConnection(object : BillingClientStateListener {
            // Purchases are queried only after a successful setup; disconnects are ignored here,
            // and onResume reconnects on a later resume.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun queryPurchases() {
        // Queries subscriptions only; a failed or empty result leaves any earlier list in place.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(
            BillingClient.ProductType.SUBS).build()
        ) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list.isNotEmpty()) {
                purchasedItemsList = list
            }
        }
    }

    private fun updateUserInfo() {
        val data = hashMapOf(
            "email" to email?.text.toString(),
            "name" to DBUtil.getName(),
            "country" to activity?.let { getCountryName(it) },
            "number" to DBUtil.getNumber(),
            "location" to ""
        )
        FirebaseFunctions.getInstance().getHttpsCallable(HammerApp.applicationContext().getString(R.string.updateUserInfo))
            .call(data)
    }

    /**
     * Required by the billing client builder; updates are ignored, and subscription state comes
     * only from queryPurchases.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) = Unit

    companion object {
        /**
         * Intent extra key that the host activity's intent is checked for in onCreateView.
         */
        const val DIALOG_NEEDED = "DIALOG_NEEDED"
    }
}
