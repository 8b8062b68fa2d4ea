package com.garnetia.NudgeBilling

import com.google.gson.reflect.TypeToken
import com.garnetia.models.BillingPlanRCModel

/**
 * A subclass, so Gson sees the BillingPlanRCModel type argument at runtime.
 */
class BillingPlanSkuTypeToken : TypeToken<BillingPlanRCModel?>()
