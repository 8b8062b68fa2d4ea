/*
 * Lets the user pick a daily reminder time on three vertical carousels (hours 1–12, minutes 00–59,
 * AM/PM) and a reminder style 1–3, then saves the choice through DBUtil. When the overlay
 * permission and, on Android 14 and later, the alarm permission are both granted, it also
 * schedules the reminder and the daily permission check; otherwise it saves the same values and
 * opens CustomReminderPermissionActivity. The lists hours, minutes and AMPMModel are indexed by
 * each carousel's selected position. isFrom decides whether the screen just closes or returns to
 * MainActivity. A small native ad is shown in ad_frame.
 */
package com.garnetia.reminder

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Utils.AdUnitProvider
import com.garnetia.Utils.Invisible
import com.garnetia.Utils.calculateTimeInMillis
import com.garnetia.Utils.cancelDailyFreeAdsViewReminder
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.isPremium
import com.garnetia.Utils.isScheduledAlarmPermissionGranted
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.populateSmallNativeAdView
import com.garnetia.Utils.setDailyCheckPermissionsReminder
import com.garnetia.Utils.setDailyFreeAdsViewReminder
import com.garnetia.Utils.timerSelected
import com.garnetia.Utils.timerUnSelected
import com.garnetia.db.DBUtil
import com.garnetia.models.TimeModel
import com.jackandphantom.carouselrecyclerview.CarouselRecyclerview

import java.util.Calendar

class SetReminderActivity : AppCompatActivity() {

    private var btnTryNow: Button? = null
    /**
     * Refreshed by checkPermissions on every onResume and again when the save button is tapped;
     * both must be true before alarms are scheduled.
     */
    var drawOverOtherAppsGranted = false
    var scheduledAlarmsGranted = false
    /**
     * Position n holds hour n+1, so position 0 is "1" and position 11 is "12"; saved carousel
     * positions index straight into this list.
     */
    val hours = mutableListOf<TimeModel>()
    /**
     * Position equals the minute value, so Calendar.MINUTE and the saved minute position can be
     * used as indexes as they are.
     */
    val minutes = mutableListOf<TimeModel>()
    /**
     * Position 0 is AM and 1 is PM; that position, not the text, is what calculateTimeInMillis
     * receives.
     */
    val AMPMModel = mutableListOf<TimeModel>()

    /**
     * Reminder style saved by DBUtil.setDailyReminderType; stays 2 unless one of the three style
     * rows is tapped.
     */
    var defaultType: Int = 2

    /**
     * "Settings" makes every exit plain finish(); any other value, including the empty default,
     * routes back to MainActivity.
     */
    private var isFrom: String = ""
    /**
     * Kept so the ad can be destroyed when a newer one replaces it or when the activity is
     * destroyed.
     */
    private var currentNativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_reminder)
        firebaseAnalytics("reminder_viewed")
        // Each fill method appends to its list, so running them a second time would duplicate
        // items (hours would hold 24 entries) and break the position-to-value mapping.
        setHours()
        setMinutes()
        setAMPM()
        setOnClickListeners()
        try {
            // When there are no extras, the !! throws and the catch leaves isFrom as "".
            isFrom = intent.extras?.getString("isFrom", "")!!
        } catch (ex: Exception) {

        }
        // An already saved reminder turns the screen into edit mode: save becomes "save changes"
        // and remind-later becomes cancel.
        if (DBUtil.getReminderAlarmFinallySet()) {
            findViewById<TextView>(R.id.txtSetRem)?.text = getString(R.string.editreminder)
            findViewById<TextView>(R.id.txtreminderscheduleat)?.text = getString(R.string.reminderscheduleat)
            findViewById<TextView>(R.id.txtSetReminderdetail)?.Invisible()
            findViewById<Button>(R.id.btnTakePermissions)?.text = getString(R.string.savechnages)
            findViewById<TextView>(R.id.txtRemindLater)?.text = getString(R.string.cancelNOW)
        }
        loadAd()
    }

    private fun loadAd() {
        // The ad is skipped only when isSubscribed() is false and isPremium() is true; every other
        // combination loads it.
        if (!isSubscribed() && isPremium()) return

        val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
        // The frame is shown before the request finishes and is hidden again in onAdFailedToLoad.
        adFrame.visibility = View.VISIBLE

        // With no configured unit, an empty id is passed to the loader.
        val adUnitId = AdUnitProvider.getAdUnit("native_reminder") ?: ""
        val adLoader = AdLoader.Builder(this, adUnitId)
            .forNativeAd { nativeAd: NativeAd ->
                if (isDestroyed || isFinishing || isChangingConfigurations) {
                    nativeAd.destroy()
                    return@forNativeAd
                }
                // Only one ad is held at a time, so the previous one is released before the
                // reference moves.
                currentNativeAd?.destroy()
                currentNativeAd = nativeAd
                // Inflated without a parent because it is added to adFrame by hand after
                // removeAllViews clears any earlier ad.
                val adView = layoutInflater.inflate(R.layout.native_small_ad_layout, null) as NativeAdView
                populateSmallNativeAdView(nativeAd, adView)
                adFrame.removeAllViews()
                adFrame.addView(adView)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adFrame.visibility = View.GONE
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    fun setHours() {
        for (i in 1..12) {
            hours.add(TimeModel(i.toString()))
        }
        // Hours and minutes wrap around endlessly, while AM/PM, with only two items, does not.
        findViewById<CarouselRecyclerview>(R.id.hoursCorousel).adapter = DataAdapter(hours)
        findViewById<CarouselRecyclerview>(R.id.hoursCorousel).apply {
            set3DItem(true)
            setFlat(true)
            setOrientation(RecyclerView.VERTICAL)
            setAlpha(true)
            setIntervalRatio(0.1f)
            setInfinite(true)
        }
        // A saved position is restored as is; otherwise the current hour is mapped to the list,
        // e.g. at 3 o'clock HOUR is 3, (3+11)%12 is 2, and position 2 holds "1"+2 = "3".
        if (DBUtil.getReminderAlarmFinallySet()) {
            findViewById<CarouselRecyclerview>(R.id.hoursCorousel)
                .scrollToPosition((DBUtil.getReminderHourPosition()).toInt())
        } else {
            // Calendar.HOUR is 0 at twelve o'clock, which is the last item of the list
            findViewById<CarouselRecyclerview>(R.id.hoursCorousel)
                .scrollToPosition((Calendar.getInstance().get(Calendar.HOUR) + 11) % 12)
        }

    }

    fun setMinutes() {
        // Zero-padded so the saved text reads "7:05 PM" rather than "7:5 PM"; parseInt still turns
        // "05" into 5.
        minutes.add(TimeModel("00"))
        minutes.add(TimeModel("01"))
        minutes.add(TimeModel("02"))
        minutes.add(TimeModel("03"))
        minutes.add(TimeModel("04"))
        minutes.add(TimeModel("05"))
        minutes.add(TimeModel("06"))
        minutes.add(TimeModel("07"))
        minutes.add(TimeModel("08"))
        minutes.add(TimeModel("09"))
        for (i in 10..59) {
            minutes.add(TimeModel(i.toString()))
        }
        findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).adapter = DataAdapter(minutes)
        findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).apply {
            set3DItem(true)
            setFlat(true)
            setOrientation(RecyclerView.VERTICAL)
            setAlpha(true)
            setInfinite(true)
        }
        if (DBUtil.getReminderAlarmFinallySet()) {
            findViewById<CarouselRecyclerview>(R.id.MinutesCorousel)
                .scrollToPosition((DBUtil.getminutePosition()).toInt())
        } else {
            findViewById<CarouselRecyclerview>(R.id.MinutesCorousel)
                .scrollToPosition(Calendar.getInstance().get(Calendar.MINUTE))
        }

    }

    fun setAMPM() {
        AMPMModel.add(TimeModel("AM"))
        AMPMModel.add(TimeModel("PM"))
        findViewById<CarouselRecyclerview>(R.id.ampmCorousel).adapter = DataAdapter(AMPMModel)
        findViewById<CarouselRecyclerview>(R.id.ampmCorousel).apply {
            set3DItem(true)
            setFlat(true)
            setOrientation(RecyclerView.VERTICAL)
            setAlpha(true)
            setInfinite(false)
        }
        if (DBUtil.getReminderAlarmFinallySet()) {
            findViewById<CarouselRecyclerview>(R.id.ampmCorousel)
                .scrollToPosition((DBUtil.getAMPMPosition()).toInt())
        } else {
            // Calendar.AM_PM is 0 before noon, which matches the AM position.
            findViewById<CarouselRecyclerview>(R.id.ampmCorousel).scrollToPosition(
                if (Calendar.getInstance()
                        .get(Calendar.AM_PM) == 0
                ) 0 else 1
            )
        }

    }

    fun setOnClickListeners() {
        // The three style rows work the same way: each sets defaultType and highlights its own
        // text and icon while un-highlighting the other two rows.
        findViewById<LinearLayout>(R.id.llOne).setOnClickListener {
            defaultType = 1
            findViewById<TextView>(R.id.txtOne).timerSelected()
            findViewById<TextView>(R.id.txtTwo).timerUnSelected()
            findViewById<TextView>(R.id.txtThree).timerUnSelected()
            findViewById<ImageView>(R.id.imgOne).timerSelected()
            findViewById<ImageView>(R.id.imgTwo).timerUnSelected()
            findViewById<ImageView>(R.id.imgThree).timerUnSelected()
        }

        findViewById<LinearLayout>(R.id.llTwo).setOnClickListener {
            defaultType = 2
            findViewById<TextView>(R.id.txtTwo).timerSelected()
            findViewById<TextView>(R.id.txtOne).timerUnSelected()
            findViewById<TextView>(R.id.txtThree).timerUnSelected()
            findViewById<ImageView>(R.id.imgTwo).timerSelected()
            findViewById<ImageView>(R.id.imgOne).timerUnSelected()
            findViewById<ImageView>(R.id.imgThree).timerUnSelected()
        }

        findViewById<LinearLayout>(R.id.llThree).setOnClickListener {
            defaultType = 3
            findViewById<TextView>(R.id.txtThree).timerSelected()
            findViewById<TextView>(R.id.txtTwo).timerUnSelected()
            findViewById<TextView>(R.id.txtOne).timerUnSelected()
            findViewById<ImageView>(R.id.imgThree).timerSelected()
            findViewById<ImageView>(R.id.imgTwo).timerUnSelected()
            findViewById<ImageView>(R.id.imgOne).timerUnSelected()
        }

        findViewById<Button>(R.id.btnTakePermissions).setOnClickListener {
            firebaseAnalytics("reminder_set_reminder_clicked")
            drawOverOtherAppsGranted = Settings.canDrawOverlays(this)
            // Below API 34 (UPSIDE_DOWN_CAKE) no alarm check is made and the permission counts as
            // granted.
            scheduledAlarmsGranted =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) isScheduledAlarmPermissionGranted(this) else true
            if (drawOverOtherAppsGranted && scheduledAlarmsGranted) {
                findViewById<NestedScrollView>(R.id.nestedView).hide()
                // Positions are stored so the next visit restores the carousels in the
                // saved-reminder branch of the fill methods.
                DBUtil.setReminderHourPosition(
                    findViewById<CarouselRecyclerview>(R.id.hoursCorousel).getSelectedPosition())
                DBUtil.setminutePosition(
                    findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).getSelectedPosition())
                DBUtil.setAMPMPosition(
                    findViewById<CarouselRecyclerview>(R.id.ampmCorousel).getSelectedPosition())
                // Built from the selected items, e.g. positions 6, 5 and 1 give "7" + ":" + "05" +
                // " " + "PM" = "7:05 PM".
                DBUtil.setDailyReminderTime(
                    hours[findViewById<CarouselRecyclerview>(R.id.hoursCorousel).getSelectedPosition()].text
                            + ":" +
                            minutes[findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).getSelectedPosition()].text
                            + " " +
                            AMPMModel[findViewById<CarouselRecyclerview>(R.id.ampmCorousel).getSelectedPosition()].text

                )

                DBUtil.setDailyReminderType(defaultType)

                // Receives the 12-hour value, the minute and the AM/PM position; for 7:05 PM that
                // is 7, 5 and 1.
                val time = calculateTimeInMillis(
                    Integer.parseInt(hours[findViewById<CarouselRecyclerview>(R.id.hoursCorousel).getSelectedPosition()].text),
                    Integer.parseInt(minutes[findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).getSelectedPosition()].text),
                    findViewById<CarouselRecyclerview>(R.id.ampmCorousel).getSelectedPosition()
                )

                DBUtil.settimeToAlarm(time)

                // The computed time is both stored and used to schedule the daily reminder; the
                // permission-check reminder is set separately just after.
                setDailyFreeAdsViewReminder(this, time)

                setDailyCheckPermissionsReminder(this)
                if (isFrom == "Settings") {
                    // The toast reads back the time string that was stored a few lines above.
                    Toast.makeText(applicationContext,
                        getString(R.string.remindertime, DBUtil.getDailyReminderTime()),
                        Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task back
                    // to the front and drops the activities above it, instead of stacking a new
                    // copy.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }
            } else {
                showPermissionScreen()
            }
        }

        findViewById<TextView>(R.id.txtRemindLater).setOnClickListener {
            firebaseAnalytics("reminder_remind_me_later_clicked")
            // With a reminder set, this is the cancel label: the reminder is cancelled.
            if (DBUtil.getReminderAlarmFinallySet()) cancelDailyFreeAdsViewReminder(this)
            if (isFrom == "Settings") {
                finish()
            } else {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            }
        }

    }

    /**
     * Saves the same time text, style, positions and alarm time as the granted path but schedules
     * nothing, then forwards isFrom only when it is "Settings".
     */
    fun showPermissionScreen() {

        DBUtil.setDailyReminderTime(
            hours[findViewById<CarouselRecyclerview>(R.id.hoursCorousel).getSelectedPosition()].text
                    + ":" +
                    minutes[findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).getSelectedPosition()].text
                    + " " +
                    AMPMModel[findViewById<CarouselRecyclerview>(R.id.ampmCorousel).getSelectedPosition()].text

        )
        DBUtil.setDailyReminderType(defaultType)
        DBUtil.setReminderHourPosition(findViewById<CarouselRecyclerview>(R.id.hoursCorousel).getSelectedPosition())
        DBUtil.setminutePosition(findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).getSelectedPosition())
        DBUtil.setAMPMPosition(findViewById<CarouselRecyclerview>(R.id.ampmCorousel).getSelectedPosition())

        val time = calculateTimeInMillis(
            Integer.parseInt(hours[findViewById<CarouselRecyclerview>(R.id.hoursCorousel).getSelectedPosition()].text),
            Integer.parseInt(minutes[findViewById<CarouselRecyclerview>(R.id.MinutesCorousel).getSelectedPosition()].text),
            findViewById<CarouselRecyclerview>(R.id.ampmCorousel).getSelectedPosition()
        )
        DBUtil.settimeToAlarm(time)
        findViewById<NestedScrollView>(R.id.nestedView).hide()
        val i = Intent(this, CustomReminderPermissionActivity::class.java)
        if (isFrom == "Settings") {
            i.putExtra("isFrom", "Settings")
        }
        startActivity(i)
        finish()
        // Runs after finish() has only been requested, so the activity is still alive at this
        // point.
        areAllPermissionsGranted()
    }

    /**
     * Enables btnTryNow only when both permission flags are true; any exception from the non-null
     * assertion is swallowed.
     */
    private fun areAllPermissionsGranted() {
        if (scheduledAlarmsGranted && drawOverOtherAppsGranted) {
            try {
                btnTryNow!!.isEnabled = true
            } catch (ignored: java.lang.Exception) {
            }
        }
    }

    private fun checkPermissions() {
        drawOverOtherAppsGranted = Settings.canDrawOverlays(this)
        scheduledAlarmsGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) isScheduledAlarmPermissionGranted(this) else true

        areAllPermissionsGranted()
    }

    /**
     * Reading permissions here picks up changes made in system settings while the screen was in
     * the background.
     */
    override fun onResume() {
        super.onResume()
        checkPermissions()
    }

    override fun onDestroy() {
        // Released before super.onDestroy so the held ad does not outlive the activity.
        currentNativeAd?.destroy()
        super.onDestroy()
    }
}
