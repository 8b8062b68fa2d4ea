/*
 * A dialog that asks for an email and stores it with SharedPrefUtils.setProvisionalEmailUser. When
 * the field gains focus, the Google account picker opens, and the chosen account name comes back
 * through onActivityResult under REQUEST_CODE_EMAIL. Submit normalizes and validates the text and
 * dismisses only on success. isAppLock makes the dialog non-cancelable and keeps the default
 * description. isEdit pre-fills the field with getEmail and hides the description.
 */
package com.garnetia.Dialogs

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.common.AccountPicker
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.snack
import java.util.Locale

class ProvisionalEmailDialog(private val isAppLock: Boolean = true, private val isEdit: Boolean = false) : DialogFragment() {

    /**
     * Matched in onActivityResult so that only the picker's result fills the field.
     */
    private val REQUEST_CODE_EMAIL = 1

    private lateinit var rootView: View
    private lateinit var mContext: Context
    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.provisional_email_dialog, container, false)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // In app-lock mode the user cannot back out and must submit a valid email.
        isCancelable = !isAppLock

        mContext = rootView.context
        sharedPref = SharedPrefUtils(mContext)

        setUI()

        return rootView
    }

    private fun setUI(){
        if (!isAppLock) rootView.findViewById<TextView>(R.id.description).text = (getString(R.string.email_required_selfie))

        if (isEdit){
            rootView.findViewById<TextView>(R.id.description).hide()
            rootView.findViewById<EditText>(R.id.email).setText(getEmail(mContext))
        }

        // The picker opens each time the field gains focus. If no activity can handle it, the
        // exception is ignored and the user types the address by hand.
        rootView.findViewById<EditText>(R.id.email).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                try {
                    // Limits the picker to accounts of type "com.google".
                    val options: AccountPicker.AccountChooserOptions = AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(listOf("com.google"))
                        .build()

                    val intent = AccountPicker.newChooseAccountIntent(options)
                    startActivityForResult(intent, REQUEST_CODE_EMAIL)
                }catch (e: ActivityNotFoundException){}
            }
        }

        rootView.findViewById<Button>(R.id.submit).setOnClickListener {
            val email = rootView.findViewById<EditText>(R.id.email).text.toString().lowercase(Locale.getDefault()).trim()

            // An invalid email leaves the dialog open; emailValid has already shown the reason.
            if (emailValid(email)){
                sharedPref.setProvisionalEmailUser(email)
                dismissAllowingStateLoss()
            }

        }
    }

    private fun emailValid(email: String): Boolean{
        if (email == "") {
            rootView.findViewById<EditText>(R.id.email).snack(getString(R.string.email_cannot_be_empty))
            return false
        }else{
            var atCount = 0
            for (letter in email) {
                if (letter.toString() == "@") atCount += 1

                // The check stops at the first character not in the list, before the "@" count is
                // checked; uppercase letters were already removed by lowercasing.
                if (letter !in "abcdefghijklmnopqrstuvwxyz0123456789@.-_!+"){
                    rootView.findViewById<EditText>(R.id.email).snack(getString(R.string.email_bad_format))
                    return false
                }
            }

            if (atCount != 1){
                rootView.findViewById<EditText>(R.id.email).snack(getString(R.string.email_bad_format))
                return false
            }

            return true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and cancelled picks leave the field unchanged.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == Activity.RESULT_OK) {
            val email: String? = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)

            // A missing account name is skipped, and any exception while setting the text is
            // ignored.
            if (email != null){
                try{
                    rootView.findViewById<EditText>(R.id.email).setText(data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
                } catch (e: Exception) {}
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
