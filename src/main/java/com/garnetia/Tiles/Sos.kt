/*
 * Runs a quick settings tile that mirrors the stored emergency flag and turns emergency mode on or
 * off. Whenever the tile starts listening, its state is synced from SharedPrefUtils. A tap while
 * in emergency calls emergencyOff and shows a toast. Otherwise the tap depends on subscription and
 * the panic button tile preference: it calls emergencyOn, opens PanicButtonSettings or opens
 * IntroLogo.
 */
package com.garnetia.Tiles

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.garnetia.HammerApp
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.Settings.PanicButtonSettings
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.emergencyOff
import com.garnetia.Utils.emergencyOn
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.toast

class Sos : TileService() {

    /**
     * Built once per service instance from the application context and shared by both callbacks.
     */
    val sharedPref = SharedPrefUtils(HammerApp.applicationContext())

    override fun onStartListening() {

        val builder = getQsTile() ?: return

        val isEmergencyModeOn = sharedPref.isEmergencyModeOn()

        builder.state = if (isEmergencyModeOn)
            Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

        builder.updateTile()

        super.onStartListening()
    }

    override fun onClick() {
        super.onClick()
        val builder = getQsTile() ?: return

        val isEmergencyModeOn = sharedPref.isEmergencyModeOn()


        // Either the stored flag or a tile already showing active counts as being in emergency, so
        // the tap switches it off.
        if (isEmergencyModeOn || builder.state == Tile.STATE_ACTIVE) {

            emergencyOff(this)
            toast(
                this, getString(R.string.i_am_not_in_emergency)
            )
            builder.state = Tile.STATE_INACTIVE

        } else {

            // Example: a subscriber with the panic button tile preference off gets an inactive
            // tile and is sent to PanicButtonSettings. With the preference on, the tile goes
            // active and emergencyOn fires with trigger "1".
            builder.state = if (!isSubscribed(this))
                Tile.STATE_INACTIVE else if (sharedPref.getPanicButtonTile())
                   Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

            if (isSubscribed(this)) {
                if (sharedPref.getPanicButtonTile()) {
                    emergencyOn(context = this, triggerType = "1")
                } else {
                    if (checkVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                        startActivityAndCollapse(this.tilePendingIntent(PanicButtonSettings::class.java))
                    } else {
                        startActivityAndCollapse(Intent(this, PanicButtonSettings::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                    }
                }
            } else {
                if (checkVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                    startActivityAndCollapse(this.tilePendingIntent(IntroLogo::class.java))
                } else {
                    startActivityAndCollapse(Intent(this, IntroLogo::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                }
            }
        }
        builder.updateTile()
    }
}
