/*
 * Lets the user switch fake shutdown and the panic button from the home tab, stores each switch in
 * SharedPrefUtils, and swaps the status card below them to match. onCreateView and both switch
 * listeners end in checkGetStartedStatus. That method reads the two switches' checked states, not
 * the stored prefs, and replaces the child fragment in homeStatusContainer. onResume runs
 * MainActivity's alerters and applies a pending request to turn fake shutdown on. Checking the
 * switch there fires its listener, so the pref and the card follow.
 */
package com.garnetia.Main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garnetia.R
import com.garnetia.Services.EnableReceivers
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.reminder.SetReminderFragment
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Home tab: the fake shutdown and panic button switches, and below them the "Hammer is
 * protecting you" card once both are on, else the set-reminder card. It runs MainActivity's
 * alerters while shown.
 */
class MainFragment : Fragment() {

    lateinit var rootView: View
    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_main, container, false)
        sharedPref = SharedPrefUtils(rootView.context)

        val fakeShutDownSwitch = rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch)
        val panicButtonSwitch = rootView.findViewById<SwitchMaterial>(R.id.panicButtonSwitch)
        // The stored states are loaded before the listeners are attached, so loading them writes
        // nothing back and sends no broadcast.
        fakeShutDownSwitch.isChecked = sharedPref.getFakeShutdownEnabled()
        panicButtonSwitch.isChecked = sharedPref.getPanicButton()
        fakeShutDownSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPref.setFakeShutdownEnabled(isChecked)
            checkGetStartedStatus()
        }
        panicButtonSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPref.setPanicButton(isChecked)
            // The panic notification follows the switch, through the same broadcast as PanicButtonSettings.
            LocalBroadcastManager.getInstance(rootView.context).sendBroadcast(
                Intent(EnableReceivers.RECEIVERS_RECEIVER).putExtra(EnableReceivers.START_NOTIFICATION, true))
            checkGetStartedStatus()
        }
        // Picks the first card from the restored switch states, since the listeners did not fire
        // for the values set above.
        checkGetStartedStatus()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The as? cast returns early under any other host activity, so no alerters run and no
        // pending switch change is applied.
        val mainActivity = activity as? MainActivity ?: return
        mainActivity.checkOnCreateAlerters()
        mainActivity.checkOnResumeAlerters()
        // Set by the contacts screen once a contact exists.
        if (mainActivity.enableFakeShutdownSwitch) {
            // The flag is cleared first so the request is applied once. Checking the switch then
            // triggers its listener, which stores the pref and refreshes the card.
            mainActivity.enableFakeShutdownSwitch = false
            rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch).isChecked = true
        }
    }

    fun checkGetStartedStatus() {
        val isProtected = rootView.findViewById<SwitchMaterial>(R.id.fakeShutDownSwitch).isChecked &&
                rootView.findViewById<SwitchMaterial>(R.id.panicButtonSwitch).isChecked
        // Each call replaces whatever card is in the container. commitAllowingStateLoss lets the
        // swap run even after the state is saved, and the change can then be lost on restore.
        childFragmentManager.beginTransaction()
            .replace(R.id.homeStatusContainer, if (isProtected) HammerProtectedFragment() else SetReminderFragment())
            .commitAllowingStateLoss()
    }
}
