/*
 * Names a mutable list of PaidVersionCountryItem entries as its own type.
 */
package com.garnetia.models.countrylist

class PaidVersionCountryListModel : ArrayList<PaidVersionCountryItem>()
