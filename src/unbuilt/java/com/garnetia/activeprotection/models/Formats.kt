/*
 * Holds the small and thumbnail variants of an image together in one value.
 */
package com.garnetia.activeprotection.models

data class Formats(
    val small: Small,
    val thumbnail: Thumbnail
)
