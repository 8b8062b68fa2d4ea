/*
 * Pairs a model name with image strings in an ArrayList, whose contents stay mutable behind the
 * val reference.
 */
package com.garnetia.activeprotection.models

data class StepsImages (
    val modelName: String,
    val images: ArrayList<String>
)
