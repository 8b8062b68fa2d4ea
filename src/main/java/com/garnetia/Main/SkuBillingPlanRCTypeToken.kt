/*
 * A second Gson TypeToken subclass that carries the same BillingPlanRCModel type.
 */
package com.garnetia.Main

import com.google.gson.reflect.TypeToken
import com.garnetia.models.BillingPlanRCModel

class SkuBillingPlanRCTypeToken : TypeToken<BillingPlanRCModel>()
