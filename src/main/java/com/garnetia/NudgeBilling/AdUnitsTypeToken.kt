/*
 * Subclassing fixes AdUnitsModel? as the target type for Gson deserialization.
 */
package com.garnetia.NudgeBilling

import com.google.gson.reflect.TypeToken
import com.garnetia.models.AdUnitsModel

internal class AdUnitsTypeToken : TypeToken<AdUnitsModel?>()
