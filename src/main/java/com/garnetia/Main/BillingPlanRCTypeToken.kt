/*
 * Subclasses Gson's TypeToken so the BillingPlanRCModel type can be handed to Gson as a reflective
 * Type.
 */
package com.garnetia.Main

import com.google.gson.reflect.TypeToken
import com.garnetia.models.BillingPlanRCModel

class BillingPlanRCTypeToken : TypeToken<BillingPlanRCModel>()
