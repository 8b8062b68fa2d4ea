/*
 * Same ordering as the first comparator: ascending Weight via compareValues, with equal weights
 * returning 0.
 */
package com.garnetia.Main

import com.garnetia.models.BillingPlansModel

class BillingPlanWeightComparator2: Comparator<BillingPlansModel> {
    override fun compare(p0: BillingPlansModel, p1: BillingPlansModel): Int {
        return compareValues(
            p0.Weight, p1.Weight
        )
    }

}
