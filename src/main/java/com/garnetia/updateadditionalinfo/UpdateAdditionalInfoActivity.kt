/*
 * Collects the user's name and phone number, checks them on the button tap and shows one error at
 * a time. When both are valid, it saves the name, the number without its country code and the full
 * number through DBUtil, then closes the screen.
 */
package com.garnetia.updateadditionalinfo

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.R
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.db.DBUtil
import com.hbb20.CountryCodePicker

/**
 * Asks a registered user whose name the server doesn't have for the name and phone number, and
 * stores them like the onboarding questions do.
 */
class UpdateAdditionalInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_additional_info)

        val name = findViewById<EditText>(R.id.etUpdateName)
        val mobile = findViewById<EditText>(R.id.etUpdateMobile)
        val error = findViewById<TextView>(R.id.txtUpdateError)
        val ccp = findViewById<CountryCodePicker>(R.id.ccpUpdate)
        // Links the number field to the picker so that isValidFullNumber checks the typed digits
        // against the selected country.
        ccp.registerCarrierNumberEditText(mobile)

        findViewById<Button>(R.id.btnUpdateInfo).setOnClickListener {
            // Checks run in order, so an empty name is reported even when the number is invalid
            // too.
            when {
                // Trimming makes a name of only spaces count as empty.
                name.text.toString().trim().isEmpty() -> {
                    error.text = getString(R.string.update_info_enter_name)
                    error.show()
                }
                !ccp.isValidFullNumber -> {
                    error.text = getString(R.string.entervalidnum)
                    error.show()
                }
                else -> {
                    // Clears an error left by an earlier tap.
                    error.hide()
                    DBUtil.setName(name.text.toString().trim())
                    DBUtil.setcountryLessUserNumber(mobile.text.toString().trim())
                    // Full number is the picker's "+code" joined to the trimmed digits, e.g. "+44"
                    // and "7700900123" give "+447700900123"; spaces inside the field are kept.
                    DBUtil.setNumber(ccp.selectedCountryCodeWithPlus + mobile.text.toString().trim())
                    // Closes only after all three values are stored, and sets no result.
                    finish()
                }
            }
        }
    }
}
