/*
 * Shows an alarm reminder as a window drawn over other apps and plays an alarm sound each time the
 * service is started. The stored reminder type picks one of three layouts. The close and later
 * buttons stop the service, and the extend button first opens IntroLogo in a new task. onDestroy
 * releases the player and removes the overlay view, so stopSelf is how each button and the
 * 20-minute timeout end the reminder.
 */
package com.garnetia.reminder

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.db.DBUtil

class FullScreenReminderService : Service() {
    private var windowManager: WindowManager? = null

    private var ImgClose: ImageView? = null
    private var btnLater: TextView? = null
    private var btnExtend: TextView? = null
    private var floatingView: View? = null
    private var mediaPlayer: MediaPlayer? = null
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        firebaseAnalytics(this, "reminder_triggered")
        // Types 1, 2 and 3 select the full, half or small layout. Any other value (0 when nothing
        // was stored) takes SetReminderActivity's default, 2.
        val reminderType = DBUtil.getDailyReminderType().takeIf { it in 1..3 } ?: 2
        if (reminderType != null && reminderType == 1) { //Full Screen Reminder
            floatingView = LayoutInflater.from(this).inflate(R.layout.fullscreenreminderservice_layout, null)
        } else if (reminderType != null && reminderType == 2) { //Half Screen Reminder
            floatingView = LayoutInflater.from(this).inflate(R.layout.halfscreenreminderlayout, null)
        } else if (reminderType != null && reminderType == 3) { //Small Dialog Reminder
            floatingView = LayoutInflater.from(this).inflate(R.layout.dialogscreenreminderlayout, null)
        }
        // If a layout lacks one of these ids, the lookup yields null and the matching listener
        // below is never set.
        ImgClose = floatingView?.findViewById(R.id.imageView16)
        btnLater = floatingView?.findViewById(R.id.btnLater)
        // MediaPlayer.create returns null on failure, and the null-safe calls below then skip
        // audio. It returns a player already prepared, so it is started directly.
        mediaPlayer = MediaPlayer.create(this, R.raw.alarmaudio)
        mediaPlayer?.run {
            setVolume(1f, 1f)
        }
        mediaPlayer?.start()
        mediaPlayer?.setOnErrorListener { mp, what, extra ->
            mp.release()
            false
        }
        btnExtend = floatingView?.findViewById(R.id.btnExtend)
        ImgClose?.setOnClickListener {
            firebaseAnalytics(this, "reminder_ring_not_now_clicked")
            stopSelf()
        }
        btnLater?.setOnClickListener {
            firebaseAnalytics(this, "reminder_ring_not_now_clicked")
            stopSelf()

        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than from an activity.
        btnExtend?.setOnClickListener {
            firebaseAnalytics(this, "reminder_ring_extend_trial_clicked")
            val startIntent =
                Intent(this, IntroLogo::class.java)
            startIntent.putExtra("IS_FROM_NOTIFICATION", true)
            startIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            startActivity(startIntent)
            stopSelf()
        }
        val LAYOUT_FLAG: Int
        // From API 26, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY, and older
        // versions use TYPE_PHONE. Both require the draw-over-other-apps permission.
        LAYOUT_FLAG = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // MATCH_PARENT in both directions makes the window cover the screen. FLAG_NOT_FOCUSABLE
        // keeps key focus away from it, while taps on the overlay still reach its buttons.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            LAYOUT_FLAG,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager?.addView(floatingView, params)
        // Dismiss the reminder automatically after 20 minutes
        Handler(Looper.getMainLooper()).postDelayed({
            btnLater?.performClick()
        }, 1200000)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        // A view added through WindowManager stays on screen after the service stops unless it is
        // removed here.
        floatingView?.let { windowManager?.removeView(it) }
        super.onDestroy()
    }
}
