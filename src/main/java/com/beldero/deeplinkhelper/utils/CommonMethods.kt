/*
 * Splits a raw deeplink into its scheme, its name and its query parameters, and normalizes the
 * URLs taken from those parameters before they are opened.
 */
package com.beldero.deeplinkhelper.utils

import android.util.Log
import com.beldero.deeplinkhelper.model.DeeplinkComponent
import com.beldero.deeplinkhelper.model.DeeplinkType
import com.beldero.deeplinkhelper.model.commonDeeplinkValues
import java.net.URLDecoder
import kotlin.text.Charsets

internal fun parseDeeplink(deeplinkUrl: String): DeeplinkComponent {
    val prefix = deeplinkUrl.substringBefore(":")
    val deeplinkData = deeplinkUrl.substringAfter("://")
    val deeplink = deeplinkData.substringBefore("?")
    val queryParams = deeplinkData.substringAfter("?")
    val paramsList = queryParams.split("&")
    val paramsMap = HashMap<String, String>()
    try {
        paramsList.forEach { it ->
            val param = it.split("=")
            param.getOrNull(1)?.let { paramsMap[param[0]] = it }
        }
    } catch (_: Exception) {
    }
    return DeeplinkComponent(
        prefix = prefix,
        deeplinkType = if (commonDeeplinkValues.contains(deeplink)) {
            DeeplinkType.Common
        } else {
            DeeplinkType.AppSpecific
        },
        deeplink = deeplink,
        data = paramsMap
    )
}

internal fun sanitizeUrl(url: String?): String {
    Log.d("CommonMethods", "original url---> $url")
    val decodedUrl = url?.let { URLDecoder.decode(it, Charsets.UTF_8.name()) }
    if (decodedUrl.isNullOrEmpty()) {
        return "https://www.google.com/"
    }
    var sanitizedUrl = decodedUrl.removeSurrounding("\"")

    // Ensure the URL starts with "http" or "https"
    if (!sanitizedUrl.startsWith("http://") && !sanitizedUrl.startsWith("https://")) {
        sanitizedUrl = "https://$sanitizedUrl"
    }
    Log.d("CommonMethods", "sanitized url---> $sanitizedUrl")
    return sanitizedUrl
}
