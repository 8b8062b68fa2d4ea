/*
 * Shows the user's subscription status screen and connects its rows to billing, sign-up,
 * invite-code and ad-reward flows. onCreate sets the layout, may load a small native ad, and
 * closes the screen if any package from a remote-config list is installed. onResume and every
 * return from the billing activity call checkUI, which rebinds every row's click listener and
 * chooses what to show from the payment type and subscription state held in SharedPrefUtils.
 * Stripe actions (next payment lookup, cancel, resubscribe) go through Firebase callable
 * functions, behind a confirmation built by alertDialog, with a ProcessingDialog shown while each
 * call runs. onDestroy dismisses both dialogs and destroys the last native ad.
 */
package com.garnetia.Billing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.garnetia.R
import com.garnetia.Dialogs.InviteCodeDialog
import com.garnetia.Dialogs.ProcessingDialog
import com.garnetia.Dialogs.RemoteAdsDialog
import com.garnetia.Main.SignUpActivity
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog as dismissAlertDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.getRemoteConfig
import com.garnetia.Utils.hide
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.Utils.snack

import java.text.DecimalFormat

class Subscription: AppCompatActivity() {

    /**
     * Assigned in onCreate before loadAd runs and before onResume first calls checkUI, so any use
     * must come after onCreate.
     */
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Holds the most recent ProcessingDialog; showProgressDialog overwrites it, and dismissDialog
     * acts only on the instance held here.
     */
    private var dialog: ProcessingDialog?=null
    /**
     * Holds the alert built by alertDialog; every button handler and onDestroy store back whatever
     * dismissAlertDialog returns, so later calls see that value.
     */
    private var mDialog: AlertDialog?=null
    private var remoteConfig: FirebaseRemoteConfig = getRemoteConfig()
    private var initialLayoutComplete = false
    private var adView : AdView?=null
    private var currentNativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subscription_settings)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.title = getString(R.string.subscription)
        sharedPref = SharedPrefUtils(this)
        // Runs after setContentView because loadAd looks up ad_frame in the inflated layout.
        loadAd()

        try {
            // The remote value is read as a JSON array of package names, which Gson parses into an
            // ArrayList.
            val js = remoteConfig.getString("BlockingPackagesList")
            val listt: ArrayList<String> = Gson().fromJson(js,(ArrayList<String>())::class.java)
            // Flag 0 asks for no extra metadata; only packageName is compared.
            val packages = packageManager.getInstalledApplications(0)

            for (packageInfo in packages) {
                for (pack in listt) {
                    // A match with any listed package shows a toast and finishes the activity; an
                    // empty list makes the inner loop do nothing.
                    if (packageInfo.packageName == pack){
                        Toast.makeText(applicationContext,"Cloned app Identified, Closing App.",Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
        }catch (e:Exception){
            // Any exception here, such as malformed JSON, is swallowed and the screen stays open.
            null
        }
    }

    private fun loadAd() {
        // An ad is requested only when isSubscribed is true and isPremium is false; otherwise
        // ad_frame keeps its layout visibility.
        if (isSubscribed(this) && !isPremium(this)) {
            val adId = "native_subscription"

            val adFrame: FrameLayout = this.findViewById(R.id.ad_frame)

            adFrame.visibility = View.VISIBLE

            // If AdUnitProvider returns null for "native_subscription", the builder gets an empty
            // string as the unit id.
            val adLoader = AdLoader.Builder(this, AdUnitProvider.getAdUnit(adId) ?: "")
                .forNativeAd { nativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        nativeAd.destroy()
                        return@forNativeAd
                    }

                    // A later ad destroys the one it replaces, and onDestroy destroys the last one.
                    currentNativeAd?.destroy()
                    currentNativeAd = nativeAd

                    // Inflated with no parent because the view is attached to adFrame by addView
                    // below.
                    val adView = layoutInflater
                        .inflate(
                            R.layout.native_small_ad_layout,
                            null
                        ) as NativeAdView

                    nativeAd.populateSmallNativeAdView(adView)

                    // Clearing first keeps exactly one ad view in the frame when a newer ad
                    // replaces an older one.
                    adFrame.removeAllViews()
                    adFrame.addView(adView)
                }
                .withAdListener(object : AdListener() {})
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires. Every return through this
     * launcher refreshes the screen via checkUI, whatever the result code.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { checkUI() }

    override fun onResume() {
        // Runs on every resume, so returning from SignUpActivity, which is started without the
        // launcher, also refreshes the rows.
        checkUI()
        super.onResume()
    }

    /**
     * Called repeatedly, so it only sets listeners, texts and visibility; setOnClickListener
     * replaces the previous listener and repeated calls do not stack handlers. The status section
     * branches first on paymentType ("stripe", "codes", anything else), then on the subscription
     * string.
     */
    internal fun checkUI(){
        findViewById<RelativeLayout>(R.id.invite_code).setOnClickListener {
            this.firebaseAnalytics("click_invitecode")
            // Unregistered users go to SignUpActivity with DIALOG_NEEDED instead; remove_ads,
            // redeem_code and the blocked-state update_payment row follow the same rule.
            if (this.isUserRegistered()) {
                InviteCodeDialog().show(supportFragmentManager, "inviteCodeDialog")
            } else {
                val intent = Intent(this, SignUpActivity::class.java)
                intent.putExtra("DIALOG_NEEDED", true)
                startActivity(intent)
            }
        }

        // Opens the billing activity with the same extras as remove_ads, but with no registration
        // check and no analytics event.
        findViewById<RelativeLayout>(R.id.watch_ads).setOnClickListener {
            val intent = Intent(this, RevenueCatBillingActivity::class.java)
            intent.putExtra("isFrom", "subscription")
            intent.putExtra("fromSettings", false)
            resultLauncher.launch(intent)
        }

        findViewById<RelativeLayout>(R.id.watch_remote_ads).setOnClickListener {
            RemoteAdsDialog().show(supportFragmentManager, "remoteAdsDialog")
        }

        findViewById<RelativeLayout>(R.id.remove_ads).setOnClickListener {
            val bundle = Bundle().apply {
                putString("from", "subscription_remove_ads")
            }
            this.firebaseAnalytics("subscribe_button_clicked", bundle)
            if (this.isUserRegistered()) {
                val intent = Intent(this, RevenueCatBillingActivity::class.java)
                intent.putExtra("isFrom", "subscription")
                intent.putExtra("fromSettings", false)
                resultLauncher.launch(intent)
            } else {
                val intent = Intent(this, SignUpActivity::class.java)
                intent.putExtra("DIALOG_NEEDED", true)
                startActivity(intent)
            }
        }

        findViewById<RelativeLayout>(R.id.redeem_code).setOnClickListener {
            this.firebaseAnalytics("click_redeemcode")
            if (this.isUserRegistered()) {
                // With codeUsed set, the dialog opens with true; otherwise the billing activity is
                // launched with isFrom "settings" and fromSettings true, unlike the other rows.
                if (sharedPref.codeUsed) {
                    InviteCodeDialog(true).show(supportFragmentManager, "inviteCodeDialog")
                } else {
                    val intent = Intent(this, RevenueCatBillingActivity::class.java)
                    intent.putExtra("isFrom", "settings")
                    intent.putExtra("fromSettings", true)
                    resultLauncher.launch(intent)
                }
            } else {
                val intent = Intent(this, SignUpActivity::class.java)
                intent.putExtra("DIALOG_NEEDED", true)
                startActivity(intent)
            }
        }

        when {
            // Inside with(sharedPref) the receiver is sharedPref, so intents and activity
            // extension calls use this@Subscription. Any subscription value other than "active" or
            // "willEnd", including null, shows the blocked state.
            sharedPref.paymentType == "stripe" -> with(sharedPref){
                when (subscription) {
                    "active" -> {
                        findViewById<TextView>(R.id.subscription_days).text = getString(R.string.premium)
                        findViewById<RelativeLayout>(R.id.next_payment).show()
                        findViewById<View>(R.id.nextPaymentView).show()
                        findViewById<TextView>(R.id.update_payment_text).hide()

                        // False makes getNextPayment include the amount due in its message.
                        findViewById<RelativeLayout>(R.id.next_payment).setOnClickListener {
                            getNextPayment(false)
                        }

                        //Launch Alert Dialog To Confirm
                        findViewById<RelativeLayout>(R.id.cancel_subscription).setOnClickListener {
                            // Code 1 is handled only by the second view's listener in alertDialog;
                            // here "yes" is passed as the negative label.
                            alertDialog(1, getString(R.string.cancel_subscription), getString(R.string.cancel_subscription_warning), getString(R.string.no), getString(R.string.yes))
                            this@Subscription.firebaseAnalytics("cancel_subscription")
                        }

                        // The cancel row and its divider show only for an active Stripe
                        // subscription; the other Stripe states hide them.
                        findViewById<RelativeLayout>(R.id.cancel_subscription).show()
                        findViewById<View>(R.id.cancelView).show()
                    }
                    "willEnd" -> {
                        findViewById<TextView>(R.id.subscription_days).text = getString(R.string.premium_will_end)
                        findViewById<RelativeLayout>(R.id.next_payment).show()
                        findViewById<View>(R.id.nextPaymentView).show()

                        // In the willEnd state the update_payment row becomes a resubscribe
                        // action, using code 3, which the first view's listener handles; "yes" is
                        // passed as the positive label.
                        findViewById<TextView>(R.id.update_payment_text).text = getString(R.string.resubscribe)

                        findViewById<RelativeLayout>(R.id.next_payment).setOnClickListener {
                            // True gives a days-only message without a price.
                            getNextPayment(true)
                        }

                        findViewById<RelativeLayout>(R.id.update_payment).setOnClickListener {
                            alertDialog(3, getString(R.string.resubscribe), getString(R.string.resubscribe_warning), getString(R.string.yes), getString(R.string.no))
                        }

                        findViewById<RelativeLayout>(R.id.cancel_subscription).hide()
                        findViewById<View>(R.id.cancelView).hide()
                    }
                    else -> {
                        // Blocked Stripe state: next payment and cancel rows are hidden, and
                        // update_payment becomes a subscribe entry into billing.
                        findViewById<TextView>(R.id.subscription_days).text = getString(R.string.blocked)
                        findViewById<RelativeLayout>(R.id.next_payment).hide()
                        findViewById<View>(R.id.nextPaymentView).hide()

                        findViewById<TextView>(R.id.update_payment_text).text = getString(R.string.subscribe)

                        findViewById<RelativeLayout>(R.id.update_payment).setOnClickListener {
                            if (this@Subscription.isUserRegistered()) {
                                val intent = Intent(this@Subscription, RevenueCatBillingActivity::class.java)
                                intent.putExtra("isFrom", "subscription")
                                intent.putExtra("fromSettings", false)
                                resultLauncher.launch(intent)
                            } else {
                                val intent = Intent(this@Subscription, SignUpActivity::class.java)
                                intent.putExtra("DIALOG_NEEDED", true)
                                startActivity(intent)
                            }
                        }

                        findViewById<RelativeLayout>(R.id.cancel_subscription).hide()
                        findViewById<View>(R.id.cancelView).hide()
                    }
                }
            }
            sharedPref.paymentType == "codes" -> with(sharedPref){
                // subscriptionPeriod is treated as an end time in epoch milliseconds; dividing by
                // 86,400,000 ms per day gives days left. Example: an end 36 hours ahead gives 1.5
                // and shows "1.5"; a past end is clamped to 0 and shows "0"; exactly 3 days shows
                // "3", since "#.#" drops a zero fraction.
                val now = System.currentTimeMillis().toDouble()
                val remainder = (subscriptionPeriod - now)/86400000
                val remainderFinal = if (remainder<0) 0.0 else remainder
                val subPeriod = DecimalFormat("#.#").format(remainderFinal)
                findViewById<TextView>(R.id.subscription_days).text = "$subPeriod ${getString(R.string.days)}"
                // Code-based access has no renewal, so the next payment, cancel and update rows
                // are hidden while the watch-ads, remove-ads and redeem rows are shown.
                findViewById<RelativeLayout>(R.id.next_payment).hide()
                findViewById<View>(R.id.nextPaymentView).hide()
                findViewById<RelativeLayout>(R.id.cancel_subscription).hide()
                findViewById<View>(R.id.cancelView).hide()
                findViewById<RelativeLayout>(R.id.update_payment).hide()
                findViewById<View>(R.id.updatePaymentView).hide()

                findViewById<RelativeLayout>(R.id.watch_ads).show()
                findViewById<View>(R.id.watch_ads_view).show()
                findViewById<RelativeLayout>(R.id.remove_ads).show()
                findViewById<View>(R.id.remove_ads_view).show()
                findViewById<RelativeLayout>(R.id.redeem_code).show()
                findViewById<View>(R.id.redeem_code_view).show()
            }
            else -> with(sharedPref){
                when {
                    subscription == "active" -> {
                        findViewById<TextView>(R.id.subscription_days).text = getString(R.string.premium)
                        findViewById<TextView>(R.id.update_payment_text).text = getString(R.string.update_payment_method)
                        findViewById<RelativeLayout>(R.id.next_payment).show()
                        findViewById<View>(R.id.nextPaymentView).show()
                        findViewById<RelativeLayout>(R.id.cancel_subscription).show()
                        findViewById<View>(R.id.cancelView).show()

                        //paypal => Link to website paypal subscription page // Play store => Link to play store

                        findViewById<RelativeLayout>(R.id.next_payment).setOnClickListener {
                            paypalOrGoogleplay(getString(R.string.next_payment_information))
                        }

                        findViewById<RelativeLayout>(R.id.update_payment).setOnClickListener {
                            paypalOrGoogleplay(getString(R.string.update_payment_method))
                        }

                        findViewById<RelativeLayout>(R.id.cancel_subscription).setOnClickListener {
                            paypalOrGoogleplay(getString(R.string.cancel_subscription))
                            this@Subscription.firebaseAnalytics("cancel_subscription")
                        }
                    }
                    else -> {
                        // Any non-active state shows blocked and turns update_payment into a
                        // subscribe entry into billing.
                        findViewById<TextView>(R.id.subscription_days).text = getString(R.string.blocked)
                        findViewById<TextView>(R.id.update_payment_text).text = getString(R.string.subscribe)
                        findViewById<RelativeLayout>(R.id.cancel_subscription).hide()
                        findViewById<View>(R.id.cancelView).hide()
                        findViewById<RelativeLayout>(R.id.next_payment).hide()
                        findViewById<View>(R.id.nextPaymentView).hide()

                        findViewById<RelativeLayout>(R.id.update_payment).setOnClickListener {
                            if (this@Subscription.isUserRegistered()) {
                                val intent = Intent(this@Subscription, RevenueCatBillingActivity::class.java)
                                intent.putExtra("isFrom", "subscription")
                                intent.putExtra("fromSettings", false)
                                resultLauncher.launch(intent)
                            } else {
                                val intent = Intent(this@Subscription, SignUpActivity::class.java)
                                intent.putExtra("DIALOG_NEEDED", true)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the exact type "paypal" gets code 4 with a single OK label; every other type, including
     * null, gets code 5 with yes and no labels.
     */
    private fun paypalOrGoogleplay(title: String){
        when {
            sharedPref.paymentType == "paypal" -> {
                val description = getString(R.string.paypal_instructions)
                val okay = getString(R.string.ok)
                alertDialog(4,title, description,okay)
            }
            else -> {
                val description = getString(R.string.googleplay_instructions)
                val okay = getString(R.string.yes)
                val cancel = getString(R.string.no)
                alertDialog(5,title, description,okay, cancel)
            }
        }
    }

    private fun getNextPayment(isWillEnd: Boolean){
        // The processing dialog is shown before the call and dismissed in both the success and
        // failure listeners.
        showProgressDialog()
        val data = hashMapOf(
            "email" to this.getEmail()
        )

        FirebaseFunctions.getInstance()
            .getHttpsCallable("daysUntilNextPayment")
            .call(data).addOnSuccessListener {
                dismissDialog()
                @Suppress("UNCHECKED_CAST")
                val result = it.data as HashMap<String,Any?>
                // periodEnd is multiplied by 1000, so it is read as epoch seconds. Example:
                // periodEnd equal to now plus 172,800 seconds gives 2.0 days and shows "2"; a past
                // end shows "0".
                val timeRemaining = ((result["periodEnd"].toString().toDouble()*1000) - System.currentTimeMillis())/86400000
                val remainingFinal = if (timeRemaining<0) 0.0 else timeRemaining
                val remainingDays = DecimalFormat("#.#").format(remainingFinal)

                if (isWillEnd) {
                    val title = getString(R.string.next_payment_information)
                    val stringDays = getString(R.string.next_payment_description2,remainingDays.toString())
                    val ok = getString(R.string.ok)
                    alertDialog(2, title, stringDays,ok)
                } else {
                    val couponValid = result["couponValid"]
                    // amountDue is divided by 100, so it is read in minor units: 1999 gives 19.99.
                    // couponValid is Any?, so the halving applies only when it equals the string
                    // "true": (19.99 - 0.01) / 2 = 9.99. "#.##" keeps at most two decimals, so
                    // 10.00 shows "10".
                    val priceDue = result["amountDue"].toString().toDouble()/100
                    val priceDueFinal = if (couponValid=="true") (priceDue-0.01)/2 else priceDue
                    val subPrice = DecimalFormat("#.##").format(priceDueFinal)
                    val title = getString(R.string.next_payment_information)
                    val stringDaysPrice = getString(R.string.next_payment_description,remainingDays.toString(),subPrice.toString())
                    val ok = getString(R.string.ok)
                    alertDialog(2, title, stringDaysPrice, ok)
                }
            }.addOnFailureListener {
                dismissDialog()
                // On failure only a snackbar is shown on the status row; no dialog opens.
                findViewById<RelativeLayout>(R.id.subscription_status).snack(getString(R.string.error_support))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // android.R.id.home is the up arrow enabled in onCreate; it finishes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // The processing dialog, the alert and the native ad are released before super.onDestroy.
        dismissDialog()
        mDialog = mDialog.dismissAlertDialog()
        currentNativeAd?.destroy()
        super.onDestroy()
    }

    /**
     * whereTo picks the action. setAlertDialog returns the dialog and a pair of views: the first
     * view's listener handles codes 2 to 5, the second view's listener handles code 1, and any
     * other code on either view only dismisses the alert.
     */
    private fun alertDialog(whereTo:Int, title: String, description: String, positive: String, negative:String?=null) {
        val (alertDialog,viewExtra) = this.setAlertDialog(title,description,positive,negative)
        mDialog=alertDialog
        viewExtra.first.setOnClickListener {
            // The alert is dismissed first, so it is gone before the progress dialog or an
            // external page appears.
            mDialog=mDialog.dismissAlertDialog()
            when (whereTo) {
                2 -> //Open App and Let User know Next Payment
                    return@setOnClickListener
                3 -> //ResubscribeActive
                {
                    showProgressDialog()
                    // Resubscribe sends the email with subscription "active" and willEnd "false",
                    // both as strings, to the "subscriptionBool" function; success shows the
                    // error_restart text as a snackbar.
                    val data = hashMapOf(
                        "email" to this.getEmail(),
                        "subscription" to "active",
                        "willEnd" to "false"
                    )
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("subscriptionBool")
                        .call(data).addOnSuccessListener {
                            dismissDialog()
                            findViewById<RelativeLayout>(R.id.subscription_status).snack(getString(R.string.error_restart))
                        }.addOnFailureListener {
                            dismissDialog()
                            findViewById<RelativeLayout>(R.id.subscription_status).snack(getString(R.string.error_support))
                        }
                }
                4 -> //Paypal Link Website
                {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://paypal.com/signin"))
                    // startActivity throws when no app can handle the URL; the exception is caught
                    // and the tap then does nothing.
                    try {
                        this.startActivity(intent)
                    } catch (e: Exception) {
                        return@setOnClickListener
                    }
                }
                5 -> // Google Play Link Website
                {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
                    try {
                        this.startActivity(intent)
                    } catch (e: Exception) {
                        return@setOnClickListener
                    }
                }
                else -> //Do Nothing
                    return@setOnClickListener
            }
        }
        viewExtra.second.setOnClickListener {
            mDialog=mDialog.dismissAlertDialog()
            when(whereTo){
                1 -> //CANCELINGLATEDAY
                {
                    showProgressDialog()
                    // Cancelling sends subscription "willEnd" and willEnd "true" to the same
                    // "subscriptionBool" function used for resubscribing.
                    val data = hashMapOf(
                        "email" to this.getEmail(),
                        "subscription" to "willEnd",
                        "willEnd" to "true"
                    )
                    FirebaseFunctions.getInstance().getHttpsCallable("subscriptionBool").call(data).addOnSuccessListener {
                        dismissDialog()
                        findViewById<RelativeLayout>(R.id.subscription_status).snack(getString(R.string.error_restart))
                    }.addOnFailureListener {
                        dismissDialog()
                        findViewById<RelativeLayout>(R.id.subscription_status).snack(getString(R.string.error_support))
                    }
                }
                else -> //Do Nothing
                    return@setOnClickListener
            }
        }
        // Shown only after both listeners are attached.
        mDialog?.show()
    }

    internal fun dismissDialog() {
        // dismissAllowingStateLoss lets Firebase callbacks that finish after the activity's state
        // is saved still close the dialog; with no dialog held this is a no-op.
        dialog?.dismissAllowingStateLoss()
    }

    private fun showProgressDialog() {
        // Each call creates and shows a new instance and overwrites the field.
        dialog = ProcessingDialog()
        dialog?.show(supportFragmentManager, "processingDialog")
    }
}
