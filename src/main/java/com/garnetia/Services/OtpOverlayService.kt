package com.garnetia.Services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics

/**
 * Shows a floating card with an OTP and its source title over other apps. It goes away on close,
 * copy, tap, or after five seconds.
 */
class OtpOverlayService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var overlayView: View
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Initialize window manager
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A card still showing from an earlier start gives way to this one, with its receiver and timer.
        if (::overlayView.isInitialized && overlayView.windowToken != null) {
            windowManager.removeView(overlayView)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
            handler.removeCallbacksAndMessages(null)
        }


        // Inflate the layout
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // No parent is passed because the window manager becomes the root, so the window is sized
        // by the params built below.
        overlayView = inflater.inflate(R.layout.overlay_otp_view, null)

        // Close button functionality

        overlayView.findViewById<ImageView>(R.id.close_button).setOnClickListener {
            // The window manager holds the view, not the service, so it must be removed here.
            // Stopping the service alone would leave it on screen.
            this.windowManager.removeView(overlayView)
            // Unregister the BroadcastReceiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
            // Stop the service
            stopSelf()
        }

        // Copy button functionality
        overlayView.findViewById<Button>(R.id.btnCopyOtpBtn).setOnClickListener {
            applicationContext.firebaseAnalytics("OTP_copied")
            val otpText = overlayView.findViewById<TextView>(R.id.tvOtp).text
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("OTP", otpText)
            )
            // Close the overlay view
            windowManager.removeView(overlayView)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
            stopSelf()
        }


        // Bring the app to the foreground when the overlay view is clicked
        overlayView.setOnClickListener {
            windowManager.removeView(overlayView)
            val launchIntent = packageManager.getLaunchIntentForPackage("com.garnetia")?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(launchIntent)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
            stopSelf()
        }


        // Place the overlay view at the top center of the screen
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL // Centered at the top
            // Pixels down from the top edge, since gravity is TOP.
            y = 100 // Offset from the top of the screen
        }

        // Adding a window of these types needs permission to draw over other apps, and this call
        // throws without it.
        windowManager.addView(overlayView, params)

        // Register the BroadcastReceiver for OTP and title updates
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, IntentFilter("UPDATE_OTP"))

        // Set a timer to dismiss the overlay after 5 seconds
        handler.postDelayed({
            // windowToken is null once a click handler has already removed the view, and removing
            // it a second time would throw.
            if (::overlayView.isInitialized && overlayView.windowToken != null) {
                windowManager.removeView(overlayView)
                // Unregister the BroadcastReceiver
                LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
                // Stop the service
                stopSelf()
            }
        }, 5000)

        // Get the OTP and title from the Intent
        val otpCode = intent?.getStringExtra("otp")
        val serviceName = intent?.getStringExtra("title")
        // Both extras are required. With either missing, the card keeps whatever text the layout
        // defines.
        if (otpCode != null && serviceName != null) {
            updateOtp(otpCode, serviceName)
        }

        return START_NOT_STICKY // Don't restart if killed by system
    }

    // BroadcastReceiver to receive OTP updates
    private val otpReceiver = object : BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so views can be updated here
        // directly.
        override fun onReceive(context: Context?, intent: Intent?) {
            val otpCode = intent?.getStringExtra("otp")
            val serviceName = intent?.getStringExtra("title")
            if (otpCode != null && serviceName != null) {
                updateOtp(otpCode, serviceName)
            }
        }
    }

    // Function to update the OTP and title
    fun updateOtp(otp: String, title: String) {
        // overlayView is lateinit, so calling this before onStartCommand has inflated it throws.
        val otpTextView = overlayView.findViewById<TextView>(R.id.tvOtp)
        otpTextView.text = otp

        val otpServiceName = overlayView.findViewById<TextView>(R.id.tvOtpTitle)
        otpServiceName.text = title


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
