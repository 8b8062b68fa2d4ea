/*
 * Orders billing plans by ascending Weight through compareValues; a null Weight, where possible,
 * sorts before any non-null one.
 */
package com.garnetia.NudgeBilling

import com.garnetia.models.BillingPlansModel

internal class BillingCountrywiseWeightComparator1 :
    Comparator<BillingPlansModel> {
    override fun compare(
        billingPlansCountrywiseModel1: BillingPlansModel,
        billingPlansCountrywiseModel2: BillingPlansModel
    ) = compareValues(
        billingPlansCountrywiseModel1.Weight,
        billingPlansCountrywiseModel2.Weight
    )
}
