/*
 * Groups description entries with disclaimer and error texts that callers may omit.
 */
package com.garnetia.activeprotection.models

data class DescriptionPermission (
    val disclaimer: String = "",
    val errorMessage: String = "",
    val description: List<Descriptions>
)
