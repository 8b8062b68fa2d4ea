/*
 * One emergency contact: country code and phone number kept as separate strings, plus a Boolean
 * notify flag.
 */
package com.garnetia.models.UserAddUpdateInfo

data class EmergencyContacts(
    val countryCode: String,
    val name: String,
    val notifyStatus: Boolean,
    val phoneNumber: String
)
