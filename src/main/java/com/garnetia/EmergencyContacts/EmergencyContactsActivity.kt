/*
 * Completion of the get-started contacts step is attempted in two places: whenever the observed
 * GetStartedEntity arrives or changes, and on every onPause, which covers leaving the screen after
 * adding a contact. Both paths go through markContactStepDone. It requires a loaded entity, the
 * intent flag, the step not yet marked done and at least one stored contact.
 */
package com.garnetia.EmergencyContacts

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.garnetia.R
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.room.entity.GetStartedEntity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The emergency contacts screen: hosts EmergencyContactsFragment (list, add, edit, delete,
 * notify) under a toolbar. Opened from get-started (extra isFromGetStarted = true), the
 * get-started contacts step is marked done once a contact is stored.
 */
class EmergencyContactsActivity : AppCompatActivity() {

    private val getStartedViewModel: GetStartedViewModel by viewModel()
    private var getStartedEntity: GetStartedEntity? = null
    private var isFromGetStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contacts)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        isFromGetStarted = intent.getBooleanExtra("isFromGetStarted", false)
        if (isFromGetStarted) {
            // The observer is set up only in the get-started flow, so otherwise getStartedEntity
            // stays null and markContactStepDone returns at once.
            getStartedViewModel.getStartedEntity.observe(this) {
                getStartedEntity = it
                markContactStepDone()
            }
        }
        // Skipped after recreation because the fragment manager restores the fragment itself;
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.emergencyContactsContainer, EmergencyContactsFragment())
                .commit()
        }
    }

    private fun markContactStepDone() {
        val entity = getStartedEntity ?: return
        // Checking emergencyContact first avoids writing the entity again once the step is already
        // done.
        if (isFromGetStarted && !entity.emergencyContact && hasEmergencyContacts()) {
            entity.emergencyContact = true
            getStartedViewModel.updateGetStartedDetails(entity)
        }
    }

    override fun onPause() {
        markContactStepDone()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
