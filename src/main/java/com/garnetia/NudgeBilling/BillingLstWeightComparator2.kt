/*
 * Sorts billing plans from smallest Weight upward, with nulls ranked lowest.
 */
package com.garnetia.NudgeBilling

import com.garnetia.models.BillingPlansModel

internal class BillingLstWeightComparator2 :
    Comparator<BillingPlansModel> {
    override fun compare(
        billingPlansModel1: BillingPlansModel,
        billingPlansModel2: BillingPlansModel
    ) = compareValues(billingPlansModel1.Weight, billingPlansModel2.Weight)
}
