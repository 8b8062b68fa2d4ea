/*
 * Shows a full-width dialog with one button that switches on a set of protection preferences
 * together, marks auto-enable as active in the database and recreates the host activity. Analytics
 * events are logged when the dialog is created and again when the button is tapped.
 */
package com.garnetia.Dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button

import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.db.DBUtil

class ActivateHammerDialog(private val mActivity: Activity,  private val sharedPrefUtils: SharedPrefUtils) : Dialog(mActivity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_activate_hammer)

        val activateBtn = findViewById<Button>(R.id.button_activate_hammer)
        mActivity.firebaseAnalytics("device_secure_dialog_viewed")

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog background.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        activateBtn.setOnClickListener {
            mActivity.firebaseAnalytics("device_secure_activate_clicked")
            sharedPrefUtils.hasUserBeenWarned = true
            sharedPrefUtils.fakeShutdownEnabled = true
            sharedPrefUtils.fakeAirplaneMode = true
            sharedPrefUtils.emergencyOnFakeAirplane = true
            sharedPrefUtils.intruderSelfie = true

            DBUtil.setIsAutoEnableActive(true)
            // The host activity is recreated so that it rebuilds from the preferences and database
            // flag written just above.
            mActivity.recreate()
        }
    }
}
