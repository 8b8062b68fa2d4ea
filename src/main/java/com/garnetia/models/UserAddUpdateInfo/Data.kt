/*
 * Bundles an action string, a usage reason and an email with a list of EmergencyContacts entries.
 */
package com.garnetia.models.UserAddUpdateInfo

data class Data(
    val action: String,
    val appUsageReason: String,
    val email: String,
    val emergencyContactsList: List<EmergencyContacts>
)
