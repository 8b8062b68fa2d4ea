package com.garnetia.Utils

import android.content.Context

// Extension forms of ReminderHelpers.kt functions whose plain form has the same JVM signature.

fun Context.scheduleAlarm(key: String) = scheduleAlarm(this, key)
