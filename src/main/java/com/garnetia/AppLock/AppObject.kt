/*
 * Wraps a package name so it can travel in Intents as a Parcelable.
 */
package com.garnetia.AppLock

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AppObject(var packageName: String) : Parcelable
