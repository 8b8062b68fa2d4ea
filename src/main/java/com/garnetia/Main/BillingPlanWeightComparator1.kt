/*
 * Orders billing plans by ascending Weight through compareValues; plans with equal weights compare
 * as 0.
 */
package com.garnetia.Main

import com.garnetia.models.BillingPlansModel

class BillingPlanWeightComparator1 : Comparator<BillingPlansModel> {
    override fun compare(p0: BillingPlansModel, p1: BillingPlansModel): Int {
        return compareValues(
            p0.Weight, p1.Weight
        )
    }

}
