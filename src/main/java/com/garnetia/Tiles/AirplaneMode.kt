/*
 * Handles taps on a quick settings tile: subscribed users with the fake airplane preference on
 * toggle it, and everyone else gets IntroLogo with the tile left inactive. Switching on logs an
 * analytics event and sends a local TILE_SERVICE_TAG broadcast, which makes the MobileData and
 * WiFi tiles go inactive. It then calls dnd with true, and switching off calls dnd with false. An
 * active tile may also call emergencyOn with trigger "7", either at once or after a 5 second
 * delay.
 */
package com.garnetia.Tiles

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garnetia.HammerApp
import com.garnetia.Main.IntroLogo
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.dnd
import com.garnetia.Utils.emergencyOn
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.isSubscribed

class AirplaneMode : TileService() {

    /**
     * True while a delayed emergency call is pending, so repeated taps inside the 5 second window
     * schedule only one.
     */
    private var isBufferActive = false

    override fun onClick() {
        super.onClick()
        val builder = getQsTile() ?: return

        val sharedPrefUtils = SharedPrefUtils(HammerApp.applicationContext())
        builder.state = if (isSubscribed(this) && sharedPrefUtils.getFakeAirplaneMode()) {
            if (builder.state == Tile.STATE_INACTIVE) {
                firebaseAnalytics(this, "fake_airplane_triggered")
                val manager = LocalBroadcastManager.getInstance(this)
                with(Intent(TILE_SERVICE_TAG)) {
                    putExtra(AIRPLANE_MODE_ENABLED, true)
                    manager.sendBroadcast(this)
                }
                dnd(context = this, value = true)
                Tile.STATE_ACTIVE
            } else {
                dnd(context = this, value = false)
                Tile.STATE_INACTIVE
            }
        } else {
            if (checkVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                startActivityAndCollapse(this.tilePendingIntent(IntroLogo::class.java))
            } else {
                startActivityAndCollapse(Intent(this, IntroLogo::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
            }
            Tile.STATE_INACTIVE
        }
        // The delayed check reads the same tile object when it fires. Tap on at 0 s and off at 2
        // s, and at 5 s the state is inactive, so emergencyOn is skipped. Tap off and back on
        // before 5 s, and no new timer starts, but the first one still fires.
        if (builder.state == Tile.STATE_ACTIVE && sharedPrefUtils.getEmergencyOnFakeAirplane()) {
            if (sharedPrefUtils.getFakeAirplaneTimeBuffer()){
                if (!isBufferActive) {
                    isBufferActive = true
                    Handler(Looper.getMainLooper()).postDelayed({
                        isBufferActive = false
                        if (builder.state == Tile.STATE_ACTIVE) emergencyOn(this, "7")
                    }, 5000)
                }
            }else   emergencyOn(this, "7")
        }
        builder.updateTile()
    }

    companion object {
        const val TILE_SERVICE_TAG = "TILE_SERVICE_TAG"
        const val AIRPLANE_MODE_ENABLED = "AIRPLANE_MODE_ENABLED"
    }
}
