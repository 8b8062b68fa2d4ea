/*
 * Confirmation screen shown after an ad reward. It records today's ad-seen date and adapts its
 * text to the `isFrom` extra. For other callers it offers a premium link that opens the billing
 * screen for a result. Every exit goes through `btnTryNow`: the close icon clicks it, and a
 * `RESULT_OK` from billing clicks it too. It then routes to reminder setup or `MainActivity` and
 * finishes.
 */
package com.garnetia.Main

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.garnetia.NudgeBilling.RevenueCatBillingActivity
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getHTML
import com.garnetia.Utils.hide
import com.garnetia.Utils.setTodayAdseenDate
import com.garnetia.Utils.show
import com.garnetia.db.DBUtil
import com.garnetia.reminder.SetReminderActivity

class RewardActivity : AppCompatActivity() {

    /**
     * Stays "" when the extra is missing. The surrounding try also absorbs a null extras bundle.
     */
    private var isFrom: String = ""
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the activity result API requires.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result ->
        if (result.resultCode == RESULT_OK) {
            val btnTryNow = findViewById<Button>(R.id.btnTryNow)
            btnTryNow?.performClick()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward)
        setTodayAdseenDate()
        try {
            isFrom = intent.extras!!.getString("isFrom", "")
        } catch (e: Exception) {

        }

        val btnTryNow = findViewById<AppCompatButton>(R.id.btnTryNow)
        val header = findViewById<ImageView>(R.id.imgClose)
        val textFreeAccessGranted = findViewById<TextView>(R.id.textFreeAccessGraanted)

        // Only this caller hides the premium link and gets the device-tracking description.
        if (isFrom == "HowFreeTrialWorksActivity") {
            findViewById<TextView>(R.id.txtGoPremium)?.hide()
            findViewById<TextView>(R.id.txtDetail)?.text =
                getString(R.string.you_can_now_set_up_hammer_to_track_device_location_and_catch_intruder_in_case_of_theft)
        } else {
            findViewById<TextView>(R.id.txtGoPremium)?.show()
            findViewById<TextView>(R.id.txtDetail)?.text =
                getString(R.string.freetrialdesc)
            findViewById<TextView>(R.id.txtGoPremium)?.setOnClickListener {
                val i =
                    Intent(this@RewardActivity, RevenueCatBillingActivity::class.java)
                i.putExtra("isFrom", "rewardActivity")
                i.putExtra("fromSettings", false)
                resultLauncher.launch(i)
            }
        }

        textFreeAccessGranted.text = getHTML(getString(R.string.free_access_granted_for_the_day))

        // Closing reuses the button's path, so analytics and routing stay identical.
        header.setOnClickListener {
            btnTryNow.performClick()
        }

        btnTryNow.setOnClickListener {
            val context = this@RewardActivity
            context.firebaseAnalytics("free_access_close_clicked")

            // With no daily reminder time (null or empty), the user goes to reminder setup, and
            // the deeplink extra is not forwarded there.
            if (DBUtil.getDailyReminderTime().isNullOrEmpty()) {
                val i = Intent(context, SetReminderActivity::class.java)
                startActivity(i)
            } else {
                val i = Intent(context, MainActivity::class.java)
                if (intent.hasExtra("DEEPLINK_DATA_KEY")) {
                    i.putExtra(
                        "DEEPLINK_DATA_KEY",
                        intent.extras!!.getString("DEEPLINK_DATA_KEY")
                    )
                }
                startActivity(i)
            }
            // Runs after either branch, so this screen never stays on the back stack.
            finish()
        }
    }

}
