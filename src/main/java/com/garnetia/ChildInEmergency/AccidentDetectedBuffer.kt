/*
 * Runs a 30-second CountDownTimer held in one field, and each tick writes the remaining whole
 * seconds to the screen. Both the timer's finish and the send-help button reach raiseEmergency,
 * which turns emergency mode on only if it is not already on and then closes the screen. Cancel
 * and onDestroy stop the timer so it cannot fire after the screen is gone.
 */
package com.garnetia.ChildInEmergency

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.emergencyOn

/**
 * Opened by AccelerometerService after a crash-like jolt: counts down over the lock screen and
 * raises emergency mode (trigger "3") when the count ends, unless the user cancels first.
 * "Send help now" raises it at once.
 */
class AccidentDetectedBuffer : AppCompatActivity() {

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accident_detected_buffer)
        // API 27 and later use the activity methods. Older versions need the deprecated window
        // flags to appear over the lock screen and wake the display.
        if (checkVersion(Build.VERSION_CODES.O_MR1)) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val countdown = findViewById<TextView>(R.id.accidentCountdown)
        timer = object : CountDownTimer(COUNTDOWN_MS, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so the display reads 30 at the start and 1 during the last second
                // rather than 0. For example, 29,400 ms left gives (29,400 + 999) / 1000 = 30.
                countdown.text = ((millisUntilFinished + 999) / 1000).toString()
            }

            override fun onFinish() {
                raiseEmergency()
            }
        }.start()

        findViewById<TextView>(R.id.accidentCancel).setOnClickListener {
            timer?.cancel()
            finish()
        }
        findViewById<TextView>(R.id.accidentSendHelp).setOnClickListener {
            timer?.cancel()
            raiseEmergency()
        }
    }

    private fun raiseEmergency() {
        // The check comes first so that a second trigger does not raise emergency mode again.
        if (!SharedPrefUtils(this).isEmergencyModeOn()) emergencyOn(this, "3")
        finish()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    companion object {
        const val COUNTDOWN_MS = 30 * 1000L
    }
}
