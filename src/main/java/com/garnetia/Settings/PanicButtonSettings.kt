/*
 * Settings screen where a logged-in user turns the panic feature on or off and chooses two extra
 * triggers, the power button and a quick settings tile, with each choice saved as a flag in
 * SharedPrefUtils. onCreate first makes the saved flags agree with the current permission,
 * emergency contact and accessibility state, then attaches the listeners, then loads a native ad
 * for subscribed non-premium users. The three switch listeners share isCheckingSwitch, which makes
 * them skip their logic while code changes switches itself. A trigger switch can turn the main
 * switch on, and that runs the main switch's own checks. Open dialogs and the current ad are
 * released in onDestroy.
 */
package com.garnetia.Settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.ConfigurationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.garnetia.Dialogs.CustomizeNotificationDialog
import com.garnetia.Dialogs.EmergencyPhoneDialog
import com.garnetia.FAQ.VideoPortrait
import com.garnetia.Main.LoginActivity
import com.garnetia.Main.MainActivity
import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCarouselImages
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.panicButtonNotification
import com.garnetia.Utils.panicButtonPossible
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.PANIC_NOTIFICATION_ID
import com.garnetia.db.DBUtil

class PanicButtonSettings : AppCompatActivity() {
	
	private lateinit var sharedPref: SharedPrefUtils
	private var mDialog: AlertDialog? = null
	private var mDialogSignIn : AlertDialog? = null
	private var initialLayoutComplete = false
	private var adView: AdView? = null
	/**
	 * When true, every switch listener logs its analytics event and then returns without touching
	 * prefs; setUI and the main switch listener set it around their own switch changes.
	 */
	private var isCheckingSwitch = false
	/**
	 * Kept so the ad shown in ad_frame can be destroyed when a newer one replaces it or when the
	 * activity is destroyed.
	 */
	private var currentNativeAd: NativeAd? = null
	
	
	/**
	 * setUI runs before setClickListeners, so restoring the saved switch states cannot start any
	 * listener logic.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.panic_button_settings)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.title = getString(R.string.panic_button)
		sharedPref = SharedPrefUtils(this)
		setUI()
		setClickListeners()
		loadAd()
		this.firebaseAnalytics("panic_button_viewed")
		// Keeps the first two characters of the primary locale string, for example "en_US" becomes
		// "en".
		val language = ConfigurationCompat.getLocales(resources.configuration)[0].toString()
			.slice(0..1)
		getCarouselImages("Panic Button",  findViewById(R.id.featureSettingViewSliderPanic),  findViewById(R.id.carouselContainerPanic), applicationContext,  findViewById(R.id.indicatorsContainerPanic), language)
	}
	
	
	
	private fun loadAd() {
		// Ads are requested only when the user is subscribed and not premium; otherwise ad_frame
		// keeps its layout visibility.
		if (isSubscribed(this@PanicButtonSettings) && !isPremium(this)) {
			val adContainer = findViewById<FrameLayout>(R.id.ad_frame)
			adContainer.visibility = View.VISIBLE
			val unitId = AdUnitProvider.getAdUnit("native_panic_button_setting") ?: ""
			val adLoader = AdLoader.Builder(this@PanicButtonSettings, unitId)
				.forNativeAd { nativeAd ->
					if (isDestroyed || isFinishing || isChangingConfigurations) {
						nativeAd.destroy()
					} else {
						// Destroys the previous ad before replacing it, so at most one ad is held
						// here at a time.
						currentNativeAd?.destroy()
						currentNativeAd = nativeAd
						
						val adLayout = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
						populateSmallNativeAdView(nativeAd, adLayout)
						adContainer.removeAllViews()
						adContainer.addView(adLayout)
					}
				}
				.withAdListener(object : AdListener() {
					override fun onAdFailedToLoad(error: LoadAdError) {
					}
				})
				.build()
			
			adLoader.loadAd(AdRequest.Builder().build())
		}
	}
	
	private fun setClickListeners() {
		
		// The analytics event is logged before the guard, so programmatic changes are logged too.
		findViewById<SwitchMaterial>(R.id.panicButtonSwitch).setOnCheckedChangeListener { _, isChecked ->
			val bundle = Bundle().apply { putBoolean("enabled", isChecked) }
			this.firebaseAnalytics("click_panic_button", bundle)
			
			if (isCheckingSwitch) return@setOnCheckedChangeListener
			else sharedPref.redirectToGetStartedRequired = false
			
			val isUserLoggedIn = DBUtil.getisUserLogged()
			
			if (isUserLoggedIn) {
				isCheckingSwitch = true
				
				if (isChecked) {
					when {
						// panicButtonPossible is tri-state. false reverts the switch and opens
						// PermissionActivity. null saves the flag and still opens
						// PermissionActivity. true saves the flag. Because false is tested first,
						// missing permissions win over missing contacts.
						this.panicButtonPossible() == false -> {
							// Permissions needed first
							findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked = false
							startActivity(Intent(this@PanicButtonSettings, PermissionActivity::class.java))
						}
						
						// With no emergency contacts the switch is reverted and this screen
						// closes, handing over to MainActivity, which is asked to open the contact
						// screen.
						!this.hasEmergencyContacts() -> {
							// Add emergency contacts
							findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked = false
							val intent = Intent(this@PanicButtonSettings, MainActivity::class.java)
							intent.putExtra("OPEN_EMERGENCY_CONTACT", true)
							startActivity(intent)
							finish()
						}
						
						this.panicButtonPossible() == null -> {
							sharedPref.panicButton = true
							startActivity(Intent(this@PanicButtonSettings, PermissionActivity::class.java))
							
						}
						
						else -> {
							sharedPref.panicButton = true
						}
					}
				} else {
					// Turning the main switch off also clears both triggers. Their listeners
					// return early because isCheckingSwitch is true here.
					sharedPref.panicPowerButton = false
					sharedPref.panicButtonTile = false
					findViewById<SwitchMaterial>(R.id.powerButtonSwitch).isChecked = false
					findViewById<SwitchMaterial>(R.id.quick_settings_switch).isChecked = false
					sharedPref.panicButton = false
				}
				// Sent after every logged-in change of this switch, whichever branch ran.
				updateNotification()
				isCheckingSwitch = false
			} else {
				alertDialogSignIn()
				// A user who is not logged in sees the sign-in dialog, and the switch is put back
				// to its earlier state.
				findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked = !isChecked
			}
			
			
		}
		
		findViewById<SwitchMaterial>(R.id.powerButtonSwitch).setOnCheckedChangeListener { _, isChecked ->
			val bundle = Bundle().apply { putBoolean("enabled", isChecked) }
			this.firebaseAnalytics("click_panic_power_button", bundle)
			
			if (isCheckingSwitch) return@setOnCheckedChangeListener
			else sharedPref.redirectToGetStartedRequired = false
			
			val isUserLoggedIn = DBUtil.getisUserLogged()
			
			if (isUserLoggedIn) {
				
				if (isChecked) {
					// The power button trigger needs accessibility. Without it the switch is
					// reverted and the user is sent to grant permissions.
					if (!this.isAccessibilityEnabled()) {
						findViewById<SwitchMaterial>(R.id.powerButtonSwitch).isChecked = false
						startActivity(Intent(this@PanicButtonSettings, PermissionActivity::class.java))
					} else {
						if (findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked) {
							sharedPref.panicPowerButton = true
						} else {
							// Turn on the panic button switch first
							findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked = true
							if(this.panicButtonPossible() == false || !this.hasEmergencyContacts()) {
								findViewById<SwitchMaterial>(R.id.powerButtonSwitch).isChecked = false
							} else {
								sharedPref.panicPowerButton = true
							}
						}
					}
					
				} else {
					sharedPref.panicPowerButton = false
				}
				
				
			} else {
				alertDialogSignIn()
				findViewById<SwitchMaterial>(R.id.powerButtonSwitch).isChecked = !isChecked
			}
			
			
		}
		
		// Follows the same rules as the power button switch, but stores panicButtonTile and also
		// shows the tile tutorial dialog when it succeeds.
		findViewById<SwitchMaterial>(R.id.quick_settings_switch).setOnCheckedChangeListener { _, isChecked ->
			val bundle = Bundle().apply { putBoolean("enabled", isChecked) }
			this.firebaseAnalytics("click_panic_quick_settings", bundle)
			
			if (isCheckingSwitch) return@setOnCheckedChangeListener
			else sharedPref.redirectToGetStartedRequired = false
			
			val isUserLoggedIn = DBUtil.getisUserLogged()
			
			if (isUserLoggedIn) {
				
				if (isChecked) {
					if (!this.isAccessibilityEnabled()) {
						findViewById<SwitchMaterial>(R.id.quick_settings_switch).isChecked = false
						startActivity(Intent(this@PanicButtonSettings, PermissionActivity::class.java))
					} else {
						if (findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked) {
							alertDialog()
							sharedPref.panicButtonTile = true
						} else {
							findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked = true
							if (this.panicButtonPossible() == false || !this.hasEmergencyContacts()) {
								findViewById<SwitchMaterial>(R.id.quick_settings_switch).isChecked = false
							} else {
								sharedPref.panicButtonTile = true
								alertDialog()
							}
						}
					}
				} else {
					sharedPref.panicButtonTile = false
				}
			} else {
				alertDialogSignIn()
				findViewById<SwitchMaterial>(R.id.quick_settings_switch).isChecked = !isChecked
			}
			
		}
		
		
		// Tapping the row only reopens the tutorial dialog while the tile switch is on.
		findViewById<RelativeLayout>(R.id.quick_settings_layout).setOnClickListener {
			
			sharedPref.redirectToGetStartedRequired = false
			
			val isUserLoggedIn = DBUtil.getisUserLogged()
			
			if (isUserLoggedIn) {
				if (findViewById<SwitchMaterial>(R.id.quick_settings_switch).isChecked) {
					alertDialog()
				}
			} else {
				alertDialogSignIn()
				
			}
			
			
		}
		
		findViewById<RelativeLayout>(R.id.customize_notification_layout).setOnClickListener {
			
			sharedPref.redirectToGetStartedRequired = false
			
			val isUserLoggedIn = DBUtil.getisUserLogged()
			
			if (isUserLoggedIn) {
				this@PanicButtonSettings.firebaseAnalytics("click_panic_customize_notification")
				val customizeNotificationDialog = CustomizeNotificationDialog()
				// On dismiss the panic notification is posted again under PANIC_NOTIFICATION_ID,
				// replacing any notification already shown with that id, so customisations appear
				// at once.
				customizeNotificationDialog.setOnDismissListener {
					val notificationManager =
						NotificationManagerCompat.from(this)
					notificationManager.notify(PANIC_NOTIFICATION_ID, this.panicButtonNotification())
				}
				customizeNotificationDialog.show(supportFragmentManager, "addContactDialog")
			} else {
				alertDialogSignIn()
			}
			
		}
		
		findViewById<RelativeLayout>(R.id.emergency_call_layout).setOnClickListener {
			
			sharedPref.redirectToGetStartedRequired = false
			
			val isUserLoggedIn = DBUtil.getisUserLogged()
			
			if (isUserLoggedIn) {
				
				this@PanicButtonSettings.firebaseAnalytics("click_panic_emergency_call")
				val emergencyPhoneDialog = EmergencyPhoneDialog()
				// Posts the notification again like the customise dialog. The saved event is
				// logged on every dismiss.
				emergencyPhoneDialog.setOnDismissListener {
					val notificationManager =
						NotificationManagerCompat.from(this)
					notificationManager.notify(PANIC_NOTIFICATION_ID, this.panicButtonNotification())
					this@PanicButtonSettings.firebaseAnalytics("panic_emergency_contact_saved")
				}
				emergencyPhoneDialog.show(supportFragmentManager, "emergencyPhoneDialog")
				
			} else {
				alertDialogSignIn()
			}
			
		}
	}
	
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process for
	 * the "RECEIVERS_RECEIVER" action get the START_NOTIFICATION extra.
	 */
	private fun updateNotification(){
		LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("RECEIVERS_RECEIVER").apply {
			putExtra("START_NOTIFICATION", true)
		})
	}
	
	/**
	 * A saved flag stays true only while its conditions still hold; a null from
	 * panicButtonPossible counts as allowed. For example, panicButton saved as true with no
	 * emergency contacts is written back as false and shown off. The trigger flags are tested on
	 * their own conditions, not on panicButton.
	 */
	private fun setUI() {
		isCheckingSwitch = true
		sharedPref.panicButton =
			sharedPref.panicButton && this.panicButtonPossible() != false && this.hasEmergencyContacts()
		sharedPref.panicPowerButton =
			sharedPref.panicPowerButton && this.panicButtonPossible() != false && this.hasEmergencyContacts() && this.isAccessibilityEnabled()
		sharedPref.panicButtonTile =
			sharedPref.panicButtonTile && this.panicButtonPossible() != false && this.hasEmergencyContacts() && this.isAccessibilityEnabled()
		
		findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked =
			sharedPref.panicButton
		findViewById<SwitchMaterial>(R.id.powerButtonSwitch).isChecked =
			sharedPref.panicPowerButton
		findViewById<SwitchMaterial>(R.id.quick_settings_switch).isChecked =
			sharedPref.panicButtonTile
		isCheckingSwitch = false
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			this.finish()
			true
		} else
			super.onOptionsItemSelected(item)
	}
	
	
	/**
	 * setAlertDialog returns the dialog paired with its views, and builder.second.first is the
	 * view that starts the tutorial.
	 */
	private fun alertDialog() {
		val builder = this.setAlertDialog(
			getString(R.string.quick_settings),
			getString(R.string.sos_tile_description),
			getString(R.string.watch_tutorial)
		)
		mDialog = builder.first
		val customView = builder.second.first
		
		customView.setOnClickListener {
			// The result of dismissDialog is stored back in mDialog before the tutorial video
			// activity opens.
			mDialog = mDialog.dismissDialog()
			val sosTileTutorial = Intent(this, VideoPortrait::class.java).apply {
				putExtra("VIDEO_TO_DISPLAY2", getString(R.string.sos_tile_tutorial))
			}
			startActivity(sosTileTutorial)
		}
		
		mDialog?.show()
		
	}
	
	/**
	 * Dismisses both dialogs so no window outlives the activity, and releases the native ad.
	 */
	override fun onDestroy() {
		
		mDialog = mDialog.dismissDialog()
		mDialogSignIn = mDialogSignIn.dismissDialog()
		currentNativeAd?.destroy()
		
		super.onDestroy()
	}
	
	private fun alertDialogSignIn(){
		val builder=this.setAlertDialog(getString(R.string.alertDialogSignIn),getString(R.string.signindialofdetail),
			getString(R.string.login),getString(R.string.not_now))
		mDialogSignIn=builder.first
		// Cancelable, so the back key also closes the dialog.
		mDialogSignIn?.setCancelable(true)
		
		
		val buttons = builder.second
		val btnNotNow=buttons.second
		val btnLogin = buttons.first
		btnNotNow.setOnClickListener {
			mDialogSignIn=mDialogSignIn.dismissDialog()
		}
		// Opens LoginActivity and leaves the dialog showing. Only "not now", cancelling or
		// onDestroy dismiss it.
		btnLogin.setOnClickListener {
			val intent= Intent(this,LoginActivity::class.java)
			startActivity(intent)
		}
		
		mDialogSignIn?.show()
	}
}
