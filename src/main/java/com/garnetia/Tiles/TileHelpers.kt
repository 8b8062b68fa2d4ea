package com.garnetia.Tiles

import android.app.PendingIntent
import android.content.Intent
import android.service.quicksettings.TileService

/** The activity a tile opens, in the PendingIntent form that startActivityAndCollapse takes from API 34. */
fun TileService.tilePendingIntent(cls: Class<*>): PendingIntent =
    PendingIntent.getActivity(
        this, 0, Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
