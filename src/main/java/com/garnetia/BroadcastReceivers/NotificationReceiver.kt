/*
 * Either starts emergency mode or tells the user what is missing: when audio is granted, emergency
 * contacts exist and accessibility is enabled, it calls panicButtonNotification(true) and starts
 * EmergencyModeService1 with the PANIC_AUDIO_EC extra set; with no contacts it shows a toast;
 * otherwise it passes otherNotifications an intent for PermissionActivity.
 */
package com.garnetia.BroadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garnetia.Permission.PermissionActivity
import com.garnetia.R
import com.garnetia.Services.EmergencyModeService1
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.Utils.isAudioGranted
import com.garnetia.Utils.otherNotifications
import com.garnetia.Utils.panicButtonNotification
import com.garnetia.Utils.toast

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            if (context.isAudioGranted() && context.hasEmergencyContacts() && context.isAccessibilityEnabled()) {
                context.panicButtonNotification(true)
                context.startService(Intent(context, EmergencyModeService1::class.java).putExtra("PANIC_AUDIO_EC", true))
            } else if (!context.hasEmergencyContacts()) {
                context.toast(context.getString(R.string.add_emergency_contacts))
            } else {
                // Contacts exist here, so the failed check was the audio permission or
                // accessibility.
                context.otherNotifications(
                        Intent(context, PermissionActivity::class.java),
                        context.getString(R.string.permissions_missing),
                        context.getString(R.string.click_for_permissions)
                )
            }
        }
    }
}
