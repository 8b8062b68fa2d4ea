package com.garnetia.EmergencyContacts

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.Dialogs.AddContactDialog

/**
 * Entry of the deep link "addemergencycontact": shows the add-contact sheet and closes with it.
 */
class AddEmergencyContact : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialog = supportFragmentManager.findFragmentByTag(TAG) as? AddContactDialog ?: AddContactDialog()
        dialog.setOnDismissListener { if (!isChangingConfigurations) finish() }
        if (savedInstanceState == null) dialog.show(supportFragmentManager, TAG)
    }

    companion object {
        private const val TAG = "addContactDialog"
    }
}
