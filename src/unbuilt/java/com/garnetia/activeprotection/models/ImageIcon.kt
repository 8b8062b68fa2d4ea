/*
 * Wraps a single DataX value and, unlike Image, does not implement Parcelable.
 */
package com.garnetia.activeprotection.models

data class ImageIcon(
    val data: DataX
)
