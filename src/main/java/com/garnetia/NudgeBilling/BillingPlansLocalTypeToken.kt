package com.garnetia.NudgeBilling

import com.google.gson.reflect.TypeToken
import com.garnetia.models.BillingPlanRCModel

/**
 * Subclassing keeps the BillingPlanRCModel type argument readable by Gson at runtime.
 */
internal class BillingPlansLocalTypeToken : TypeToken<BillingPlanRCModel?>()
