package com.garnetia.start

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garnetia.BroadcastReceivers.ActivityRecognitionReceiver
import com.garnetia.Notifications.MyFirebaseMessagingService
import com.garnetia.Services.OtpNotificationListener
import com.garnetia.Services.ProtectionAccessibilityService
import com.garnetia.Utils.isAccessibilityEnabled
import com.garnetia.emergency.RecordingSmsManager
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (README): boots the app from its manifest under Robolectric, launches the enabled
 * launcher alias, lets the main looper run through the screens' own delays, follows the app's own
 * navigation and prints each screen that opens. Steps from the command line act on the screen on top:
 * click:<view id name> (or <text>: a row on screen, else a notification's action), type:<view id name>=<text>, back, wait:<seconds>, launch (start it again from its icon),
 * allow (grant what the app asked for), open:<package> (another app comes to the front), push:<deep link>,
 * drive:enter|exit (activity recognition), gps:<lat>,<lon> (a GPS fix), shake:<x>,<y>,<z> and skip:<minutes>.
 * Not a test: run it with `mvn -q test-compile exec:exec@start -Dsteps="click:a;type:b=text;back;wait:5"`.
 */
fun main(args: Array<String>) {
    // steps are separated by ';' (or given as separate arguments)
    System.setProperty("start.steps", args.flatMap { it.split(';') }.joinToString("\n"))
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The host shows the app in the foreground while a user has it open. */
fun hostShowsAppInForeground(app: Application) {
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }))
}

/** The phone has this app, with a launcher icon. */
fun hostHasApp(app: Application, name: String, label: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name; this.name = label; nonLocalizedLabel = label }
    })
    val main = ComponentName(name, "$name.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/**
 * The app's process starts as on a phone: it has its package's name (the manifest names no other process),
 * and the host creates the manifest's content providers (androidx startup's among them).
 */
fun hostStartsAppProcess(app: Application) {
    app.applicationInfo.processName = app.packageName
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** The phone has an accelerometer. */
fun hostHasAccelerometer(app: Application): Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also {
    shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it)
}

/** Activity recognition's report that the phone entered or left a vehicle ([type]), as it hands it to the app. */
fun vehicleTransition(type: Int): Intent = Intent().also {
    SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(
        ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, type, SystemClock.elapsedRealtimeNanos()))),
        it, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
}

/** The phone is online. */
fun hostIsOnline(app: Application) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [RecordingSmsManager::class]) // a phone's screen: bottom sheets open whole
class StartRun {
    @Test
    fun start() = Starter(System.getProperty("start.steps", "").lines().filter { it.isNotBlank() }).run()
}

class Starter(private val steps: List<String>) {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<Activity>()
    private val controllers = HashMap<Activity, ActivityController<out Activity>>()
    private var systemScreen: Intent? = null
    private val answered = HashMap<Activity, Any>()
    private val accessibility by lazy { Robolectric.buildService(ProtectionAccessibilityService::class.java).create().get() }
    private var lastToast: String? = null
    private var shown: Activity? = null
    private var printed = 0
    private val services = HashMap<String, ServiceController<out Service>>()
    private val notifications = HashMap<Int, String>()
    private var texts = 0
    private lateinit var accelerometer: Sensor

    /** The screen on top. */
    fun top(): Activity? = activities.lastOrNull()

    fun run() {
        hostStartsAppProcess(app)
        hostShowsAppInForeground(app)
        hostIsOnline(app)
        // two apps the user has on the phone besides this one
        hostHasApp(app, "com.example.bank", "Bank")
        hostHasApp(app, "com.example.chat", "Chat")
        accelerometer = hostHasAccelerometer(app)
        // a phone that sends text messages (the runner prints each one)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no enabled launcher activity")
        println("launch: ${launch.component?.className}")
        open(launch)
        settle(10)
        for (step in steps) {
            println("\n> $step")
            val screens = printed
            act(step)
            settle(if (step.startsWith("wait:")) step.substringAfter(':').toLong() else 2)
            // the same screen, changed by the step
            if (printed == screens && dialog() == null) activities.lastOrNull()?.let { print(it) }
        }
    }

    private fun open(intent: Intent) {
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        // the screen below goes to the background
        activities.lastOrNull()?.takeIf { !it.isFinishing }?.let { controllers[it]?.pause() }
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        activities += activity
        controllers[activity] = controller
        print(activity)
    }

    /** A service that runs gets the new start; one that isn't running is created first. */
    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        services[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }?.let { it.withIntent(intent).startCommand(0, 1); return }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Service>
        println("service: $name")
        services[name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    /** What the phone shows: notifications as they are posted or change, and the text messages it sends. */
    private fun printPhone() {
        for (posted in app.getSystemService(NotificationManager::class.java).activeNotifications) {
            val n = posted.notification
            val shown = "${n.extras.getCharSequence(Notification.EXTRA_TITLE) ?: ""}" +
                (n.actions ?: emptyArray()).joinToString("") { " [${it.title}]" }
            if (notifications.put(posted.id, shown) != shown) println("notification: $shown")
        }
        RecordingSmsManager.sent.drop(texts).forEach { println("sms to ${it.to}: ${it.text}") }
        texts = RecordingSmsManager.sent.size
    }

    /** The user taps the action with this title on a posted notification. */
    private fun tapNotificationAction(title: String) {
        val action = app.getSystemService(NotificationManager::class.java).activeNotifications
            .flatMap { (it.notification.actions ?: emptyArray()).toList() }.firstOrNull { it.title.toString() == title }
        action?.actionIntent?.send() ?: println("no '$title' on screen or in a notification")
    }

    /** Runs the main looper for the given seconds, following every screen and service the app starts. */
    private fun settle(seconds: Long) {
        val shadowApp = shadowOf(app)
        repeat((seconds * 4).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(150) // real time for the libraries' own background threads
            while (true) {
                // the host hands out the newest first; they open in the order the app started them
                val starts = generateSequence { shadowApp.nextStartedService }.toList().asReversed()
                val started = generateSequence { shadowApp.nextStartedActivity }.toList().asReversed()
                val stops = generateSequence { shadowApp.nextStoppedService }.toList()
                if (starts.isEmpty() && started.isEmpty() && stops.isEmpty()) break
                stops.forEach { services.remove(it.component?.className)?.destroy() }
                starts.forEach { startService(it) }
                for (next in started) {
                    if (next.component == null) { println("intent: ${next.action} ${next.data ?: ""}"); systemScreen = next }
                    else open(next)
                }
            }
            printPhone()
            ShadowToast.getTextOfLatestToast()?.let { if (it != lastToast) { lastToast = it; println("toast: $it") } }
            val finished = activities.filter { it.isFinishing || it.isDestroyed }
            if (finished.isNotEmpty()) {
                activities.removeAll(finished)
                finished.forEach { controllers.remove(it) }
                activities.lastOrNull()?.takeIf { it != shown }?.let { controllers[it]?.resume(); print(it) }
            }
        }
        dialog()?.let { println("dialog: ${it.javaClass.name}"); print(it.window!!.decorView, "  ") }
    }

    /** The dialog showing over the screen on top. */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === top() }
    }

    private fun act(step: String) {
        val top = activities.lastOrNull() ?: return println("no screen open")
        val root = dialog()?.window?.decorView ?: top.window.decorView
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        fun view(name: String): View? {
            val id = app.resources.getIdentifier(name, "id", app.packageName)
            return (if (id == 0) null else find(root, id) ?: find(top.window.decorView, id))
                .also { if (it == null) println("no view '$name' on ${top.javaClass.simpleName}") }
        }
        when (verb) {
            // by id, or the clickable row that shows this text
            "click" -> if (app.resources.getIdentifier(arg, "id", app.packageName) != 0) view(arg)?.performClick()
                else withText(root, arg)?.performClick() ?: tapNotificationAction(arg)
            "type" -> (view(arg.substringBefore('=')) as? EditText)?.setText(arg.substringAfter('='))
            "back" -> dialog()?.onBackPressed() ?: top.onBackPressed()
            "wait" -> Unit
            "launch" -> { // the user closes the app and starts it again from its launcher icon
                activities.forEach { it.finish() }
                settle(1)
                activities.clear()
                controllers.clear()
                open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            }
            "allow" -> allow(top)
            "open" -> if (isAccessibilityEnabled(app)) {
                accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                    packageName = arg
                    className = "$arg.Main"
                })
            }
            "push" -> Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage(Bundle().apply { putString("deeplink", arg) }))
            // activity recognition reports entering (or leaving) a vehicle to the app's receiver
            "drive" -> app.sendBroadcast(vehicleTransition(if (arg == "exit") ActivityTransition.ACTIVITY_TRANSITION_EXIT
                else ActivityTransition.ACTIVITY_TRANSITION_ENTER).setClass(app, ActivityRecognitionReceiver::class.java))
            // the GPS provider is on (network location stays as it is) and reports a fix at <lat>,<lon>
            "gps" -> app.getSystemService(LocationManager::class.java).let { lm ->
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = arg.substringBefore(',').toDouble()
                    longitude = arg.substringAfter(',').toDouble()
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            // the accelerometer reads <x>,<y>,<z> (m/s²)
            "shake" -> shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, arg.split(',').map { it.toFloat() }.toFloatArray()).build())
            // the clock moves on by <minutes>
            "skip" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(arg.toLong()))
            else -> println("unknown step '$step'")
        }
    }

    /** The user grants what the app asked for (its permission dialog, or the system screen it opened) and comes back. */
    private fun allow(top: Activity) {
        for (activity in activities) {
            val request = shadowOf(activity).lastRequestedPermission ?: continue
            if (answered[activity] === request) continue
            answered[activity] = request
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        val own = { type: Class<*> -> ComponentName(app, type).flattenToString() }
        when (systemScreen?.action) {
            Settings.ACTION_ACCESSIBILITY_SETTINGS -> Settings.Secure.putString(app.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, own(ProtectionAccessibilityService::class.java))
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS -> Settings.Secure.putString(app.contentResolver,
                "enabled_notification_listeners", own(OtpNotificationListener::class.java))
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> ShadowSettings.setCanDrawOverlays(true)
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM -> ShadowAlarmManager.setCanScheduleExactAlarms(true)
            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS ->
                shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN -> shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setActiveAdmin(systemScreen!!.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)!!)
        }
        systemScreen = null
        controllers[top]?.pause()?.resume()
    }

    /** The view with this id that the user sees (pagers hold several pages with the same ids). */
    private fun find(view: View, id: Int, scrolled: Boolean = false): View? {
        if (!seen(view, scrolled)) return null
        if (view.id == id) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), id, scrolled || scrolls(view))?.let { return it }
        return null
    }

    private fun withText(view: View, text: String): View? {
        if (!seen(view, false)) return null
        if (view is TextView && view.text.toString() == text) {
            return generateSequence(view as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) withText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Shown, and on the screen or in a scrolling view the user can scroll to (not on another pager page). */
    private fun seen(view: View, scrolled: Boolean) = view.isShown && (scrolled || view.getGlobalVisibleRect(Rect()))

    private fun scrolls(view: View) = view is ScrollView || view is NestedScrollView

    private fun print(activity: Activity) {
        shown = activity
        printed++
        println("\nscreen: ${activity.javaClass.name}")
        print(activity.window.decorView, "  ")
    }

    private fun print(view: View, indent: String, scrolled: Boolean = false) {
        if (!seen(view, scrolled)) return
        val id = if (view.id ushr 24 == 0x7f || view.id ushr 24 == 0x01) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.let {
            if (it is EditText && it.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0) "•".repeat(it.length())
            else if (it is EditText) it.text?.toString() ?: it.hint else it.text
        }?.toString()
        val on = if ((view as? CompoundButton)?.isChecked == true) " (on)" else ""
        if (id != null || !text.isNullOrBlank()) println("$indent${id?.let { "[$it] " } ?: ""}${text ?: ""}$on")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent, scrolled || scrolls(view))
    }
}
