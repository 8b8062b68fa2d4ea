/*
 * Settings screen for the intruder selfie feature: a switch turns it on or off, a spinner picks
 * the attempt count, a row reopens the email dialog, and subscribed non-premium users get a native
 * ad. onCreate reads SharedPrefUtils, loads the ad, builds the email row and spinner, resets the
 * stored flag if the feature is no longer possible, and only then attaches the listeners. The
 * switch listener writes its result back to SharedPrefUtils, and the spinner writes the chosen
 * attempt count there too. isCheckingSwitch stops the switch listener from acting again when the
 * code itself resets the switch.
 */
package com.garnetia.Settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garnetia.Dialogs.ProvisionalEmailDialog
import com.garnetia.Main.LoginActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.hasEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.intruderSelfiePossible
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.db.DBUtil

class IntruderSelfieSettings:AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Sign-in prompt, kept so it can be dismissed from its own button and in onDestroy.
     */
    private var mDialogSignIn: AlertDialog? = null
    private  var initialLayoutComplete = false
    private  var mDialog: AlertDialog? = null
    /**
     * Set while the switch listener is running, so that its own writes to isChecked, which fire
     * the listener again, return early.
     */
    private var isCheckingSwitch = false
    private lateinit var adView: AdView
    /**
     * Native ad now on screen, kept so it can be destroyed when a new one replaces it or the
     * activity ends.
     */
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.intruder_selfie_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.intruder_selfie)
        sharedPref = SharedPrefUtils(this)
        loadAd()
        setUI()



        // The stored flag stays true only if the feature is still possible, e.g. stored true but
        // the check now fails gives false. This runs before the listener is attached, so setting
        // the switch below does not fire it.
        sharedPref.intruderSelfie = sharedPref.intruderSelfie && this.intruderSelfiePossible()

        val intruderSelfieSwitch: SwitchMaterial = findViewById(R.id.intruderSelfieSwitch)

        intruderSelfieSwitch.isChecked = sharedPref.intruderSelfie

        onClickListeners()

        // Two-letter language code of the current locale
        val languageCode = ConfigurationCompat.getLocales(resources.configuration)[0].toString().slice(0..1)
        val viewPager = findViewById<ViewPager>(R.id.featureSettingViewSliderIntruder)
        val carouselContainer = findViewById<LinearLayout>(R.id.carouselContainerIntruder)
        val context = applicationContext
        val indicatorsContainer = findViewById<LinearLayout>(R.id.indicatorsContainerIntruder)
        getCarouselImages("Intruder Selfie",viewPager,carouselContainer,context,indicatorsContainer,languageCode)




    }

    override fun onDestroy() {
        // Both dialogs are dismissed and the native ad is destroyed before the activity goes away.
        mDialog = mDialog.dismissDialog()
        mDialogSignIn = mDialogSignIn.dismissDialog()
        nativeAd?.destroy()
        super.onDestroy()
    }

    private fun setUI() {
        // Registered users never see the change-email row. Unregistered users with an email see
        // it, and with neither, the row keeps its layout default.
        if (this.isUserRegistered()) {
            this.findViewById<RelativeLayout>(R.id.changeEmail).hide()
            this.findViewById<View>(R.id.changeEmailView).hide()
        } else if(this.hasEmail()) {
            this.findViewById<RelativeLayout>(R.id.changeEmail).show()
            this.findViewById<View>(R.id.changeEmailView).show()
        }

        setSpinnerUI()

    }

    private fun onClickListeners() {
        this.findViewById<SwitchMaterial>(R.id.intruderSelfieSwitch).setOnCheckedChangeListener { _, checked ->
            if (isCheckingSwitch) {
                return@setOnCheckedChangeListener
            }
            // Any change to the switch clears the get-started redirect flag, even when the user is
            // not logged in.
            sharedPref.setRedirectToGetStartedRequired(false)
            if (DBUtil.getisUserLogged()) {
                isCheckingSwitch=true
                if (checked) {
                    // Turning on fails at the first missing condition: the permission check opens
                    // PermissionActivity, a missing email opens the email dialog, and both leave
                    // the switch off.
                    if (!this.intruderSelfiePossible()) {

                        this.findViewById<SwitchMaterial>(R.id.intruderSelfieSwitch).isChecked =
                            false
                        startActivity(Intent(this, PermissionActivity::class.java))
                    } else if (!hasEmail()) {
                        this.findViewById<SwitchMaterial>(R.id.intruderSelfieSwitch).isChecked =
                            false
                        ProvisionalEmailDialog(false).show(
                            supportFragmentManager,
                            "provisionalEmailDialog"
                        )
                    }else {
                        // The only path that stores true: logged in, feature possible and an email
                        // present.
                        sharedPref.intruderSelfie = true
                    }
                }
                else {
                    // Turning off needs only a login.
                    sharedPref.intruderSelfie = false

                }
                isCheckingSwitch=false

            } else {
                alertDialogSignIn()
                // Sets the switch to the opposite of the new value while the sign-in prompt is
                // shown; isCheckingSwitch is not set on this path.
                this.findViewById<SwitchMaterial>(R.id.intruderSelfieSwitch).isChecked = !checked

            }
        }

        // Opens the same dialog as the switch does, but with a second argument of true.
        this.findViewById<RelativeLayout>(R.id.changeEmail).setOnClickListener { view ->
            ProvisionalEmailDialog(false, true).show(supportFragmentManager, "provisionalEmailDialog")
        }
    }

    private fun loadAd(){

            // The ad frame is shown only when isSubscribed holds and isPremium does not; otherwise
            // it keeps its layout visibility.
            if (this.isSubscribed() && !this.isPremium()) {
                val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
                adFrame.visibility = View.VISIBLE
                var adId = AdUnitProvider.getAdUnit("native_intruder_selfie") ?: ""

                val adLoader = AdLoader.Builder(this, adId)
                    .forNativeAd { ad: NativeAd ->

                        if (isDestroyed || isFinishing || isChangingConfigurations) {
                            // An ad that arrives while the activity is finishing, destroyed or
                            // being recreated is destroyed unshown.
                            ad.destroy()
                            return@forNativeAd
                        }
                        // Any previous ad is destroyed before being replaced, so only one is held
                        // at a time.
                        nativeAd?.destroy()
                        nativeAd = ad
                        // Inflated without a parent, because the next lines clear the frame and
                        // add the view to it.
                        val adView = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                        populateSmallNativeAdView(ad, adView)
                        adFrame.removeAllViews()
                        adFrame.addView(adView)
                    }
                    .withAdListener(object : AdListener() {
                        // Failures are ignored: the frame stays visible with whatever it held
                        // before.
                        override fun onAdFailedToLoad(error: LoadAdError) {
                        }
                    })
                    .build()
                adLoader.loadAd(AdRequest.Builder().build())
        }
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar up button closes this screen, the same as going back.
        return if (item.itemId == android.R.id.home){
            finish()
            true
        } else{
            super.onOptionsItemSelected(item)
        }
    }

    private fun setSpinnerUI(){
        ArrayAdapter.createFromResource(this,R.array.intruder_attempts_int,R.layout.spinner_item)
            .also { spinAdapter ->
                spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                this.findViewById<Spinner>(R.id.intruderSelfieAttemptsSpinner).adapter = spinAdapter
            }

        // Stored attempts map to spinner positions: 4 to 1, 3 to 2, 2 to 3, and any other value to
        // 0. This table must match the order of intruder_attempts_int. The selection is set before
        // the listener is attached.
        this.findViewById<Spinner>(R.id.intruderSelfieAttemptsSpinner).setSelection(when(sharedPref.attemptsSettings){
            3 ->2
            2 ->3
            4->1
            else -> 0
        })
        this.findViewById<Spinner>(R.id.intruderSelfieAttemptsSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    sharedPref.setRedirectToGetStartedRequired(false)
                    // Reads the selected item's text as an Int, so every entry in
                    // intruder_attempts_int must be a number string.
                    val numAttempts = p0?.getItemAtPosition(p2).toString().toInt()
                    sharedPref.attemptsSettings = numAttempts
                    val bundle = Bundle()
                    bundle.putInt("value",numAttempts )
                    // The chosen count is also sent as "value" with the click_intruder_attempts
                    // event.
                    firebaseAnalytics("click_intruder_attempts",bundle)
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
    }

    private fun alertDialogSignIn() {

        val dialogContent =
            this.setAlertDialog(title = getString(R.string.alertDialogSignIn),
                detail = getString(R.string.signindialofdetail),
                positiveButtonText = getString(R.string.login),
                negativeButtonText = getString(R.string.not_now)
            )

        // setAlertDialog returns the dialog plus a pair of button views, used below.
        mDialogSignIn = dialogContent.first
        mDialogSignIn?.setCancelable(true)

        // The second.second view only dismisses the prompt.
        dialogContent.second.second.setOnClickListener {
            mDialogSignIn = mDialogSignIn.dismissDialog()
        }

        // The second.first view opens LoginActivity without dismissing the prompt.
        dialogContent.second.first.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }


        mDialogSignIn?.show()

    }
}
