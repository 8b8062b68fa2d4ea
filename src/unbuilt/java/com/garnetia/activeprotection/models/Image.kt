/*
 * Wraps a DataXX value and uses @Parcelize, so an Image can be written to a Parcel along with its
 * nested data.
 */
package com.garnetia.activeprotection.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Image(
    val data: DataXX
): Parcelable
