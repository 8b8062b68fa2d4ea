/*
 * Shows how many subscription days remain and the user's invite code, and lets the user share that
 * code as text. `getInviteCode` runs asynchronously, so on a first visit with no stored code, the
 * email is displayed and shared instead. The fetched code is only saved to `sharedPref` and
 * appears on a later visit. Both close controls return to `MainActivity`.
 */
package com.garnetia.Main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.Notifications.Triggers
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.triggerEvent
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

class ReferFriendsForExtendedTrial : AppCompatActivity() {


    private lateinit var sharedPref: SharedPrefUtils
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer_friends_for_extended_trial)
        val context = this@ReferFriendsForExtendedTrial
        sharedPref = SharedPrefUtils(context)

        // Logs whether the caller passed `isFromAds`, which otherwise does not change this screen.
        Log.v("isFromAds", intent.getBooleanExtra("isFromAds", false).toString())

        findViewById<ImageView>(R.id.closeAdditionalDays).setOnClickListener {
            gotoSettingsScreen()
        }

        findViewById<TextView>(R.id.maybeLaterAdditionalDays).setOnClickListener {
            gotoSettingsScreen()
        }

        try {
            // Exceptions from hiding the action bar are swallowed, so a missing bar never stops
            // setup.
            if (supportActionBar != null) {
                supportActionBar!!.hide()
            }
        } catch (e: Exception) {
        }

        additionalDays()

        // The request only starts here; its result arrives after the next line has already read
        // `inviteCode`.
        if (sharedPref.inviteCode == "") {
            getInviteCode()
        }

        val inviteCode = if (sharedPref.inviteCode == "")
            context.getEmail() else
            sharedPref.inviteCode


        findViewById<TextView>(R.id.shareCodeAdditionalDays).text = inviteCode
        shareCode(inviteCode)
    }

    private fun gotoSettingsScreen() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("isFromReferFriends", true)
        // `CLEAR_TOP` brings an existing `MainActivity` forward and drops the activities above it.
        // This activity does not call `finish()` itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * The listener captures the code passed at creation, so a code fetched later is not used until
     * the screen is recreated.
     */
    private fun shareCode(inviteCode: String) {
        findViewById<TextView>(R.id.getStartedAdditionalDays).setOnClickListener {
            val context = this@ReferFriendsForExtendedTrial
            context.firebaseAnalytics("share")
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_heading))
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, inviteCode))
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)))
            // These events are logged right after the chooser is launched, whether or not anything
            // is actually shared.
            context.firebaseAnalytics("referral_invite_shared")
            context.triggerEvent(Triggers.CATEGORY_7_FAMILY_INVITED)

        }
    }

    /**
     * Converts the remaining milliseconds to fractional days; for example, an end 36 hours ahead
     * gives 1.5, and a past end is clamped to 0.0.
     */
    private fun additionalDays() {
        val now = System.currentTimeMillis().toDouble()
        var days = (sharedPref.subscriptionPeriod - now) / 86400000
        if (days < 0.0) days = 0.0
        val df = DecimalFormat("#.#")
        df.roundingMode = RoundingMode.DOWN
        // The one-decimal `HALF_UP` rounding only picks singular or plural: 1.04 rounds to 1.0
        // (singular) and 1.06 to 1.1 (plural). The string itself receives the unrounded `days`.
        val rounded = BigDecimal(days).setScale(1, RoundingMode.HALF_UP).toDouble()
        val string = if (rounded > 1.0)
            getString(R.string.x_days_left, days)
        else
            getString(R.string.x_day_left, days)
        findViewById<TextView>(R.id.tvAdditionalDays).text = string
    }


    /**
     * Only registered users ask the server. Failures are ignored, so `inviteCode` stays empty and
     * is requested again on the next visit.
     */
    private fun getInviteCode() {
        val context = this@ReferFriendsForExtendedTrial
        if (!context.isUserRegistered()) return
        val data = hashMapOf(
            "email" to context.getEmail()
        )
        val getInviteCodeTask = FirebaseFunctions.getInstance().getHttpsCallable("getInviteCode").call(data)

        getInviteCodeTask.addOnSuccessListener {
            val dataObject = it.data as HashMap<*, *>
            sharedPref.inviteCode = "${dataObject["inviteCode"]}"

        }.addOnFailureListener {

        }
    }
}
