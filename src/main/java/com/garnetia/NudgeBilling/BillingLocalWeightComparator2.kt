/*
 * Sorts billing plans by Weight, smallest first; nulls come first under compareValues.
 */
package com.garnetia.NudgeBilling

import com.garnetia.models.BillingPlansModel

internal class BillingLocalWeightComparator2 :
    Comparator<BillingPlansModel> {
    override fun compare(
        billingPlansModel1: BillingPlansModel,
        billingPlansModel2: BillingPlansModel
    ) = compareValues(billingPlansModel1.Weight, billingPlansModel2.Weight)
}
