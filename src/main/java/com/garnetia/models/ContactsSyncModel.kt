/*
 * Bundles a contact list with a device_id and email; every field is a mutable var.
 */
package com.garnetia.models

data class ContactsSyncModel(
    var contacts: List<Contact>,
    var device_id: String,
    var email: String
)
