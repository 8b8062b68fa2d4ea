package com.beldero.deeplinkhelper.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.garnetia.R

/**
 * View binding of layout activity_webview (written by hand: the Maven build has no binding
 * generator).
 */
class ActivityWebviewBinding private constructor(val root: View, val wvMainWebView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebviewBinding {
            val root = inflater.inflate(R.layout.activity_webview, null, false)
            return ActivityWebviewBinding(root, root.findViewById(R.id.wvMainWebView))
        }
    }
}
