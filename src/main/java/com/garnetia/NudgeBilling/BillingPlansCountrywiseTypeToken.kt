package com.garnetia.NudgeBilling

import com.google.gson.reflect.TypeToken
import com.garnetia.models.BillingPlanRCModel

/**
 * A subclass, so Gson can read the BillingPlanRCModel type at runtime.
 */
internal class BillingPlansCountrywiseTypeToken : TypeToken<BillingPlanRCModel?>()
