package com.garnetia.ChildInEmergency

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.garnetia.ProtectedContactsList.RecyclerAdapter
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.deviceAdminComponent
import com.garnetia.Utils.emergencyOn
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.isDeviceAdminGranted
import com.garnetia.Utils.setFullscreen
import com.garnetia.Utils.show

/**
 * The fake power-off: "shutting down", then a black screen, as if the phone were off. A tap on the
 * black screen brings up the hidden pin pad (ProtectedContactsList.RecyclerAdapter). The normal PIN
 * leaves the fake shutdown; the emergency PIN leaves it too and raises emergency mode (trigger "5").
 * Started with START_FAKE_SHUTDOWN by the accessibility service (power menu) and by LockScreen
 * (fake crash after the emergency PIN).
 */
class FakeShutdown : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    private var pin = ""
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = SharedPrefUtils(this)
        setContentView(R.layout.fake_shutdown)
        setFullscreen(window)

        val pinPad = findViewById<RecyclerView>(R.id.recyclerView)
        pinPad.layoutManager = GridLayoutManager(this, 3)
        pinPad.adapter = RecyclerAdapter()

        findViewById<View>(R.id.fakeShutdownRoot).setOnClickListener {
            show(findViewById<LinearLayout>(R.id.pinLayout))
        }

        if (intent.getBooleanExtra(START_FAKE_SHUTDOWN, false)) {
            firebaseAnalytics(this, "fake_shutdown_triggered")
            sharedPref.fakeShutdownState = true
            sharedPref.fakeShutdownWorked = true
            sharedPref.isFakeShutdownUnlocked = false
            show(findViewById<TextView>(R.id.shuttingDown))
            handler.postDelayed({
                hide(findViewById<TextView>(R.id.shuttingDown))
                lockPhone()
            }, SHUTTING_DOWN_MS)
        }
    }

    /** With "lock the phone" on and the device admin granted, the screen goes off like a real shutdown. */
    private fun lockPhone() {
        if (sharedPref.getFakeShutdownLock() && isDeviceAdminGranted(this)) {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (dpm.isAdminActive(deviceAdminComponent(this))) dpm.lockNow()
        }
    }

    fun pinpadClicked(digit: String) {
        if (pin.length >= PIN_LENGTH) return
        pin += digit
        findViewById<PinEntryEditText>(R.id.txt_pin_entry).setText(pin)
        if (pin.length == PIN_LENGTH) checkPin()
    }

    fun deletePin() {
        if (pin.isNotEmpty()) {
            pin = pin.substring(0, pin.length - 1)
            findViewById<PinEntryEditText>(R.id.txt_pin_entry).setText(pin)
        }
    }

    private fun checkPin() {
        when (pin) {
            sharedPref.pin -> leave()
            sharedPref.emergencyPin -> {
                emergencyOn(this, "5")
                leave()
            }
            else -> {
                pin = ""
                findViewById<PinEntryEditText>(R.id.txt_pin_entry).setText("")
            }
        }
    }

    private fun leave() {
        sharedPref.fakeShutdownState = false
        sharedPref.isFakeShutdownUnlocked = true
        finish()
    }

    @Deprecated("Back must not leave the fake shutdown; only the PIN does.")
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        const val START_FAKE_SHUTDOWN = "START_FAKE_SHUTDOWN"
        private const val PIN_LENGTH = 4
        private const val SHUTTING_DOWN_MS = 3000L
    }
}
