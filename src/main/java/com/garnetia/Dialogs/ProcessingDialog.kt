/*
 * A non-cancelable progress dialog on a transparent background that shows a message. newInstance
 * stores the message in a field before any view exists, and onCreateView copies it into the
 * layout's TextView. show commits the transaction while allowing state loss, so the dialog can
 * appear even after state has been saved.
 */
package com.garnetia.Dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.garnetia.R

class ProcessingDialog : DialogFragment() {
    private var  processingText: String? = null
    private lateinit var processingTV: TextView

    private fun setVal(text: String) {
        processingText = text
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Back presses and outside taps cannot dismiss it, so the caller must dismiss it.
        isCancelable = false

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val rootView: View = inflater.inflate(R.layout.processing_dialog,
            container, false)

        processingTV= rootView.findViewById(R.id.textView)

        setText()

        return rootView
    }

    /**
     * commitAllowingStateLoss avoids the exception a normal commit throws after state is saved; on
     * any failure it falls back to the default show.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            super.show(manager, tag)
        }
    }

    private fun setText(){
        // The text is null only when the dialog was built without newInstance; the layout's own
        // text then stays.
        if (processingText != null) processingTV.text = (processingText)
    }

    companion object {
        fun newInstance(text: String): ProcessingDialog{
            val f = ProcessingDialog()
            f.setVal(text)
            return f
        }
    }
}
