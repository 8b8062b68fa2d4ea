/*
 * Bundles Description entries with a disclaimer and an id, and errorMessage falls back to an empty
 * string when not given.
 */
package com.garnetia.activeprotection.models

data class DescriptionPermissions(
    val description: List<Description>,
    val disclaimer: String,
    val id: Int,
    val errorMessage: String = ""
)
