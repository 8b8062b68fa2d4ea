package com.garnetia.Notifications

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garnetia.Main.IntroLogo
import com.singular.sdk.Singular

/**
 * Receives messages and token updates from Firebase Cloud Messaging (FCM).
 *
 * When a message is received		: **method onMessageReceived override** is invoked
 * When a new FCM device token is issued	: **method onNewToken override** is invoked
 *
 * */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.v("MyFirebaseMessagingService", "message received ---> ${message.data} notif--> ${message.notification}")

        // A missing "deeplink" key yields null, so no activity is started; the message is still
        // logged and passed to the superclass.
        val deepLink = message.data["deeplink"]

        /**
         * Only messages carrying a deep link open the app
         */
        deepLink?.let {
            Log.v("MyFirebaseMessagingService", "are you even getting called, bro?")
            handleNotificationClick(deepLink)
        }

        super.onMessageReceived(message)
    }

    /**
     * Called when FCM issues a new device token
     *
     * **token** the new FCM device token
     * */
    override fun onNewToken(token: String) {
        /**
         * Register the token with Singular; failures are ignored
         */
        try {
            Singular.setFCMDeviceToken(token!!)
        } catch (e: Exception) {
        }

        super.onNewToken(token)
    }

    /**
     * Opens IntroLogo and passes the deep link along as an extra
     *
     * **DeepLink** deep link value sent with the FCM message
     * */
    private fun handleNotificationClick(DeepLink: String) {
        val intent = Intent(
            applicationContext,
            IntroLogo::class.java
        ).apply {
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP hands the
            // intent to IntroLogo if it is already on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("DEEPLINK_DATA_KEY", DeepLink)
        }
        startActivity(intent)
    }
}
