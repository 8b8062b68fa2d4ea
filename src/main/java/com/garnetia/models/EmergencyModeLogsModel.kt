/*
 * Holds one emergency-mode log record: the user, when and where it fired, its payload, outcome and
 * error details.
 */
package com.garnetia.models

data class EmergencyModeLogsModel(
	val email: String,
	val name: String,
	val phone: String,
	val timestamp: Long,
	val triggeredFrom: String,
	val triggeredFor: String,
	val payload : String,
	val status : Boolean,
	val deviceid : String,
	val errorDetails : String,
	val country : String,
)
