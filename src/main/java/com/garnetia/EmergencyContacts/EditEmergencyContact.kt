/*
 * Lets the user edit or delete one stored emergency contact, identified by the phone and
 * countryCode extras the screen was launched with. Saving rebuilds the stored list by keeping
 * every entry whose phone or country code differs from those extras, then appending the edited
 * entry, so an edited contact moves to the end. If the picker rejects the number, a confirmation
 * dialog appears, and its yes button saves the number anyway. Delete saves the filtered list with
 * no replacement.
 */
package com.garnetia.EmergencyContacts

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.toast
import com.garnetia.Utils.dismissDialog
import com.hbb20.CountryCodePicker

class EditEmergencyContact : AppCompatActivity() {

    private var mDialog: AlertDialog? = null
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Local copy that only the delete path refreshes; saving writes straight to sharedPref.
     */
    private val contacts = ArrayList<EmergencyContactItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_emergency_contact)

        sharedPref = SharedPrefUtils(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.edit_contact)

        val phone = intent.getStringExtra("phone")
        val name = intent.getStringExtra("name")
        val countryCode = intent.getStringExtra("countryCode")
        // notifyStatus cannot be edited here. It is carried unchanged into the saved entry and
        // defaults to false when the extra is absent.
        val status = intent.getBooleanExtra("notifyStatus", false)
        val nameView = findViewById<EditText>(R.id.et_name)
        val phoneView = findViewById<EditText>(R.id.et_pn)
        val delete = findViewById<TextView>(R.id.negative)
        val save = findViewById<TextView>(R.id.positive)
        nameView.isSingleLine = true
        phoneView.isSingleLine = true
        nameView.setText(name)

        // Registering the phone field lets isValidFullNumber check the typed number. If either
        // extra is null, Kotlin's nullable plus puts the text null into the full number.
        findViewById<CountryCodePicker>(R.id.ccp)?.registerCarrierNumberEditText(phoneView)
        findViewById<CountryCodePicker>(R.id.ccp).setFullNumber(countryCode + phone)
        phoneView.setText(phone)

        delete.setOnClickListener{
            deleteDialog(phone)
        }

        save.setOnClickListener {
            if(findViewById<CountryCodePicker>(R.id.ccp)?.isValidFullNumber == true){
                val contacts = sharedPref.emergencyContacts
                val temp: ArrayList<EmergencyContactItem> = ArrayList()
                // An entry is dropped only when both fields match the extras, so a contact with
                // the same number under another country code stays.
                contacts.forEach { item ->
                    if(item.phoneNumber != phone || item.countryCode != countryCode){
                        temp.add(item)
                    }
                }
                // The new entry takes its country code from the picker's current selection, not
                // from the extra, and its phone from the raw field text.
                val contact = EmergencyContactItem(nameView.text.toString(), findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus.toString(), phoneView.text.toString(), status)
                temp.add(contact)
                sharedPref.addEmergencyContacts(temp)
                toast(getString(R.string.done), false)
                finish()
            } else {
                // An invalid number is not rejected outright: the user is asked and may save it
                // anyway.
                alertDialog(phoneView.text.toString(), nameView.text.toString(), findViewById<CountryCodePicker>(R.id.ccp)?.selectedCountryCodeWithPlus.toString(), status)
            }
        }
    }

    private fun alertDialog(phone: String, name: String, countrycode: String, status: Boolean){
        val (dialog, buttons) = setAlertDialog(
            this,
            getString(R.string.invalid_phone),
            getString(R.string.invalid_phone_description),
            getString(R.string.no),
            getString(R.string.yes)
        )
        mDialog = dialog
        buttons.first.setOnClickListener {
            // The no button only closes the prompt and leaves the edit screen open for correction.
            mDialog = dismissDialog(mDialog)
        }
        buttons.second.setOnClickListener {
            val contacts = sharedPref.emergencyContacts
            val temp: ArrayList<EmergencyContactItem> = ArrayList()
            contacts.forEach { item ->
                if(item.phoneNumber != intent.getStringExtra("phone") || item.countryCode != intent.getStringExtra("countryCode")){
                    temp.add(item)
                }
            }
            val contact = EmergencyContactItem(name, findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus.toString(), phone, status)
            temp.add(contact)
            sharedPref.addEmergencyContacts(temp)
            toast(getString(R.string.done), false)
            mDialog = dismissDialog(mDialog)
            finish()
        }
        mDialog?.show()
    }

    private fun deleteDialog(phone: String?) {
        val (dialog, buttons) = setAlertDialog(
            this,
            getString(R.string.delete_contact),
            getString(R.string.delete_contact_warning, phone),
            getString(R.string.cancel),
            getString(R.string.sure)
        )
        buttons.first.setOnClickListener {
            dialog.dismiss()
        }

        buttons.second.setOnClickListener {
            dialog.dismiss()
            val contacts = sharedPref.emergencyContacts
            val temp: ArrayList<EmergencyContactItem> = ArrayList()
            contacts.forEach { item ->
                if(item.phoneNumber != phone || item.countryCode != intent.getStringExtra("countryCode")){
                    temp.add(item)
                }
            }
            // No replacement is appended, so the matching entry is removed; if nothing matches,
            // the list is saved unchanged.
            sharedPref.addEmergencyContacts(temp)
            this.contacts.clear()
            addEmergencyContacts(temp)
            toast(getString(R.string.done), false)
            finish()
        }
        dialog.show()
    }

    fun addEmergencyContacts(newContacts: List<EmergencyContactItem>) {
        contacts.clear()
        contacts.addAll(newContacts)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes without saving any edits.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
