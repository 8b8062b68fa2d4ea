/*
 * Shows the user's invite code in a dialog, or their e-mail address while no code is stored, and
 * lets them share it through the system share chooser. On creation, if no code is stored, it asks
 * the "getInviteCode" Firebase callable function for one (registered users only), saves the answer
 * in SharedPrefUtils and refreshes the text. showProgress and hideProgress swap the share button
 * for a progress bar. The clicked flag records that a chooser was launched, so onResume can bring
 * the button back when the user returns. With isRedeem set, the title and description change, and
 * unregistered users get no share button.
 */
package com.garnetia.Dialogs

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.R
import com.garnetia.Notifications.Triggers
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.show
import com.garnetia.Utils.triggerEvent

/**
 * isRedeem defaults to false, which leaves the layout's own title and description in place.
 */
class InviteCodeThirtyDaysDialog(private val isRedeem: Boolean = false) : DialogFragment() {
    private lateinit var rootView: View
    private lateinit var mContext: Context
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Set when the share chooser is launched and cleared in onResume; it is the only link between
     * the two.
     */
    private var clicked: Boolean = false

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.invite_thirty_days_dialog, container, false)
        // A colour of 0 is fully transparent, so only the layout's own background is visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        mContext = rootView.context
        sharedPref = SharedPrefUtils(mContext)
        // An empty string means no code is stored yet. The fetch is asynchronous, so setUI below
        // first shows the e-mail address and runs again once the code arrives.
        if (sharedPref.inviteCode == "") {
            getInviteCode()
        }
        setUI()
        onClickListeners()
        return rootView
    }

    private fun onClickListeners() {
        val share: RelativeLayout = rootView.findViewById(R.id.share_invite_code)
        share.setOnClickListener {
            // Falls back to the e-mail address while no invite code is stored
            val sharedItem = if (sharedPref.inviteCode == "") {
                getEmail(mContext)
            } else {
                sharedPref.inviteCode
            }

            // Hiding the share button blocks repeat taps until onResume restores it.
            showProgress()
            mContext.firebaseAnalytics("share")
            clicked = true
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, activity?.getString(R.string.share_heading))
            val shareText = activity?.getString(R.string.share_text, sharedItem)
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(intent, activity?.getString(R.string.share_using)))
            mContext.triggerEvent(Triggers.CATEGORY_7_FAMILY_INVITED)
        }
    }

    private fun setUI() {
        if (isRedeem) {
            val title: TextView = rootView.findViewById(R.id.title)
            title.text = activity?.getString(R.string.invite_code)
            if (mContext.isUserRegistered()) {
                val description: TextView = rootView.findViewById(R.id.description)
                // Registered users see both strings joined, with no separator added here.
                description.text = activity?.getString(R.string.invite_code_not_possible) +
                        activity?.getString(R.string.invite_code_explanation)
            } else {
                // getInviteCode returns early for unregistered users, so there is no code for them
                // to share.
                val description: TextView = rootView.findViewById(R.id.description)
                description.text = activity?.getString(R.string.invite_code_not_possible)
                val yourCodeTitle: TextView = rootView.findViewById(R.id.your_code_title)
                yourCodeTitle.hide()
                val share: RelativeLayout = rootView.findViewById(R.id.share_invite_code)
                share.hide()
            }
        }

        // The email field holds whichever value would be shared: the stored code, or the e-mail
        // address as a fallback.
        if (sharedPref.inviteCode == "") {
            val email: TextView = rootView.findViewById(R.id.email)
            email.text = getEmail(mContext)
        } else {
            val email: TextView = rootView.findViewById(R.id.email)
            email.text = sharedPref.inviteCode
        }
    }

    private fun getInviteCode() {
        // Unregistered users never fetch, so the e-mail address stays on display.
        if (!mContext.isUserRegistered()) {
            return
        }
        showProgress()
        val data = hashMapOf( "email" to getEmail(mContext),)
        FirebaseFunctions.getInstance().getHttpsCallable("getInviteCode").call(data)
            .addOnSuccessListener { httpsCallableResult ->
                val map: HashMap<*, *> = httpsCallableResult.data as HashMap<*, *>
                sharedPref.inviteCode = map["inviteCode"].toString()
                // setUI runs again so the email field shows the new code in place of the address.
                setUI()
                hideProgress()
            }.addOnFailureListener {
                // On failure nothing is stored, so the next time the dialog is created it tries
                // again.
                hideProgress()
            }
    }

    private fun showProgress() {
        val share: RelativeLayout = rootView.findViewById(R.id.share_invite_code)
        share.hide()
        val progressBar: ProgressBar= (rootView).findViewById(R.id.progressBar)
        progressBar.show()
    }

    private fun hideProgress() {
        val progressBar: ProgressBar= (rootView).findViewById(R.id.progressBar)
        progressBar.hide()
        val share: RelativeLayout = rootView.findViewById(R.id.share_invite_code)
        share.show()
    }

    override fun onResume() {
        // clicked is true only after returning from the share chooser, so resumes that follow no
        // share leave the view as it is.
        if (clicked) {
            clicked = false
            hideProgress()
        }
        super.onResume()
    }
}
