package com.garnetia.models

/**
 * One entry of the reminder time pickers (hours, minutes, AM/PM), shown as its text.
 */
data class TimeModel(val text: String)
