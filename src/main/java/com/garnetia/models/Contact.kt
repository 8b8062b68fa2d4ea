/*
 * Describes one contact by email, name and phone, all as non-null strings.
 */
package com.garnetia.models

data class Contact(
    val email: String,
    val name: String,
    val phone: String
)
