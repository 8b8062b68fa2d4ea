/*
 * Lets the user enter an emergency phone number, filled in from shared preferences and saved back
 * only when the field is not blank, after which the dialog closes. Opening the dialog logs an
 * analytics event. A caller-supplied dismiss listener, if set, runs after the fragment's own
 * dismiss handling.
 */
package com.garnetia.Dialogs

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.snack

class EmergencyPhoneDialog : DialogFragment() {
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null
    private lateinit var sharedPref: SharedPrefUtils
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(
            R.layout.emergency_phone_dialog,
            container, false
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        sharedPref = SharedPrefUtils(requireContext())

        val numberEt = rootView.findViewById<EditText>(R.id.emergency_phone_et)
        // The field shows the stored number, so saving without edits keeps it as it is.
        numberEt.setText(sharedPref.emergencyCallPhone)

        rootView.findViewById<Button>(R.id.save).setOnClickListener {
            // Empty or whitespace-only input shows a message and keeps the dialog open; otherwise
            // the text is stored exactly as typed, without trimming.
            if(rootView.findViewById<EditText>(R.id.emergency_phone_et).text.isBlank()) {
                rootView.snack(getString(R.string.information_missing), false)
            } else {
                sharedPref.emergencyCallPhone = rootView.findViewById<EditText>(R.id.emergency_phone_et).text.toString()
                dismissAllowingStateLoss()
            }
        }

        requireContext().firebaseAnalytics("add_emergencycontact_viewed")
        return rootView
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?) {
        mOnDismissListener = onDismissListener
    }

    /**
     * super.onDismiss runs first, so the fragment finishes its own dismissal before the caller's
     * listener is notified.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (mOnDismissListener != null) {
            mOnDismissListener!!.onDismiss(dialog)
        }
    }
}
