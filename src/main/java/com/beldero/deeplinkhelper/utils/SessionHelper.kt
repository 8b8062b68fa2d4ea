package com.beldero.deeplinkhelper.utils

import androidx.browser.customtabs.CustomTabsSession

/**
 * Holds the Custom Tabs session that DeeplinkHandler binds, for later launches.
 */
object SessionHelper {
    private var currentSession: CustomTabsSession? = null

    fun setCurrentSession(session: CustomTabsSession) {
        currentSession = session
    }
}
