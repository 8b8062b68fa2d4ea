/*
 * Handles taps on a quick settings tile that toggles for subscribed users with the fake airplane
 * preference on, and otherwise opens IntroLogo with the tile inactive. A local broadcast receiver,
 * registered while the tile is added, listens for TILE_SERVICE_TAG. When AirplaneMode switches on
 * and sends that action, this tile is forced inactive.
 */
package com.garnetia.Tiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garnetia.HammerApp
import com.garnetia.Main.IntroLogo
import com.garnetia.Tiles.AirplaneMode.Companion.TILE_SERVICE_TAG
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.isSubscribed

class WiFi : TileService() {

    override fun onTileAdded() {
        super.onTileAdded()
        // The receiver is registered here and released in onTileRemoved on the same manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager?.registerReceiver(listener, IntentFilter(TILE_SERVICE_TAG))
    }

    override fun onTileRemoved() {
        try {
            // The manager stays null if onTileAdded never ran on this instance, so nothing is
            // unregistered. Exceptions are printed so that super.onTileRemoved still runs.
            localBroadcastManager?.unregisterReceiver(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onTileRemoved()
    }

    override fun onClick() {
        super.onClick()
        val builder = getQsTile() ?: return
        builder.state = if (isSubscribed(this) && SharedPrefUtils(HammerApp.applicationContext()).getFakeAirplaneMode()) {
            if (builder.state == Tile.STATE_INACTIVE) {
                Tile.STATE_ACTIVE
            } else {
                Tile.STATE_INACTIVE
            }
        } else {
            if (checkVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) startActivityAndCollapse(this.tilePendingIntent(IntroLogo::class.java))
            else startActivityAndCollapse(Intent(this, IntroLogo::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
            Tile.STATE_INACTIVE
        }
        builder.updateTile()
    }

    /**
     * Any non-null intent with the TILE_SERVICE_TAG action turns the tile inactive, regardless of
     * its extras. The update is dropped when qsTile is null.
     */
    private val listener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                qsTile?.apply {
                    state = Tile.STATE_INACTIVE
                    updateTile()
                }
            }
        }
    }

    private var localBroadcastManager: LocalBroadcastManager? = null
}
