/*
 * Sorts billing plans from lowest to highest Weight with compareValues, which places null values
 * first.
 */
package com.garnetia.NudgeBilling

import com.garnetia.models.BillingPlansModel

internal class BillingCountrywiseWeightComparator2 :
    Comparator<BillingPlansModel> {
    override fun compare(
        billingPlansCountrywiseModel1: BillingPlansModel,
        billingPlansCountrywiseModel2: BillingPlansModel
    ) = compareValues(
        billingPlansCountrywiseModel1.Weight,
        billingPlansCountrywiseModel2.Weight
    )
}
