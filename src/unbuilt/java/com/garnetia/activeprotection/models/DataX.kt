/*
 * Pairs an AttributesX value with an integer id and adds no behaviour of its own.
 */
package com.garnetia.activeprotection.models

data class DataX(
    val attributes: AttributesX,
    val id: Int
)
