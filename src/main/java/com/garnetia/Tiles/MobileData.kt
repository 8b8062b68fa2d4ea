/*
 * Handles taps on a quick settings tile that flips between inactive and active for subscribed
 * users with the fake airplane preference on, and otherwise opens IntroLogo. While the tile is
 * added, a receiver on the local broadcast manager listens for TILE_SERVICE_TAG intents and forces
 * this tile inactive. AirplaneMode sends those intents when it switches on.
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

class MobileData : TileService() {

    override fun onTileAdded() {
        super.onTileAdded()
        // The receiver registered here is released in onTileRemoved on the same manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager?.registerReceiver(listener, IntentFilter(TILE_SERVICE_TAG))
    }

    override fun onTileRemoved() {
        // If onTileAdded never ran on this instance, the manager is null and nothing is
        // unregistered. Any exception is printed so that super.onTileRemoved still runs.
        try {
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
     * The AIRPLANE_MODE_ENABLED extra is not read, so any non-null intent with the action sets the
     * tile inactive. Nothing happens when qsTile is null.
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
