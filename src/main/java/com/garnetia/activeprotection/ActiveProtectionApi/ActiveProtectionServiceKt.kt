/*
 * Defines a top-level compile-time constant holding an HTTPS base address with an explicit port.
 */
package com.garnetia.activeprotection.ActiveProtectionApi

const val BASE_URL_Active_Permissions: String = "https://203.0.113.1:1337"
