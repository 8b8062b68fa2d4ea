/*
 * Orders billing plans by ascending Weight; compareValues ranks a null Weight lowest.
 */
package com.garnetia.NudgeBilling

import com.garnetia.models.BillingPlansModel

internal class BillingLocalWeightComparator1 :
    Comparator<BillingPlansModel> {
    override fun compare(
        billingPlansModel1: BillingPlansModel,
        billingPlansModel2: BillingPlansModel
    ) = compareValues(billingPlansModel1.Weight, billingPlansModel2.Weight)
}
