/*
 * Immutable title and body text pair, compared by both fields.
 */
package com.garnetia.activeprotection.models

data class Descriptions (
    val title: String,
    val description: String
)
