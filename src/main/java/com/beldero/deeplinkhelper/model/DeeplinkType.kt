package com.beldero.deeplinkhelper.model

/**
 * Common links are handled inside the SDK; AppSpecific links are handed back to the app.
 */
enum class DeeplinkType {
    Common,
    AppSpecific
}

/**
 * Link names that DeeplinkHandler handles itself.
 */
val commonDeeplinkValues: Collection<String> = listOf("webview", "browser", "soft_update")
