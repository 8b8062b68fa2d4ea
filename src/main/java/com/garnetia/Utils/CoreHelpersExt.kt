/*
 * Most functions here pass their receiver as the first argument to the top-level helper of the
 * same name in CoreHelpers.kt. Both call styles therefore share one implementation, and the
 * subscription and account state both read from SharedPrefUtils. View.Invisible and the two timer
 * functions are the exceptions: they set visibility or alpha themselves.
 */
package com.garnetia.Utils

import android.content.Context
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garnetia.Notifications.Triggers

/*
 * Receiver forms of the helpers in CoreHelpers.kt (`ctx.isSubscribed()` beside `isSubscribed(ctx)`).
 * They live in their own file because both forms have the same JVM signature.
 */

fun Context.isSubscribed(): Boolean = isSubscribed(this)

fun Context.isPremium(): Boolean = isPremium(this)

fun Context.isUserRegistered(): Boolean = isUserRegistered(this)

fun Context.getEmail(): String = getEmail(this)

fun Context.hasEmail(): Boolean = hasEmail(this)

/**
 * notifyServer and refreshViews keep their defaults, and state is stored as given, so a caller
 * granting "active_check" must still store the period's end.
 */
fun Context.subscribe(paymentType: String, state: String) = subscribe(this, paymentType, state)

fun Context.subscribeNew(paymentType: String, state: String, refreshViews: Boolean) =
    subscribe(this, paymentType, state, refreshViews = refreshViews)

fun Context.unsubscribe() = unsubscribe(this)

fun Context.triggerEvent(trigger: Triggers) = triggerEvent(this, trigger)

fun Context.firebaseAnalytics(event: String, bundle: Bundle? = null) = firebaseAnalytics(this, event, bundle)

fun Context.setAlertDialog(
    title: String,
    detail: String,
    positiveButtonText: String,
    negativeButtonText: String? = null
): Pair<AlertDialog, Pair<TextView, TextView>> = setAlertDialog(this, title, detail, positiveButtonText, negativeButtonText)

/**
 * Because the receiver is nullable, a field can be dismissed and cleared in one step: dialog =
 * dialog.dismissDialog().
 */
fun AlertDialog?.dismissDialog(): AlertDialog? = dismissDialog(this)

fun Context.toast(message: String, long: Boolean = true) = toast(this, message, long)

fun View.snack(message: String, long: Boolean = true) = snack(this, message, long)

fun String.getHTML(): Spanned = getHTML(this)

fun View.show() = show(this)

fun View.hide() = hide(this)

fun View.gone() = gone(this)

/**
 * INVISIBLE keeps the view's space in the layout, unlike hide and gone, which both use GONE.
 */
fun View.Invisible() {
    visibility = View.INVISIBLE
}

/**
 * Dims the view to alpha 0.4 and empties a ProgressBar; animationCompleted restores alpha 1 and
 * fills the bar to its max.
 */
fun View.animationPending() = stepPending(this)

fun View.animationCompleted() = stepCompleted(this)

/** The chosen reminder style stands out; the others are dimmed. */
fun View.timerSelected() {
    alpha = 1f
}

fun View.timerUnSelected() {
    // Same 0.4 alpha that a pending onboarding step uses.
    alpha = 0.4f
}
