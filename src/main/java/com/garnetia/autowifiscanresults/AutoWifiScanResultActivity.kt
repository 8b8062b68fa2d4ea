/*
 * Shows the outcome of a Wi-Fi scan in a bottom sheet. The result arrives as JSON in the launching
 * intent and is parsed into a WifiScanResult in onCreate. showWifiScanResultsBottomSheet then
 * builds the sheet: it marks each known check as passed or failed, picks a secure or vulnerable
 * headline, and sets up the buttons. Closing the sheet in any way restarts the app at IntroLogo in
 * a fresh task and finishes this activity.
 */
package com.garnetia.autowifiscanresults

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.Utils.wifiFail
import com.garnetia.Utils.wifiSuccess
import com.garnetia.databinding.BottomsheetWifiresultBinding
import com.lorlebex.wifisdk.wifiscan.WifiItemName
import com.lorlebex.wifisdk.wifiscan.WifiScanResult

class AutoWifiScanResultActivity : AppCompatActivity() {

    /**
     * Holds the sheet so the close button and the dismiss listener reach the same dialog; it is
     * replaced on each call to showWifiScanResultsBottomSheet.
     */
    private var bottomSheetDialogWifiResult: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autowifiscanresult)

        // The launching intent must carry the result under this key as JSON that Gson can map onto
        // WifiScanResult.
        val json = intent.getStringExtra("wifiScanResult")
        val wifiScanResult = Gson().fromJson(json, WifiScanResult::class.java)

        showWifiScanResultsBottomSheet(wifiScanResult)
    }

    /**
     * Builds and shows a new sheet, then fills its rows, headline and listeners from
     * wifiScanResult.
     */
    fun showWifiScanResultsBottomSheet(wifiScanResult: WifiScanResult) {
        bottomSheetDialogWifiResult = BottomSheetDialog(this@AutoWifiScanResultActivity, R.style.AppBottomSheetDialogThemeFakeShutdown)
        val binding = BottomsheetWifiresultBinding.inflate(LayoutInflater.from(this))
        bottomSheetDialogWifiResult!!.setContentView(binding.root)
        // Back press or a tap outside can close the sheet, and that also runs the dismiss listener
        // below.
        bottomSheetDialogWifiResult!!.setCancelable(true)
        // Opens the sheet fully, so every row is visible without dragging.
        bottomSheetDialogWifiResult!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED

        if (!bottomSheetDialogWifiResult!!.isShowing)
            bottomSheetDialogWifiResult!!.show()

        // An item with isSafe == 1 marks a failed check
        val wifiItemDanger = wifiScanResult.wifiItemList.find {
            it.isSafe == 1
        }

        // Each of the five named checks has its own icon and text view. A row shows success only
        // when isSafe is 0 and failure otherwise. Names outside these five are skipped. If a name
        // appears twice, the last item decides the row. For example, WifiAuth with 0 and
        // DNSSpoofing with 1 give a passed auth row and a failed DNS row.
        for (wifiItem in wifiScanResult.wifiItemList) {
            when (wifiItem.name) {
                WifiItemName.WifiAuth -> {
                    if (wifiItem.isSafe == 0) {
                        wifiSuccess(binding.imgwifiauth, this@AutoWifiScanResultActivity)
                        wifiSuccess(binding.txtwifiauth, this@AutoWifiScanResultActivity)
                    } else {
                        wifiFail(binding.imgwifiauth, this@AutoWifiScanResultActivity)
                        wifiFail(binding.txtwifiauth, this@AutoWifiScanResultActivity)
                    }
                }

                WifiItemName.ARPSpoofing -> {
                    if (wifiItem.isSafe == 0) {
                        wifiSuccess(binding.imgarp, this@AutoWifiScanResultActivity)
                        wifiSuccess(binding.txtarp, this@AutoWifiScanResultActivity)
                    } else {
                        wifiFail(binding.imgarp, this@AutoWifiScanResultActivity)
                        wifiFail(binding.txtarp, this@AutoWifiScanResultActivity)
                    }
                }

                WifiItemName.SSLStrip -> {
                    if (wifiItem.isSafe == 0) {
                        wifiSuccess(binding.imgsslstrip, this@AutoWifiScanResultActivity)
                        wifiSuccess(binding.txtsslstrip, this@AutoWifiScanResultActivity)
                    } else {
                        wifiFail(binding.imgsslstrip, this@AutoWifiScanResultActivity)
                        wifiFail(binding.txtsslstrip, this@AutoWifiScanResultActivity)
                    }
                }

                WifiItemName.SSLSplit -> {
                    if (wifiItem.isSafe == 0) {
                        wifiSuccess(binding.imgsplliting, this@AutoWifiScanResultActivity)
                        wifiSuccess(binding.txtsplliting, this@AutoWifiScanResultActivity)
                    } else {
                        wifiFail(binding.imgsplliting, this@AutoWifiScanResultActivity)
                        wifiFail(binding.txtsplliting, this@AutoWifiScanResultActivity)
                    }
                }

                WifiItemName.DNSSpoofing -> {
                    if (wifiItem.isSafe == 0) {
                        wifiSuccess(binding.imgdnd, this@AutoWifiScanResultActivity)
                        wifiSuccess(binding.txtdnd, this@AutoWifiScanResultActivity)
                    } else {
                        wifiFail(binding.imgdnd, this@AutoWifiScanResultActivity)
                        wifiFail(binding.txtdnd, this@AutoWifiScanResultActivity)
                    }
                }

                else -> {}
            }
        }

        // The headline depends only on wifiItemDanger. When no item has isSafe 1, which includes
        // an empty list, the secure texts are shown and the recommendation area stays hidden. In
        // the example above the DNS item is found, so the vulnerable branch runs.
        if (wifiItemDanger == null) {
            binding.imgBottomSheetBg.setImageDrawable(resources.getDrawable(R.drawable.wifisuccessbg))
            binding.txtWifiStatusTitle.text = resources.getString(R.string.secure_connection)
            binding.imgwifiIcon.setImageDrawable(resources.getDrawable(R.drawable.wifipassed))
            binding.wifiStatusDetail.text = resources.getString(R.string.continue_browsing_safely)

            hide(binding.txtRecommended)
            hide(binding.horizontalScrollView)

        } else {
            binding.imgBottomSheetBg.setImageDrawable(resources.getDrawable(R.drawable.wififailbg))
            binding.txtWifiStatusTitle.text = getString(R.string.vulnerable_connection)
            binding.imgwifiIcon.setImageDrawable(resources.getDrawable(R.drawable.wififailicon))
            binding.wifiStatusDetail.text = getString(R.string.vifi_failmessage)

            show(binding.txtRecommended)
            show(binding.horizontalScrollView)

            // Opens an app listing through the market: scheme, which needs a store app to handle
            // it.
            binding.llOpenRyn.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.secure.cryptovpn")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // With no handler for market: links, the same listing opens as an https web
                    // page.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.secure.cryptovpn")
                        )
                    )
                }
            }
        }

        // Dismissing here runs the dismiss listener, so closing always leads back to IntroLogo.
        binding.imgClose.setOnClickListener {
            bottomSheetDialogWifiResult?.dismiss()
        }

        bottomSheetDialogWifiResult?.setOnDismissListener {
            val intent = Intent(this@AutoWifiScanResultActivity, IntroLogo::class.java).apply {
                // CLEAR_TASK with NEW_TASK removes the current task's activities, so Back cannot
                // return to this screen.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            finish()
            bottomSheetDialogWifiResult?.dismiss()
        }
    }

}
