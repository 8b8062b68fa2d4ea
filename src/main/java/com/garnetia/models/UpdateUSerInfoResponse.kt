/*
 * Read-only record of a name, a number kept as a String, and an Int success value.
 */
package com.garnetia.models

data class UpdateUSerInfoResponse(
    val name: String,
    val number: String,
    val success: Int
)
