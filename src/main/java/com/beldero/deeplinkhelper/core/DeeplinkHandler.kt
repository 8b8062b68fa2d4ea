/*
 * Routes a deeplink string: handleDeepLink parses it with parseDeeplink into a DeeplinkComponent,
 * then either acts on it here or passes it back to the caller. A link whose name is in the common
 * set goes to handleCommonDeeplink, which opens WebviewActivity or an outside viewer with a URL
 * cleaned by sanitizeUrl; after that, the caller's onCommonDeeplink callback runs. Any other link
 * is handed whole to onInternalAppDeeplink.
 */
package com.beldero.deeplinkhelper.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import com.beldero.deeplinkhelper.activities.WebviewActivity
import com.beldero.deeplinkhelper.model.DeeplinkComponent
import com.beldero.deeplinkhelper.model.DeeplinkType
import com.beldero.deeplinkhelper.utils.SessionHelper
import com.beldero.deeplinkhelper.utils.WEB_VIEW_URL_KEY
import com.beldero.deeplinkhelper.utils.parseDeeplink
import com.beldero.deeplinkhelper.utils.sanitizeUrl

class DeeplinkHandler(private val mContext: Context) {

    private var mCustomTabsSession: CustomTabsSession? = null
    private var mClient: CustomTabsClient? = null

    fun handleDeepLink(
        deeplinkUrl: String,
        onCommonDeeplink: (message: String) -> Unit,
        onInternalAppDeeplink: (DeeplinkComponent) -> Unit
    ) {
        // function to parse the complete deeplink url to generic deeplink component
        val linkComponent = parseDeeplink(deeplinkUrl)
        when (linkComponent.deeplinkType) {
            DeeplinkType.Common -> {
                // call this function if can be handled natively (within SDK)
                handleCommonDeeplink(linkComponent)
                onCommonDeeplink("invoking common")
            }
            DeeplinkType.AppSpecific -> {
                // call this function if app has to do it
                onInternalAppDeeplink(linkComponent)
            }
        }
    }

    private fun getSession(): CustomTabsSession? {
        if (mClient == null) {
            mCustomTabsSession = null
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession?.let {
                SessionHelper.setCurrentSession(it)
            }
        }
        return mCustomTabsSession
    }

    /**
     * The branch is chosen by the link name, and the target address comes from the url query
     * parameter; when that parameter is missing, sanitizeUrl returns its default address. No
     * new-task flag is added to these intents, so mContext must be able to start activities by
     * itself, such as an Activity.
     */
    private fun handleCommonDeeplink(linkComponent: DeeplinkComponent) {
        when (linkComponent.deeplink) {
            "webview" -> {
                val url = sanitizeUrl(linkComponent.data["url"])
                val intent = Intent(mContext, WebviewActivity::class.java)
                intent.putExtra(WEB_VIEW_URL_KEY, url)
                mContext.startActivity(intent)
                Log.d(
                    "DeeplinkHandler",
                    "handling common deeplink inside of SDK, (launch webview, create activity etc"
                )
            }
            "soft_update" -> {
                Log.d(
                    "DeeplinkHandler",
                    "handling common deeplink inside of SDK, (launch webview, create activity etc"
                )
            }
            "browser" -> {
                val url = sanitizeUrl(linkComponent.data["url"])
                // ACTION_VIEW lets the system choose an app for the URI. If no app can handle it,
                // startActivity throws ActivityNotFoundException, which this method does not
                // catch.
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                mContext.startActivity(browserIntent)
                Log.d(
                    "DeeplinkHandler",
                    "handling common deeplink inside of SDK, (launch webview, create activity etc"
                )
            }
            else -> {
                when (linkComponent.prefix) {
                    "http"->{

                    }
                    "https"->{

                    }
                }
                Log.d(
                    "DeeplinkHandler",
                    "handling common deeplink inside of SDK, (launch webview, create activity etc"
                )
            }
        }
    }
}
