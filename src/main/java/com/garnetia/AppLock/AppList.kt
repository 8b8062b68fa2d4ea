/*
 * Screen where the user picks which installed apps to lock. It feeds installed apps into an
 * AppListAdapter, which stores checked package names, and uses AppListCallbacks to show and hide
 * the progress bar while the list loads. Apps are listed only after a stored consent flag is set;
 * without it, a disclosure dialog asks first and a refusal closes the screen. Every exit path (add
 * button, up arrow, back) runs checkRequirements before finishing, and a small native ad is loaded
 * into the ad frame when the subscription checks allow it.
 */
package com.garnetia.AppLock

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.Dialogs.DisclosureDialog
import com.garnetia.Dialogs.DisclosureDialogCallbacks
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.appLockPossible
import com.garnetia.Utils.getInstalledApplications
import com.garnetia.Utils.hasEmail
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.hasPin
import com.garnetia.Utils.hide
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.show
import com.garnetia.Utils.toast

class AppList : AppCompatActivity() {

    private lateinit var mAdapter: AppListAdapter
    private lateinit var pM: PackageManager
    /**
     * Built at construction with the activity as context and used for the consent flag, while
     * checkRequirements creates its own instance.
     */
    private val sharedPrefUtils = SharedPrefUtils(this)
    private var disclosureDialog: DisclosureDialog? = null
    /**
     * Held so the loaded ad can be destroyed when it is replaced or when the activity is
     * destroyed.
     */
    private var currentNativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.app_list)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.select_apps)
        }

        pM = packageManager

        val appListCallbacks = object : AppListCallbacks {
            override fun onAppUpdated() {
                Log.d("Installed Apps", "App updated")
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                hide(progressBar)
            }

            override fun onAppLoading() {
                Log.d("Installed Apps", "App loading")
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                show(progressBar)
            }
        }

        // Shows the progress bar before loading; addApps later calls onAppUpdated, which hides it
        // again.
        appListCallbacks.onAppLoading()

        mAdapter = AppListAdapter(appListCallbacks)

        val recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.adapter = mAdapter

        onClickListeners()

        // Installed apps are read only once consent has been recorded, either on an earlier visit
        // or through the dialog's yes button.
        if (sharedPrefUtils.isQueryPackagesConsentGiven) {
            val installedApps = getInstalledApplications(this)
            Log.d("Installed Apps", installedApps.toString())
            mAdapter.addApps(installedApps)
            mAdapter.notifyDataSetChanged()
        } else {
            showDisclosureDialog()
        }

        refreshAd()
    }

    private fun showDisclosureDialog() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // The bar shown in onCreate is hidden while the dialog waits for an answer.
        hide(progressBar)

        // The dialog is built once and reused, so repeat calls just show it again.
        if (disclosureDialog == null) {
            val listener = object : DisclosureDialogCallbacks {
                override fun yesButtonClick() {
                    disclosureDialog?.dismiss()
                    val pBar = findViewById<ProgressBar>(R.id.progressBar)
                    show(pBar)
                    // Storing consent here means later visits skip the dialog and load the list
                    // straight away.
                    sharedPrefUtils.isQueryPackagesConsentGiven = true
                    val installedApp = getInstalledApplications(this@AppList)
                    Log.d("Installed Apps", installedApp.toString())
                    mAdapter.addApps(installedApp)
                    mAdapter.notifyDataSetChanged()
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    hide(progressBar)
                }

                override fun noButtonClick() {
                    disclosureDialog?.dismiss()
                    // Declining closes the screen, since no apps can be listed without consent.
                    finish()
                }
            }

            disclosureDialog = DisclosureDialog(this, listener)
        }

        disclosureDialog?.show()
    }

    private fun onClickListeners() {
        val addBtn = findViewById<Button>(R.id.add_button)
        addBtn.setOnClickListener {
            // Requirements are checked before finishing, so the lock flag reflects the selection
            // just made.
            checkRequirements()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                checkRequirements()
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        disclosureDialog?.dismiss()
        checkRequirements()
        super.onBackPressed()
    }

    override fun onDestroy() {
        disclosureDialog?.dismiss()
        currentNativeAd?.destroy()
        super.onDestroy()
    }

    private fun checkRequirements() {
        val context: Context = this
        val sharedPrefUtils = SharedPrefUtils(context)
        // App lock is switched on only if a PIN, emergency contacts and an email exist,
        // appLockPossible returns true and at least one app is selected; this method never sets it
        // to false.
        if (
            hasPin(context)
            && appLockPossible(context) == true
            && hasEmergencyContacts(context)
            && hasEmail(context)
            && sharedPrefUtils.getLockedApps().isNotEmpty()
        ) {
            sharedPrefUtils.setAppLock(true)
        }


        // The toast shows whether or not the lock was enabled.
        toast(context, getString(R.string.done), false)

    }


    private fun refreshAd() {
        val context: Context = this

        // The ad frame is shown when isSubscribed is true or isPremium is false; otherwise nothing
        // is loaded and the frame is left as it is.
        if (isSubscribed(context) || !isPremium(context)) {
            val frameLayout = findViewById<FrameLayout>(R.id.ad_frame)
            frameLayout.visibility = View.VISIBLE
            val nativeAdUnitId = AdUnitProvider.getAdUnit("native_app_list") ?: ""
            val adLoader = AdLoader.Builder(context, nativeAdUnitId)
                .forNativeAd { nativeAd ->
                    if (isDestroyed || isFinishing || isChangingConfigurations) {
                        // The ad can arrive after the screen has started closing or is being
                        // recreated; in that case it is destroyed at once instead of being shown.
                        nativeAd.destroy()
                    } else {
                        // Any previous ad is released before the new one is kept for onDestroy to
                        // clean up.
                        currentNativeAd?.destroy()
                        currentNativeAd = nativeAd
                        val adView = layoutInflater
                            .inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                        populateSmallNativeAdView(nativeAd, adView)
                        frameLayout.removeAllViews()
                        frameLayout.addView(adView)
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                    }
                })
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }
}
