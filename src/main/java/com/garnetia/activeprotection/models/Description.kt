/*
 * Holds one entry's numeric id, its title and its description text as immutable values.
 */
package com.garnetia.activeprotection.models

data class Description(
    val description: String,
    val id: Int,
    val title: String
)
