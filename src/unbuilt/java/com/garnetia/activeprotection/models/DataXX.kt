/*
 * Wraps one AttributesXX value, and @Parcelize generates the Parcelable code, which requires
 * AttributesXX to be Parcel-writable as well.
 */
package com.garnetia.activeprotection.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DataXX(
    val attributes: AttributesXX
): Parcelable
