/*
 * Describes one plan's display texts, identifiers and its length in months.
 */
package com.garnetia.models

data class RCMetadata(
	val buttonText: String,
	val hightlightText: String,
	val id: String,
	val identifier: String,
	val months: Int,
	val plan_id: String,
	val strikeText: String,
	val textDescription: String,
	val title: String
)
