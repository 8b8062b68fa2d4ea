/*
 * Shows a full-width disclosure dialog that cannot be cancelled with back or an outside touch, so
 * the user must answer yes or no. Each button only calls the matching callback method and leaves
 * closing the dialog to whoever supplied the callbacks.
 */
package com.garnetia.Dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView

import com.garnetia.R

class DisclosureDialog(context: Context, private val disclosureDialogCallbacks: DisclosureDialogCallbacks) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.disclosure_dialog_layout)

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val yesButton = findViewById<TextView>(R.id.text_view_yes_disclosure)
        val noButton = findViewById<TextView>(R.id.text_view_no_disclosure)

        yesButton.setOnClickListener {
            disclosureDialogCallbacks.yesButtonClick()
        }

        noButton.setOnClickListener {
            disclosureDialogCallbacks.noButtonClick()
        }

        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }
}
