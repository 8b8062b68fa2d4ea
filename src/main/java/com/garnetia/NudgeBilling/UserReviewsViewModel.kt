/*
 * Holds one review's display data: name, initials, text and an Int color.
 */
package com.garnetia.NudgeBilling

data class UserReviewsViewModel(
    val name: String,
    val initials: String,
    val description: String,
    val color:Int
)
