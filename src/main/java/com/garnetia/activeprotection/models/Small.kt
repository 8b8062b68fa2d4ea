/*
 * Describes one image variant by name, extension, hash, MIME type, pixel width and height, a
 * Double size and a url, while path is typed as Any.
 */
package com.garnetia.activeprotection.models

data class Small(
    val ext: String,
    val hash: String,
    val height: Int,
    val mime: String,
    val name: String,
    val path: Any,
    val size: Double,
    val url: String,
    val width: Int
)
