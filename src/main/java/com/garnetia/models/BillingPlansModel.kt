/*
 * Holds one billing plan's display and pricing values: amount, basePrice and OfferDiscount are
 * kept as strings, while amountFirebase is a Double that starts at 0.0.
 */
package com.garnetia.models

/**
 * Only the first seven parameters are required. The var fields (Highlight, IsDefaultSelected, CTA,
 * IsIAP, amountFirebase) can change after construction, which changes equals and hashCode results.
 */
data class BillingPlansModel(
    val productId: String,


    val Weight: Int,

    var Highlight: Boolean,

    val amount: String,

    val name: String,

    val Tag: String,

    val OfferTitle: String,

    val OfferValidity: String = "",

    val basePrice: String = "",

    val OfferDiscount: String = "",


    val OfferImage: String = "",


    val HighlightTag: String? = "",

    val isOffer: Boolean = false,

    val FreeTrialTag: String? = "",

    val isFreeTrial: Boolean? = false,


    var IsDefaultSelected: Boolean? = false,

    var CTA: String = "",


    var IsIAP: Boolean = false,

    val priceCurrencyCode: String? = "",

    var amountFirebase: Double = 0.0,


    val Months: Int = 0,

    )
