/*
 * Input flows from the form, or from a contact pick that fills it, into save. save checks the
 * name, then the number, then the country-code picker's validity. It ends in store, which appends
 * the contact to the stored list and closes the sheet. The confirmation prompt for an invalid
 * number is an AlertDialog kept in mDialog. onDismiss calls the host's listener whenever the sheet
 * goes away, whether a contact was stored or not.
 */
package com.garnetia.Dialogs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.snack
import com.garnetia.Utils.toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.hbb20.CountryCodePicker

/**
 * Bottom sheet that adds one emergency contact: picked from the phone's contacts or typed as a
 * name and a number with its country code. A blank name or number is refused; a number the
 * picker finds invalid is stored only after the user confirms it.
 */
class AddContactDialog : BottomSheetDialogFragment() {

    private var onDismissListener: (() -> Unit)? = null
    private var mDialog: AlertDialog? = null
    private lateinit var rootView: View

    /**
     * Registered as a field initialiser because activity-result launchers must be registered
     * before the fragment starts. A cancelled pick, or one that returns no data URI, leaves the
     * form unchanged.
     */
    private val pickContact = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) fillFromContact(uri)
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.bottomsheet_add_contact, container, false)
        val ccp = rootView.findViewById<CountryCodePicker>(R.id.ccp)
        // Linking the number field lets the picker judge the typed digits against the selected
        // country when isValidFullNumber is read.
        ccp.registerCarrierNumberEditText(rootView.findViewById(R.id.et_pn))
        rootView.findViewById<View>(R.id.pickContact).setOnClickListener {
            pickContact.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
        }
        rootView.findViewById<View>(R.id.saveContact).setOnClickListener { save() }
        return rootView
    }

    /** Fills the form from a picked phone entry (the pick grants read access to that row). */
    private fun fillFromContact(uri: Uri) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        try {
            // Columns are read by their index in the projection: 0 is the display name and 1 is
            // the number. Only the first row is used, and the number goes to the picker as a full
            // number rather than into the number field.
            requireContext().contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    rootView.findViewById<EditText>(R.id.et_name).setText(cursor.getString(0))
                    rootView.findViewById<CountryCodePicker>(R.id.ccp).fullNumber = cursor.getString(1)
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun save() {
        val name = rootView.findViewById<EditText>(R.id.et_name).text.toString().trim()
        val number = rootView.findViewById<EditText>(R.id.et_pn).text.toString().trim()
        val ccp = rootView.findViewById<CountryCodePicker>(R.id.ccp)
        // The checks run in order, so a blank name is reported before a blank number. Both fields
        // are trimmed, so a field holding only spaces counts as blank.
        when {
            name.isEmpty() -> rootView.snack(getString(R.string.enter_contact_name), false)
            number.isEmpty() -> rootView.snack(getString(R.string.enter_phone_number), false)
            ccp.isValidFullNumber -> store(name, ccp.selectedCountryCodeWithPlus, number)
            else -> {
                // setAlertDialog returns the dialog together with its two buttons. The first
                // button only closes the prompt; the second stores the number as typed, with the
                // selected country code.
                val (dialog, buttons) = setAlertDialog(
                    requireContext(),
                    getString(R.string.invalid_phone),
                    getString(R.string.invalid_phone_description),
                    getString(R.string.no),
                    getString(R.string.yes)
                )
                mDialog = dialog
                buttons.first.setOnClickListener { mDialog = dismissDialog(mDialog) }
                buttons.second.setOnClickListener {
                    mDialog = dismissDialog(mDialog)
                    store(name, ccp.selectedCountryCodeWithPlus, number)
                }
                mDialog?.show()
            }
        }
    }

    private fun store(name: String, countryCode: String, number: String) {
        val sharedPref = SharedPrefUtils(requireContext())
        // Copies the stored contacts into a mutable list, appends the new one and writes the whole
        // list back. No duplicate check is made, so the same contact can be added twice.
        val contacts = ArrayList(sharedPref.getEmergencyContacts())
        // Each new contact starts with notifyStatus false.
        contacts.add(EmergencyContactItem(name, countryCode, number, false))
        sharedPref.addEmergencyContacts(contacts)
        requireContext().toast(getString(R.string.done), false)
        dismiss()
    }

    /**
     * Runs after any dismissal, whether by store, swipe or back, so the host learns the sheet is
     * gone either way.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }
}
