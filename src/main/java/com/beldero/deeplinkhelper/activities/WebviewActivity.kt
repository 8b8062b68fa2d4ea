/*
 * Shows a web page inside the app: onCreate inflates the layout, turns on the up arrow, reads the
 * address from the WEB_VIEW_URL_KEY extra (or a fixed default when the extra or the whole bundle
 * is absent) and sets up the WebView. onStart then loads that stored address, so url must be
 * assigned in onCreate before onStart runs.
 */
package com.beldero.deeplinkhelper.activities

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import android.R
import com.beldero.deeplinkhelper.databinding.ActivityWebviewBinding
import com.beldero.deeplinkhelper.utils.WEB_VIEW_URL_KEY

class WebviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebviewBinding
    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        url = intent.extras?.getString(WEB_VIEW_URL_KEY) ?: "https://developer.android.com/"

        // The settings allow scripts, DOM storage and pop-up windows, and fit wide pages to the
        // screen. The plain WebViewClient keeps link clicks loading inside this WebView instead of
        // handing them to another app.
        binding.wvMainWebView.apply {
            settings.apply {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
                allowContentAccess = true
                setSupportMultipleWindows(true)
            }
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {}
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the id the action bar gives the up arrow, so tapping it acts like
        // the back button.
        if (item.itemId == R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        try {
            // This runs on every onStart, so coming back to the screen loads the page again. If
            // loadUrl throws, a short toast is shown and the activity stays open.
            binding.wvMainWebView.loadUrl(url)
        } catch (e: Exception) {
            Toast.makeText(
                applicationContext,
                "Issue found! Please update your Chrome browser and try again",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
