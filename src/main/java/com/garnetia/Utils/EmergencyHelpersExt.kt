package com.garnetia.Utils

import android.content.Context

/*
 * Extension forms of helpers in EmergencyHelpers.kt that callers also use as `ctx.f(…)`;
 * kept in their own file because both forms have the same JVM signature.
 */

fun Context.emergencyOn(triggerType: String) = emergencyOn(this, triggerType)

fun Context.hasEmergencyContacts(): Boolean = hasEmergencyContacts(this)

fun Context.vibrate(ms: Long) = vibrate(this, ms)
