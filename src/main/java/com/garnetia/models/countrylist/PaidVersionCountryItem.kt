/*
 * Holds one country's name as a list entry, defaulting to empty.
 */
package com.garnetia.models.countrylist

data class PaidVersionCountryItem(val CountryName: String = "")
