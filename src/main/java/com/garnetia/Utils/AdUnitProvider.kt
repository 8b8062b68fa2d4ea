/*
 * Holds ad unit strings by key, parsed once from a JSON object.
 */
package com.garnetia.Utils

import org.json.JSONObject

object AdUnitProvider {
    private var adUnitMap: Map<String, String>? = null
    private var isInitialized = false

    fun initialize(jsonString: String) {
        // Only a successful parse sets this flag, so after a failure a later call can try again.
        if (isInitialized) return
        try {
            val map = mutableMapOf<String, String>()
            val jsonObject = JSONObject(jsonString)
            jsonObject.keys().forEach { key ->
                val value = jsonObject.optString(key)
                map[key] = value
            }
            adUnitMap = map
            isInitialized = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null before a successful initialize or for a key that was not in the JSON.
     */
    fun getAdUnit(key: String): String? = adUnitMap?.get(key)
}
