package com.garnetia.EmergencyContacts

/**
 * One emergency contact as SharedPrefUtils stores it (JSON keys "name", "countryCode",
 * "phoneNumber", "notifyStatus").
 */
data class EmergencyContactItem(
    val name: String,
    val countryCode: String,
    val phoneNumber: String,
    val notifyStatus: Boolean
)
