/*
 * Handles taps on a quick settings tile that toggles only its own state for subscribed users with
 * the fake airplane preference on, and otherwise opens IntroLogo.
 */
package com.garnetia.Tiles

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.garnetia.HammerApp
import com.garnetia.Main.IntroLogo
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.isSubscribed

class Location : TileService() {
    override fun onClick() {
        super.onClick()
        val builder = getQsTile() ?: return
        // Reads the same fake airplane preference as AirplaneMode. Here a tap just flips the tile
        // between inactive and active, with no broadcast, analytics or emergency call.
        builder.state = if (isSubscribed(this) && SharedPrefUtils(HammerApp.applicationContext()).getFakeAirplaneMode()) {
            if (builder.state == Tile.STATE_INACTIVE) {
                Tile.STATE_ACTIVE
            } else {
                Tile.STATE_INACTIVE
            }
        } else {
            // Otherwise the app opens and the tile is forced inactive. The PendingIntent overload
            // is used when checkVersion(UPSIDE_DOWN_CAKE) passes.
            if (checkVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                startActivityAndCollapse(this.tilePendingIntent(IntroLogo::class.java))
            } else {
                startActivityAndCollapse(Intent(this, IntroLogo::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
            }
            Tile.STATE_INACTIVE
        }
        builder.updateTile()
    }
}
