/*
 * Lets the user edit a notification's title and its two button labels, filling the fields from
 * shared preferences and writing them back on save. Values that match the default string resources
 * are stored as empty strings, and empty stored values are shown as those defaults. A reset button
 * refills the fields with the defaults but saves nothing. A caller can register a dismiss listener
 * that runs after the fragment's own dismissal.
 */
package com.garnetia.Dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.snack

class CustomizeNotificationDialog : DialogFragment() {
    /**
     * Set by the caller through setOnDismissListener; when it is null, nothing extra runs on
     * dismiss.
     */
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null
    private lateinit var mContext: Context
    private lateinit var rootView: View
    private lateinit var sharedPref: SharedPrefUtils

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(
            R.layout.custom_notification_dialog,
            container, false
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mContext = rootView.context
        sharedPref = SharedPrefUtils(mContext)

        // Both calls read rootView and sharedPref, so they must run after the assignments above.
        clickListeners()
        setValues()

        return rootView
    }


    private fun clickListeners() {
        rootView.findViewById<TextView>(R.id.save_btn).setOnClickListener {
            requireContext().firebaseAnalytics("panic_custom_notification_saved")
            val title = rootView.findViewById<EditText>(R.id.title_et).text.toString()
            val button1 = rootView.findViewById<EditText>(R.id.left_button_et).text.toString()
            val button2 = rootView.findViewById<EditText>(R.id.right_button_et).text.toString()

            // If any field is blank, nothing is saved and a message is shown, anchored to the
            // title field.
            if (title.isBlank() || button1.isBlank() || button2.isBlank()) {
                rootView.findViewById<EditText>(R.id.title_et).snack(getString(R.string.information_missing))
            } else {
                // Default texts are stored as empty strings: for example, leaving the title equal
                // to the panic_button string stores "" rather than that text.
                sharedPref.notificationTitle = if(title == getString(R.string.panic_button)) "" else title
                sharedPref.notificationButton1 = if(button1 == getString(R.string.voice_note)) "" else button1
                sharedPref.notificationButton2 = if(button2 == getString(R.string.emergency_call)) "" else button2
                dismissAllowingStateLoss()
            }
        }

        // Reset only refills the fields; preferences change only if save is tapped afterwards, and
        // then these defaults are stored as empty strings.
        rootView.findViewById<TextView>(R.id.reset_btn).setOnClickListener {
            rootView.findViewById<EditText>(R.id.title_et).setText(getString(R.string.panic_button))
            rootView.findViewById<EditText>(R.id.left_button_et).setText(getString(R.string.voice_note))
            rootView.findViewById<EditText>(R.id.right_button_et).setText(getString(R.string.emergency_call))
        }

    }

    private fun setValues(){
        // Only the title is checked for null; each button label falls back to its default only
        // when the stored value is exactly empty.
        rootView.findViewById<EditText>(R.id.title_et).setText(
            if (sharedPref.notificationTitle != "" && sharedPref.notificationTitle != null) sharedPref.notificationTitle else getString(R.string.panic_button)
        )
        rootView.findViewById<EditText>(R.id.left_button_et).setText(
            if (sharedPref.notificationButton1  == "") getString(R.string.voice_note) else sharedPref.notificationButton1
        )
        rootView.findViewById<EditText>(R.id.right_button_et).setText(
            if (sharedPref.notificationButton2 == "") getString(R.string.emergency_call) else sharedPref.notificationButton2
        )
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?) {
        mOnDismissListener = onDismissListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The listener is optional, so the caller is notified only if one was registered.
        if (mOnDismissListener != null) {
            mOnDismissListener!!.onDismiss(dialog)
        }
    }
}
