/*
 * Inflates the hammer-protected home card and wires its "learn more" text to log an analytics
 * event and open EmergencyModeOff. The other card view is looked up and stored but is given no
 * listener here.
 */
package com.garnetia.Main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics

class HammerProtectedFragment : Fragment() {

    private var layoutView: View? = null
    private var cvGetStartedAfter: View? = null
    private var learnMoreEmergencyOffg: TextView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layoutView = inflater.inflate(R.layout.hammerprotectedfragmentlayout, container, false)
        cvGetStartedAfter = layoutView?.findViewById<CardView>(R.id.cvGetStartedAfter)
        learnMoreEmergencyOffg = layoutView?.findViewById(R.id.learnMoreEmergencyOffg)


        learnMoreEmergencyOffg?.setOnClickListener {
            // The host activity is used as the context for both the analytics call and the intent;
            // the safe call skips logging when the fragment is not attached.
            val context = activity
            context?.firebaseAnalytics("home_click_emergencymode_learnmore")
            startActivity(Intent(context, EmergencyModeOff::class.java))
        }




        // The inflated view is also kept in layoutView, so the click handler's views live as long
        // as that field.
        return layoutView
    }
}
