/*
 * A singleton object that declares no members, fields or methods.
 */
package com.garnetia.activeprotection.ActiveProtectionApi

object ActiveProtectionService {
}
