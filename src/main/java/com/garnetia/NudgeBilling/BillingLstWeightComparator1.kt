/*
 * Orders billing plans by ascending Weight; compareValues puts a null Weight first.
 */
package com.garnetia.NudgeBilling

import com.garnetia.models.BillingPlansModel

internal class BillingLstWeightComparator1 :
    Comparator<BillingPlansModel> {
    override fun compare(
        billingPlansModel1: BillingPlansModel,
        billingPlansModel2: BillingPlansModel
    ) = compareValues(billingPlansModel1.Weight, billingPlansModel2.Weight)
}
