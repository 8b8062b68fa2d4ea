/*
 * Application class that sets up app-wide services at startup and tracks the current activity.
 * onCreate configures RevenueCat Purchases with the stored email, starts Koin with the database,
 * view-model and repository modules, and registers for process and activity lifecycle events. It
 * also starts Mobile Ads off the main thread and wraps the default crash handler. The lifecycle
 * callbacks keep currentActivity pointing at the last resumed activity and set the companion's
 * shared flags.
 */
package com.garnetia

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.cellrebel.sdk.CRMeasurementSDK
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.MobileAds
import com.garnetia.DI.modules.postDatabaseModule
import com.garnetia.DI.modules.repositoryModule
import com.garnetia.DI.modules.viewModelModule
import com.garnetia.GetStarted.GetStartedActivity
import com.garnetia.Main.Calculator
import com.garnetia.Main.IntroLogo
import com.garnetia.Main.LoginActivity
import com.garnetia.NudgeBilling.AfterIntroNudgeActivity
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.scheduleAlarm
import com.garnetia.activeprotection.ActivePermissionsActivity
import com.garnetia.db.DBUtil
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class HammerApp : Application(), LifecycleObserver, Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * This is set in the init block, so applicationContext() works only once the Application
         * object exists; any earlier call throws from the !! check.
         */
        private var instance: HammerApp? = null
        /**
         * These flags are static fields that last only for the life of the process and go back to
         * these defaults on restart.
         */
        var isInAppReviewDialogRequired: Boolean? = false
        var is30DayInviteApplicable: Boolean? = false
        var isShowNudgeForTrackMyPhone: Boolean?= false
        var isActivateFakeShutdown: Boolean? =true

        fun applicationContext(): HammerApp {
            return instance!!
        }

        // Function forms of the flags above, as their callers use them.
        fun set30DayInviteApplicable(value: Boolean) { is30DayInviteApplicable = value }
        /**
         * Comparing with == true turns a null flag into false.
         */
        fun isShowNudgeForTrackMyPhone(): Boolean = isShowNudgeForTrackMyPhone == true
        fun setShowNudgeForTrackMyPhone(value: Boolean) { isShowNudgeForTrackMyPhone = value }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs in attachBaseContext, before onCreate, so classes from secondary
        // dex files can be loaded by the time setup begins.
        MultiDex.install(this)
    }

    init {
        instance = this
    }

    var currentActivity: Activity? = null
    private val TAG = javaClass.simpleName

    override fun onCreate() {
        super.onCreate()
        Purchases.logLevel = LogLevel.DEBUG

        val builder = PurchasesConfiguration.Builder(this, "REVENUECAT_API_KEY")
        // An empty stored email gives a null app user ID, which leaves Purchases to assign its own
        // anonymous ID.
        val email = getEmail(this@HammerApp)
        Purchases.configure(
            builder.appUserID(if (email.isEmpty()) null else email).build()
        )

        startKoin {
            androidContext(this@HammerApp)
            modules(
                listOf(
                    postDatabaseModule,
                    viewModelModule,
                    repositoryModule
                )
            )
        }

        // Observing the process lifecycle makes onMoveToForeground run on ON_START, and the
        // activity callbacks supply the activity it inspects.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        registerActivityLifecycleCallbacks(this)


        /**
         * Initialize the Google Mobile Ads SDK on a background thread.
         */
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@HammerApp) {}
        }

        try {
            val oldHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
            if (oldHandler == null) return

            // The new handler schedules an "APP_CRASHED" alarm and then passes the crash on to the
            // previous handler, so that handler still runs.
            Thread.setDefaultUncaughtExceptionHandler{ thread, throwable ->
                scheduleAlarm(this@HammerApp, "APP_CRASHED")
                oldHandler.uncaughtException(thread, throwable)
            }

            FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
            AppEventsLogger.activateApp(this@HammerApp)
            FacebookSdk.setIsDebugEnabled(false)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.fullyInitialize()
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)

            CRMeasurementSDK.init(this, "CELLREBEL_CLIENT_KEY")
        } catch (e: Exception) {

        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only the creation of IntroLogo re-evaluates the nudge flag, and only while the details
        // have never been seen. The flag is true for a stored counter below 3: a counter of 2
        // gives true, and 3 gives false.
        if (activity is IntroLogo) {
            if (!DBUtil.getIsEverTrackMyPhoneDetailsseen()) {
                var isEverTrackMyPhoneDetailsseenCounter: Int =
                    DBUtil.getIsEverTrackMyPhoneDetailsseenCounter().toInt()
                // MainActivity shows the find-my-phone nudge while this is set and counts each showing.
                isShowNudgeForTrackMyPhone = isEverTrackMyPhoneDetailsseenCounter < 3
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {

    }

    /**
     * Each resume records the activity and sets isActivateFakeShutdown back to true.
     */
    override fun onActivityResumed(fCurrentActivity: Activity) {
        currentActivity = fCurrentActivity
        isActivateFakeShutdown =true
    }

    override fun onActivityDestroyed(activity: Activity) {
        // This drops the reference to a destroyed activity; the next resume sets it again.
        currentActivity = null
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // This acts only on the last resumed activity, and only when that activity is none of the
        // six listed types.
        currentActivity?.let { activity ->
            if (activity !is IntroLogo
                && activity !is Calculator
                && activity !is ActivePermissionsActivity
                && activity !is GetStartedActivity
                && activity !is LoginActivity
                && activity !is AfterIntroNudgeActivity
            ) {
                if (isPremium(this)) {
                } else if (isSubscribed(this)) {

                }
            }
        }
    }

}
