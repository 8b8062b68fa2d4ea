/*
 * Holds one billing plan's display and pricing fields; every property is read-only except CTA,
 * which callers may reassign.
 */
package com.garnetia.models

data class BillingPlanRCModelItem(
    val Highlight: Boolean,
    val PlanID: String,
    val PlanName: String,
    val Weight: Int,
    val Tag: String,
    val Price: String,
    val OfferTitle: String,
    val OfferValidity: String,
    val OfferDiscount: String,
    val OfferImage: String,
    val HighlightTag: String ="",
    val FreeTrialTag: String="",
    val IAP: Boolean,
    val IsDefaultSelected :Boolean,
    var CTA : String="",
    val Months : Int
)
