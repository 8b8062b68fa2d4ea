package com.garnetia.Utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.garnetia.R
import com.garnetia.db.DBUtil

/**
 * Chat with support on WhatsApp (number from remote config "WhatsAppSupportNumber") about a
 * permission the user can't grant; the message names the permission. Without a number or an app
 * that opens wa.me links, a toast says support is not available.
 */
class ShareOnWAP private constructor() {

    fun contactWhatsAppForPermissionIssue(activity: Activity, permissionName: String) {
        val number = DBUtil.getWhatsAppSupportNumber().orEmpty().filter { it.isDigit() }
        val message = activity.getString(R.string.whatsapp_permission_issue, permissionName.trim())
        val opened = number.isNotEmpty() && try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=" + Uri.encode(message))))
            true
        } catch (e: Exception) {
            false
        }
        if (!opened) toast(activity, activity.getString(R.string.whatsapp_support_unavailable), false)
    }

    companion object {
        private val instance = ShareOnWAP()

        fun getInstance(): ShareOnWAP = instance
    }
}
