package com.garnetia.Utils

import android.Manifest
import android.content.Context

/* Receiver forms of the ProtectHelpers checks that callers write as `context.f()`. */

fun Context.isAccessibilityEnabled(): Boolean = isAccessibilityEnabled(this)

fun Context.panicButtonPossible(): Boolean? = panicButtonPossible(this)

fun Context.hasPin(): Boolean = hasPin(this)

fun Context.isConnected(): Boolean = isConnected(this)

fun Context.isAudioGranted(): Boolean = isPermission(this, Manifest.permission.RECORD_AUDIO)

/** Intruder selfie: the front camera picture after the set number of wrong PINs. */
fun Context.intruderSelfiePossible(): Boolean = isPermission(this, Manifest.permission.CAMERA)
