/*
 * Shows the referral dialog with the user's invite code and a button that shares it. When
 * SharedPrefUtils holds no cached code and the user is registered, the code is fetched from the
 * "getInviteCode" Firebase callable, cached and shown. Until then the e-mail address is displayed
 * and shared in its place. The clicked flag links the share tap, onResume and onCancel: it
 * restores the share button after the chooser returns and stops a cancel after sharing from being
 * logged as skipped.
 */
package com.garnetia.Dialogs

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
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
import com.garnetia.Notifications.Triggers
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.show
import com.garnetia.Utils.triggerEvent

/**
 * isRedeem only changes the title and description in setUI and, for unregistered users, hides the
 * share controls.
 */
class InviteCodeDialog(private val isRedeem: Boolean = false) : DialogFragment() {

    private lateinit var rootView: View
    private lateinit var sharedPref: SharedPrefUtils
    private lateinit var mContext: Context
    /**
     * Set on a share tap and cleared in onResume; onCancel reads it to choose the analytics event.
     */
    private var clicked = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.free_subscription, container, false)
        // Transparent window background, so only the inflated layout's own shape is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mContext = rootView.context
        sharedPref = SharedPrefUtils(mContext)
        // The fetch is asynchronous, so setUI below first shows the e-mail, then runs again once
        // the code arrives.
        if (sharedPref.inviteCode.isEmpty())
            getInviteCode()
        setUI()
        onClickListeners()
        requireContext().firebaseAnalytics("referral_invite_viewed")
        return rootView
    }

    private fun onClickListeners() {
        rootView.findViewById<RelativeLayout>(R.id.share_invite_code).setOnClickListener {
            // Falls back to the e-mail address while no invite code has been fetched
            val email = if (sharedPref.inviteCode.isEmpty()) getEmail(mContext) else sharedPref.inviteCode
            // Hides the share button while the chooser is open, which blocks repeat taps until
            // onResume brings it back.
            showProgress()
            mContext.firebaseAnalytics("share")
            clicked = true
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, activity?.getString(R.string.share_heading))
            intent.putExtra(Intent.EXTRA_TEXT, activity?.getString(R.string.share_text, email))
            startActivity(Intent.createChooser(intent, activity?.getString(R.string.share_using)))
            requireContext().firebaseAnalytics("referral_invite_shared")
            mContext.triggerEvent(Triggers.CATEGORY_7_FAMILY_INVITED)
        }
    }

    private fun setUI() {
        // In redeem mode, a registered user sees both strings joined; an unregistered user sees
        // only the first string and loses the share section.
        if (isRedeem) {
            rootView.findViewById<TextView>(R.id.title).text = activity?.getString(R.string.invite_code)
            if (mContext.isUserRegistered())
                rootView.findViewById<TextView>(R.id.description).text =
                    activity?.getString(R.string.invite_code_not_possible) + activity?.getString(R.string.invite_code_explanation)
            else {
                rootView.findViewById<TextView>(R.id.description).text = activity?.getString(R.string.invite_code_not_possible)
                rootView.findViewById<TextView>(R.id.your_code_title).hide()
                rootView.findViewById<RelativeLayout>(R.id.share_invite_code).hide()
            }
        }
        // Falls back to the e-mail address while no code is cached.
        if (sharedPref.inviteCode.isEmpty())
            rootView.findViewById<TextView>(R.id.email).text = getEmail(mContext)
        else
            rootView.findViewById<TextView>(R.id.email).text = sharedPref.inviteCode
    }

    private fun getInviteCode() {
        // Unregistered users never call the function, so they keep the e-mail fallback.
        if (!mContext.isUserRegistered()) return
        showProgress()
        val data = hashMapOf("email" to getEmail(mContext))
        FirebaseFunctions.getInstance()
            .getHttpsCallable("getInviteCode")
            .call(data)
            .addOnSuccessListener {
                // The callable's result is read as a map; the string form of its "inviteCode"
                // entry is cached and setUI is rerun to show it.
                val result = it.data as HashMap<*, *>
                sharedPref.inviteCode = result["inviteCode"].toString()
                setUI()
                hideProgress()
            }
            .addOnFailureListener {
                // On failure nothing is cached, so the fetch is tried again the next time the
                // dialog opens.
                hideProgress()
            }
    }

    private fun showProgress() {
        rootView.findViewById<RelativeLayout>(R.id.share_invite_code).hide()
        rootView.findViewById<ProgressBar>(R.id.progressBar).show()
    }

    private fun hideProgress() {
        rootView.findViewById<ProgressBar>(R.id.progressBar).hide()
        rootView.findViewById<RelativeLayout>(R.id.share_invite_code).show()
    }

    override fun onResume() {
        // Returning from the share chooser resumes the fragment, so the button comes back once and
        // the flag is reset.
        if (clicked) {
            clicked = false
            hideProgress()
        }
        super.onResume()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A cancel that follows a share is not counted as a skip.
        if (!clicked)
            requireContext().firebaseAnalytics("referral_invite_skipped")
    }
}
