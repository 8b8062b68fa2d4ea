/*
 * Each of the four switches is wired through bind. bind shows the stored flag and then writes
 * every change straight back through the matching setter. There is no save step, so a toggle
 * persists at once. The home arrow closes the screen.
 */
package com.garnetia.EmergencyContacts

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * What emergency contacts may receive in an emergency: video, pictures, audio notes and the
 * location (SharedPrefUtils EC*Access flags; all on by default).
 */
class EmergencyContactsAccess : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.emergency_contacts_access)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.emergency_contacts_access)

        val sharedPref = SharedPrefUtils(this)
        bind(R.id.videoAccessSwitch, sharedPref.getECVideoAccess()) { sharedPref.setECVideoAccess(it) }
        bind(R.id.picturesAccessSwitch, sharedPref.getECPicturesAccess()) { sharedPref.setECPicturesAccess(it) }
        bind(R.id.audioAccessSwitch, sharedPref.getECAudioAccess()) { sharedPref.setECAudioAccess(it) }
        bind(R.id.locationAccessSwitch, sharedPref.getECLocationAccess()) { sharedPref.setECLocationAccess(it) }
    }

    private fun bind(id: Int, value: Boolean, store: (Boolean) -> Unit) {
        val switch = findViewById<SwitchMaterial>(id)
        // The state is set before the listener is attached, so loading the saved value does not
        // write it back.
        switch.isChecked = value
        switch.setOnCheckedChangeListener { _, isChecked -> store(isChecked) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
