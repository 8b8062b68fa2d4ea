/*
 * Holds a one-time offer's settings, with each field read by Gson from a capitalized JSON key.
 */
package com.garnetia.models

import com.google.gson.annotations.SerializedName

data class OneTimeOfferValues(
    @SerializedName("Enabled")
    val enabled: Boolean,

    @SerializedName("PlanId")
    val planId: String,

    @SerializedName("OfferDiscount")
    val offerDiscount: String,

    @SerializedName("Tag")
    val tag: String,

    @SerializedName("PlanName")
    val planName: String
)
