/*
 * Shows a card whose text is a string resource rendered through getHTML. A tap on the get-started
 * layout logs an analytics event and then opens SetReminderActivity. The views are looked up once
 * in onCreateView and kept in nullable fields, so each use goes through safe calls.
 */
package com.garnetia.reminder

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getHTML

class SetReminderFragment : Fragment() {
    private var cardDetail: TextView? = null
    private var llGetStarted: LinearLayout? = null
    private var layoutView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layoutView = inflater.inflate(R.layout.setreminderfragment, container, false)

        cardDetail = layoutView?.findViewById(R.id.cardDetails)
        llGetStarted = layoutView?.findViewById(R.id.llGetStarted)
        cardDetail?.text = context?.getString(R.string.SetReminderBTNDetail)?.let { getHTML(it) }

        llGetStarted?.setOnClickListener {
            activity?.let { ctx ->
                ctx.firebaseAnalytics("home_set_reminder_clicked")
            }
            // The cast assumes the host is MainActivity; under any other host it throws
            // ClassCastException before startActivity runs.
            val intent = Intent(getActivity() as MainActivity, SetReminderActivity::class.java)
            startActivity(intent)
        }

        return layoutView
    }
}
