/*
 * Sorts billing plans by ascending Weight using compareValues; if Weight can be null, null sorts
 * first.
 */
package com.garnetia.Main

import com.garnetia.models.BillingPlansModel

class LocalBillingPlanWeightComparator : Comparator<BillingPlansModel> {
    override fun compare(p0: BillingPlansModel, p1: BillingPlansModel): Int {
        return compareValues(
            p0.Weight, p1.Weight
        )
    }

}
