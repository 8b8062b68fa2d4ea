/*
 * Holds an on/off toggle and three URL strings for blocking, unblocking and IMEI checks.
 */
package com.garnetia.models

data class GovtReportingToolModel(
    val isEnable: Boolean = false,
    val BlockPhoneUrl: String,
    val UnblockPhoneUrl: String,
    val IMEICheck:String,
)
