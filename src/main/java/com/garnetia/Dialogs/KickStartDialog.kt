/*
 * Shows a dialog with a "get started" choice and a "maybe later" choice, and logs an analytics
 * event when it is created and for each choice. Get started runs the caller's callback and then
 * dismisses. Maybe later only dismisses.
 */
package com.garnetia.Dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics

class KickStartDialog(private val mActivity: Activity, private val onClickGetStarted: () -> Unit) :
    Dialog(mActivity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_kick_start)

        // Logged in onCreate, which a Dialog runs the first time it is shown.
        mActivity.firebaseAnalytics("kickstart_getstarted_dialog_viewed")

        // Set window-level properties
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // A transparent window background lets the layout's own shape show at full width.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Initialize and set click listeners here
        val buttonMaybeLaterSetupComplete: Button = findViewById(R.id.button_maybe_later_setup_complete)
        val linearLayoutGetStarted: LinearLayout = findViewById(R.id.linear_layout_get_started)

        buttonMaybeLaterSetupComplete.setOnClickListener {
            mActivity.firebaseAnalytics("kickstart_dialog_maybelater_clicked")
            dismiss()
        }

        linearLayoutGetStarted.setOnClickListener {
            mActivity.firebaseAnalytics("kickstart_dialog_getstarted_clicked")
            // The callback runs before dismiss, so it executes while the dialog is still showing.
            onClickGetStarted()
            dismiss()
        }
    }

}
