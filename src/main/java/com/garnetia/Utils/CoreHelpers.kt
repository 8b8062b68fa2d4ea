package com.garnetia.Utils

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager
import com.garnetia.HammerApp
import com.garnetia.Notifications.RetentionNotifications
import com.garnetia.Notifications.Triggers
import com.garnetia.R
import com.garnetia.db.DBUtil
import com.garnetia.models.countrylist.PaidVersionCountryListModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/*
 * Account and subscription state. Everything is read from SharedPrefUtils (file HAMMER_SECURITY):
 * "Subscription" is "active" / "willEnd" (running), "active_check" (a free or ad-reward period that
 * ends at "SubscriptionPeriod"), "blocked" / "blocked_check" (ended); "PaymentType" says who pays.
 */

/** Payment types of a paying user; "codes" (invite codes, watched ads) and "none" are free. */
private val PAID_PAYMENT_TYPES = listOf("googleplay", "stripe", "paypal")

/** Date format of the stored ad-seen and app-review dates. */
private const val DAY_FORMAT = "yyyy-MM-dd"

/**
 * The user may use the protection features: a running subscription, or a free period whose end
 * lies in the future.
 */
fun isSubscribed(context: Context): Boolean {
    val sharedPref = SharedPrefUtils(context)
    return when (sharedPref.getSubscription()) {
        "active", "willEnd" -> true
        "active_check" -> sharedPref.getSubscriptionPeriod() > System.currentTimeMillis()
        else -> false
    }
}

/** A paying user (no ads): paid through a store or card, with the subscription running. */
fun isPremium(context: Context): Boolean {
    val sharedPref = SharedPrefUtils(context)
    return sharedPref.getPaymentType() in PAID_PAYMENT_TYPES &&
            sharedPref.getSubscription() in listOf("active", "willEnd")
}

/** The account e-mail, "" when the user has no account. */
fun getEmail(context: Context): String = SharedPrefUtils(context).getEmailUser()

fun isUserRegistered(context: Context): Boolean = getEmail(context).isNotEmpty()

/** An account e-mail or the provisional one given for PIN recovery. */
fun hasEmail(context: Context): Boolean {
    val sharedPref = SharedPrefUtils(context)
    return sharedPref.getEmailUser().isNotEmpty() || sharedPref.getProvisionalEmailUser().isNotEmpty()
}

/**
 * Stores who pays and the new state. Callers that grant a free period ("active_check") store its
 * end themselves; callers that tell the server or restart the app do it themselves too.
 */
@Suppress("UNUSED_PARAMETER")
fun subscribe(
    context: Context,
    paymentType: String,
    state: String,
    notifyServer: Boolean = true,
    refreshViews: Boolean = true
) {
    val sharedPref = SharedPrefUtils(context)
    sharedPref.setPaymentType(paymentType)
    sharedPref.setSubscription(state)
}

/** Ends the subscription: the app falls back to the blocked state until the user pays or earns time. */
@Suppress("UNUSED_PARAMETER")
fun unsubscribe(context: Context, notifyServer: Boolean = true) {
    SharedPrefUtils(context).setSubscription("blocked")
}

/**
 * Whether the user's country is in the remote-config list "PaidVersionCountryList"
 * (`[{"CountryName": "…"}]`, copied to DBUtil). An empty or unreadable list means no.
 */
fun isPaidCountryUsers(context: Context): Boolean {
    val countries = try {
        Gson().fromJson(DBUtil.getPaidVersionCountryList(), PaidVersionCountryListModel::class.java)
    } catch (e: Exception) {
        null
    } ?: return false
    val country = getCountryName(context)
    return countries.any { it.CountryName.equals(country, ignoreCase = true) }
}

private fun today(): String = SimpleDateFormat(DAY_FORMAT, Locale.ENGLISH).format(Date())

/** Whole days from `to` until `from`. */
fun daysDiff(from: Calendar, to: Calendar): Long =
    TimeUnit.MILLISECONDS.toDays(from.timeInMillis - to.timeInMillis)

/** Days since the user last watched the daily ad (0 when it was today, or never stored). */
fun daysDifferenceForAds(): Long {
    // both dates are read as UTC midnights, so a daylight-saving change between them doesn't shorten a day
    val format = SimpleDateFormat(DAY_FORMAT, Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val stored = try {
        format.parse(DBUtil.getdailyDaywisedate())
    } catch (e: Exception) {
        null
    } ?: return 0
    val last = Calendar.getInstance().apply { time = stored }
    val now = Calendar.getInstance().apply { time = format.parse(today())!! }
    return daysDiff(now, last)
}

fun setTodayAdseenDate() {
    DBUtil.setdailyDaywisedate(today())
}

/** Starts the in-app review wait from today (read back by the contacts screen's rate-us check). */
fun setDefaultDateAppReview() {
    DBUtil.setDateToShowAppReview(today())
}

/**
 * Retention-notification bookkeeping: opening the intro slider queues every retention
 * notification (AlarmReceiver shows them one by one); each achieved step drops the notification
 * that asks for it.
 */
fun triggerEvent(context: Context, trigger: Triggers) {
    val sharedPref = SharedPrefUtils(context)
    val notifications = ArrayList(sharedPref.getRetentionNotifications())
    when (trigger) {
        Triggers.CATEGORY_1_INTRO_SLIDER_OPENED ->
            if (notifications.isEmpty()) notifications.addAll(RetentionNotifications.values())
        Triggers.CATEGORY_2_PERMISSIONS_OPENED -> {}
        Triggers.CATEGORY_3_PERMISSIONS_PASSED -> notifications.remove(RetentionNotifications.NOTIFICATION_PERMISSIONS_TUTORIAL)
        Triggers.CATEGORY_4_FAKE_SHUTDOWN_TESTED -> notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_FAKE_SHUTDOWN)
        Triggers.CATEGORY_5_REGISTERED -> notifications.remove(RetentionNotifications.NOTIFICATION_REGISTER)
        Triggers.CATEGORY_6_WEBSITE_TESTED -> notifications.remove(RetentionNotifications.NOTIFICATION_TEST_WEBSITE)
        Triggers.CATEGORY_7_FAMILY_INVITED -> notifications.remove(RetentionNotifications.NOTIFICATION_INVITE_FAMILY)
        Triggers.CATEGORY_8_PANIC_BUTTON_ENABLED -> notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_PANIC_BUTTON)
        Triggers.CATEGORY_9_FAKE_AIRPLANE_MODE_ENABLED -> notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_FAKE_AIRPLANE_MODE)
        Triggers.CATEGORY_10_INTRUDER_SELFIE_ENABLED -> notifications.remove(RetentionNotifications.NOTIFICATION_ENABLE_INTRUDER_SELFIE)
        Triggers.CATEGORY_11_SUBSCRIBED -> notifications.removeAll(
            listOf(RetentionNotifications.NOTIFICATION_PROMOTION, RetentionNotifications.NOTIFICATION_LAST_PROMOTION)
        )
    }
    sharedPref.addRetentionNotifications(notifications)
}

/**
 * The app's remote config, with the in-app defaults of res/xml/remote_config_defaults.xml. Called
 * from field initialisers, so it starts Firebase itself when nothing has yet.
 */
fun getRemoteConfig(): FirebaseRemoteConfig {
    val context = HammerApp.applicationContext()
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    val remoteConfig = FirebaseRemoteConfig.getInstance()
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    return remoteConfig
}

fun firebaseAnalytics(context: Context?, event: String, bundle: Bundle? = null) {
    if (context == null) return
    FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
}

/*
 * Dialogs and text.
 */

/**
 * Builds (does not show) the app's two-button alert: `second.first` is the button with
 * `positive`'s text, `second.second` the one with `negative`'s, hidden when that is null.
 */
fun setAlertDialog(
    context: Context,
    title: String,
    detail: String,
    positiveButtonText: String,
    negativeButtonText: String? = null
): Pair<AlertDialog, Pair<TextView, TextView>> {
    val view = LayoutInflater.from(context).inflate(R.layout.layout_alert_dialog, null)
    view.findViewById<TextView>(R.id.alertTitle).text = title
    view.findViewById<TextView>(R.id.alertDetail).text = detail
    val positive = view.findViewById<TextView>(R.id.alertPositive)
    val negative = view.findViewById<TextView>(R.id.alertNegative)
    positive.text = positiveButtonText
    if (negativeButtonText == null) negative.visibility = View.GONE else negative.text = negativeButtonText
    val dialog = AlertDialog.Builder(context, R.style.disclosure_dialog).setView(view).create()
    return Pair(dialog, Pair(positive, negative))
}

/** Dismisses the dialog if it is showing; returns null for the caller's field. */
fun dismissDialog(dialog: AlertDialog?): AlertDialog? {
    if (dialog != null && dialog.isShowing) dialog.dismiss()
    return null
}

fun toast(context: Context, message: String, long: Boolean = true) {
    Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

fun snack(view: View, message: String, long: Boolean = true) {
    Snackbar.make(view, message, if (long) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT).show()
}

fun getHTML(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun hideKeyboard(activity: Activity?) {
    val window = activity?.window ?: return
    val view = activity.currentFocus ?: window.decorView
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

@Suppress("DEPRECATION")
fun setFullscreen(window: Window) {
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

/**
 * The feature screenshots carousel of a settings screen. The app ships no screenshots and none
 * can be fetched, so the carousel stays hidden.
 */
@Suppress("UNUSED_PARAMETER")
fun getCarouselImages(
    feature: String,
    viewPager: ViewPager,
    carouselContainer: LinearLayout,
    context: Context,
    indicatorsContainer: LinearLayout,
    languageCode: String
) {
    carouselContainer.visibility = View.GONE
}

/*
 * View helpers.
 */

fun show(view: View?) {
    view?.visibility = View.VISIBLE
}

fun hide(view: View?) {
    view?.visibility = View.GONE
}

fun gone(view: View?) {
    view?.visibility = View.GONE
}

/** Colours a Wi-Fi check row as passed: green icon tint or text. */
fun wifiSuccess(view: View, context: Context) = wifiResult(view, ContextCompat.getColor(context, R.color.accent_green))

/** Colours a Wi-Fi check row as failed: red icon tint or text. */
fun wifiFail(view: View, context: Context) = wifiResult(view, ContextCompat.getColor(context, R.color.red))

private fun wifiResult(view: View, color: Int) {
    when (view) {
        is ImageView -> view.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        is TextView -> view.setTextColor(color)
    }
}

/** Step of the onboarding analysis still to come: dimmed, its progress empty. */
internal fun stepPending(view: View) {
    view.alpha = 0.4f
    if (view is ProgressBar) view.progress = 0
}

/** Step done: full colour, its progress full. */
internal fun stepCompleted(view: View) {
    view.alpha = 1f
    if (view is ProgressBar) view.progress = view.max
}
