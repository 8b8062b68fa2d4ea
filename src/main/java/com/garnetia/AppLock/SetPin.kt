/*
 * Runs a step-by-step PIN setup screen: it can verify the current PIN, then asks for a four-digit
 * normal PIN and its confirmation, then a different emergency PIN and its confirmation, and stores
 * both. The `track` counter is the only step state; the text watcher reads each completed
 * four-character entry, acts on it for the current step, moves `track` forward or back, and then
 * calls `checkUI` to relabel the screen. The back button steps `track` backwards. The entered PINs
 * are held in fields and written to preferences only by `finishActivity`, once the emergency PIN
 * is confirmed.
 */
package com.garnetia.AppLock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.garnetia.Dialogs.ProvisionalEmailDialog
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.getHTML
import com.garnetia.Utils.hasEmail
import com.garnetia.Utils.show
import com.garnetia.Utils.snack

class SetPin : AppCompatActivity() {

    private lateinit var context: Context
    private lateinit var sharedPref: SharedPrefUtils

    /**
     * True when preferences lack a PIN or lack an emergency PIN; the flow then starts at step 1
     * and skips the current-PIN check.
     */
    private var isFirstTime = false
    private var isFromFakeShutdown = false
    private var track = 0

    /**
     * Entered values are kept here until `finishActivity` saves them; they are not cleared when
     * stepping back, only overwritten on the next entry or cleared on a mismatch.
     */
    private var normalPin = ""
    private var emergencyPin = ""
//    0 -> Unlock or ask for normal PIN
//    1 -> Normal PIN 1st time
//    2 -> Normal PIN 2nd time
//    3 -> Emergency PIN 1st time
//    4 -> Emergency PIN 2nd time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_pin)
        context = this
        sharedPref = SharedPrefUtils(context)
        supportActionBar?.title = getString(R.string.set_pin)

        // Setting `isFirstTime` also raises `track` from 0 to 1, so a user with only a normal PIN
        // stored still has to set both PINs from scratch.
        if (sharedPref.pin != "") {
            if (sharedPref.emergencyPin == "")
                isFirstTime = true.also { track++ }
        } else
            isFirstTime = true.also { track++ }

        intent?.let {
            if (it.getBooleanExtra(COMES_FROM_FAKE_SHUTDOWN, false))
                isFromFakeShutdown = true
        }

        // Only a returning user coming from fake shutdown gets the "change PIN" title; every other
        // case keeps "set PIN".
        if (isFromFakeShutdown && !isFirstTime) {
            supportActionBar?.title = getString(R.string.change_pin)
        }

        val mTextEditorWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Nothing happens until four characters are typed. Clearing the field at the end
                // of this block fires this callback again with length 0, and that call does
                // nothing.
                if (s.length == 4) {

                    when (track) {
                        0 -> {
                            // This local shadows the `normalPin` field, so a correct current PIN
                            // is not kept; the field stays empty until step 1 fills it.
                            val normalPin = s.toString()
                            if (normalPin == sharedPref.pin)
                                track++
                            else
                                snack(
                                    findViewById(R.id.titleTextView),
                                    getString(R.string.wrong_pin),
                                    false
                                )
                        }

                        1 -> normalPin = s.toString().also { track++ }

                        2 -> {
                            // On a mismatch, the first entry is discarded and the flow returns to
                            // step 1. For example, 1234 followed by 1243 means both PINs must be
                            // entered again.
                            if (s.toString() != normalPin) {
                                normalPin = ""
                                track--
                                snack(
                                    findViewById(R.id.titleTextView),
                                    getString(R.string.pins_do_not_match),
                                    false
                                )
                            } else
                                track++
                        }

                        3 -> {
                            // The emergency PIN must differ from the normal PIN. An equal entry
                            // stays on step 3 and shows the requirement message.
                            if (s.toString() == normalPin)
                                snack(
                                    findViewById(R.id.titleTextView),
                                    getString(R.string.emergency_pin_requirements),
                                    false
                                )
                            else {
                                emergencyPin = s.toString()
                                track++
                            }
                        }

                        else -> {
                            // Step 4 compares the entry with the emergency PIN from step 3. A
                            // mismatch clears it and returns to step 3.
                            if (s.toString() == emergencyPin) {
                                if (!hasEmail(this@SetPin)) {
                                    ProvisionalEmailDialog().show(
                                        supportFragmentManager,
                                        "provisionalEmailDialog"
                                    )

                                    // The listener waits for the email dialog to close. It is
                                    // non-recursive, so it reacts only to fragments directly under
                                    // this manager, and it unregisters itself after the first
                                    // destroyed view. If an email was given, the PINs are saved;
                                    // otherwise the activity just finishes and nothing is stored.
                                    supportFragmentManager.registerFragmentLifecycleCallbacks(
                                        object : FragmentManager.FragmentLifecycleCallbacks() {
                                            override fun onFragmentViewDestroyed(
                                                fm: FragmentManager,
                                                f: Fragment
                                            ) {
                                                super.onFragmentViewDestroyed(fm, f)
                                                if (hasEmail(this@SetPin))
                                                    finishActivity()
                                                else
                                                    finish()
                                                supportFragmentManager.unregisterFragmentLifecycleCallbacks(
                                                    this
                                                )
                                            }
                                        }, false
                                    )
                                } else
                                    finishActivity()
                            } else {
                                emergencyPin = ""
                                track--
                                snack(
                                    findViewById(R.id.titleTextView),
                                    getString(R.string.emergency_pins_do_not_match),
                                    false
                                )
                            }
                        }
                    }

                    // The labels are updated for the new `track` before the field is cleared for
                    // the next entry.
                    checkUI()
                    findViewById<EditText>(R.id.pinEditText).setText("")
                }
            }

            override fun afterTextChanged(s: Editable) {}
        }
        findViewById<EditText>(R.id.pinEditText).addTextChangedListener(mTextEditorWatcher)
        // This shows the text for the starting step, 0 or 1, before any input arrives.
        checkUI()
    }

    /**
     * Both PINs are saved together. Because step 0 never fills the `normalPin` field, this is only
     * reached after steps 1 to 4 have set both values.
     */
    fun finishActivity() {
        sharedPref.pin = normalPin
        sharedPref.emergencyPin = emergencyPin
        // On a first setup that is not from fake shutdown, the menu is started and then the app
        // list, so the app list opens on top of the menu.
        if (isFirstTime && !isFromFakeShutdown) {
            startActivity(Intent(context, AppLockMenu::class.java))
            startActivity(Intent(context, AppList::class.java))
        }
        finish()
    }

    companion object {
        /**
         * Intent extra key, read as a boolean in `onCreate` to set `isFromFakeShutdown`.
         */
        const val COMES_FROM_FAKE_SHUTDOWN = "COMES_FROM_FAKE_SHUTDOWN"
    }

    /**
     * Sets the title, the emergency label visibility and the requirements text for each step. Any
     * `track` of 4 or more falls into the last branch, which confirms the emergency PIN.
     */
    private fun checkUI() {
        when (track) {
            0 -> {
                findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.current_pin_to_unlock).getHTML()
                findViewById<TextView>(R.id.emergencyPinTextView).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.requirementsTextView).text =
                    getString(R.string.pin_has_4_digits).getHTML()
            }

            1 -> {
                findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.new_pin_to_unlock).getHTML()
                findViewById<TextView>(R.id.emergencyPinTextView).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.requirementsTextView).text =
                    getString(R.string.pin_has_4_digits).getHTML()
            }

            2 -> {
                findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.confirm_pin_to_unlock).getHTML()
                findViewById<TextView>(R.id.emergencyPinTextView).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.requirementsTextView).text =
                    getString(R.string.pin_has_4_digits).getHTML()
            }

            3 -> {
                findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.new_emergency_pin).getHTML()
                findViewById<TextView>(R.id.emergencyPinTextView).show()
                findViewById<TextView>(R.id.requirementsTextView).text =
                    getString(R.string.pin_4_digits_different).getHTML()
            }

            else -> {
                findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.confirm_emergency_pin).getHTML()
                findViewById<TextView>(R.id.emergencyPinTextView).show()
                findViewById<TextView>(R.id.requirementsTextView).text =
                    getString(R.string.pin_4_digits_different).getHTML()
            }
        }
    }

    /**
     * The earliest step is 1 on first setup and 0 otherwise. Back from that step leaves the
     * activity; from any later step it goes back one step. For example, back at step 3 returns to
     * confirming the normal PIN, which is checked against the stored `normalPin`.
     */
    override fun onBackPressed() {
        when {
            isFirstTime -> {
                if (track == 1)
                    super.onBackPressed()
                else {
                    track--
                    checkUI()
                }
            }

            else -> {
                if (track == 0)
                    super.onBackPressed()
                else {
                    track--
                    checkUI()
                }
            }
        }
    }
}
