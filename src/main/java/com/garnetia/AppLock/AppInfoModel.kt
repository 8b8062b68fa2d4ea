/*
 * Holds one installed app's label, package name and icon for the lock-selection list.
 */
package com.garnetia.AppLock

import android.graphics.drawable.Drawable

data class AppInfoModel(
    val appName: String,
    val packageName: String,
    val icon: Drawable,
)
