package com.beldero.deeplinkhelper.model

/**
 * A parsed deep link `prefix://deeplink?key=value&...`: the scheme, whether the SDK or the app
 * handles it, the link name and its query parameters.
 */
data class DeeplinkComponent(
    val prefix: String,
    val deeplinkType: DeeplinkType,
    val deeplink: String,
    val data: Map<String, String>
)
