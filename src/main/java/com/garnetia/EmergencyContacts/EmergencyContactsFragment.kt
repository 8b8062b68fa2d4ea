/*
 * Shows the user's emergency contacts in a list, lets them add more through a bottom-sheet dialog,
 * and texts a contact when it is tapped. onCreateView builds the adapter and list, and opens the
 * add dialog at once when no contacts exist. Both onResume and the dialog's dismiss reload the
 * contacts from shared preferences into the adapter. If the host activity arrived with
 * goToEmergencyContacts set, the first reload that finds contacts highlights the home navigation
 * item and enables the activity's fake shutdown switch. Dismissing the add dialog also checks
 * whether the rate-us screen is due.
 */
package com.garnetia.EmergencyContacts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garnetia.Dialogs.AddContactDialog
import com.garnetia.Dialogs.RateUsDialog
import com.garnetia.Main.MainActivity
import com.garnetia.ProtectedContactsList.EmergencyContactsAdapter
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.daysDiff
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hasEmergencyContacts
import com.garnetia.Utils.hide
import com.garnetia.Utils.setDefaultDateAppReview
import com.garnetia.Utils.show
import com.garnetia.db.DBUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class EmergencyContactsFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var mContext: Context
    private var mAdapter: EmergencyContactsAdapter? = null
    private lateinit var sharedPref: SharedPrefUtils
    /**
     * Set in onCreateView when the activity's goToEmergencyContacts flag was true, and cleared
     * only after the home prompt is shown. While no contacts exist it stays true, so each later
     * reload tries the prompt again.
     */
    private var showHomeAsTarget = false

    /**
     * Open add contact dialog
     */
    private fun onClickListeners() {
        rootView.findViewById<FloatingActionButton>(R.id.add).setOnClickListener {
            mContext.firebaseAnalytics("click_addplus")
            openAddDialog()
        }
    }

    /**
     * Open add dialog
     */
    private fun openAddDialog() {
        val modalBottomSheet = AddContactDialog()
        // The listener runs on every dismissal, whether or not a contact was saved, so the list is
        // reloaded and the rate-us check runs each time.
        modalBottomSheet.setOnDismissListener {
            //Dismiss functions
            updateEmergencyContacts()
            loadRateUsDialog()
        }
        // activity!! throws if the fragment is no longer attached when this is called.
        modalBottomSheet.show(activity!!.supportFragmentManager, "addContactDialog")
    }

    /**
     * Update emergency contacts
     */
    private fun updateEmergencyContacts() {
        if (mAdapter != null) {
            // The adapter receives the full stored list each time, not just the newly added
            // contact.
            mAdapter?.addEmergencyContacts(sharedPref.getEmergencyContacts())
        }
        try {
            // Any exception from the refresh is swallowed so the home prompt below still gets its
            // chance.
            mAdapter?.notifyDataSetChanged()
        } catch (_: java.lang.Exception) {
        }
        if (showHomeAsTarget) {
            // The activity null check guards the MainActivity casts below, which would otherwise
            // throw after detach.
            if (mContext.hasEmergencyContacts() && activity != null) {
                (activity as MainActivity).enableFakeShutdownSwitch = true
                val prompt = MaterialTapTargetPrompt.Builder(activity as MainActivity)
                    .setTarget(R.id.nav_home)
                    .setPrimaryText("")
                    .setFocalColour(ContextCompat.getColor(mContext, R.color.background_black))
                    .setBackgroundColour(ContextCompat.getColor(mContext, R.color.accent_green))
                prompt.show()
                showHomeAsTarget = false
            }
        }
    }

    /**
     * Initial function on attach
     */
    override fun onAttach(context: Context) {
        // Runs before super.onAttach; safe calls skip the title and icon changes when those views
        // are not found.
        activity?.findViewById<Toolbar>(R.id.toolbar)?.title =
            getString(R.string.action_emergency_contacts)

        activity?.findViewById<ImageView>(R.id.questionMark)?.hide()
        super.onAttach(context)
    }

    /**
     * Initial function where everything starts here
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.emergency_contacts, container, false)
        mContext = rootView.context
        sharedPref = SharedPrefUtils(mContext)
        mAdapter = EmergencyContactsAdapter(EmergencyContactsAdapter.OnClickListener { notifyContact(it) })
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(mContext)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // The safe cast returns null for any other host, and resetting the flag keeps a later
        // recreation from arming the prompt again.
        if ((activity as? MainActivity)?.goToEmergencyContacts == true) {
            (activity as MainActivity).goToEmergencyContacts = false
            showHomeAsTarget = true
        }
        onClickListeners()

        // An empty contact list opens the add dialog straight away.
        if (!mContext.hasEmergencyContacts()) {
            openAddDialog()
        }
        // The blank space is sized to match the ad container. A height of 0, or a missing
        // container, leaves the offset view as the layout defines it.
        val navHeight = activity?.findViewById<FrameLayout>(R.id.ad_view_container)?.height ?: 0
        if (navHeight > 0) {
            setOffsetBannerView(navHeight)
        }
        return rootView
    }

    /**
     * On resume
     */
    override fun onResume() {
        // The list is reloaded on every resume, so it picks up contacts that changed while the
        // fragment was hidden.
        updateEmergencyContacts()
        super.onResume()
    }

    /**
     * Update offset banner view
     */
    fun setOffsetBannerView(height: Int) {
        val layoutParams = rootView.findViewById<View>(R.id.banner_offset_view).layoutParams
        layoutParams.height = height
        rootView.findViewById<View>(R.id.banner_offset_view).layoutParams = layoutParams
        rootView.findViewById<View>(R.id.banner_offset_view).show()
    }

    /**
     * A tap on a contact texts them that they were added; the user's own name and number are
     * asked first while unknown.
     */
    private fun notifyContact(contact: EmergencyContactItem) {
        val progress = rootView.findViewById<View>(R.id.notifyProgress)
        // If either the stored name or the stored number is null or empty, the adapter asks for
        // the user's details instead of sending.
        if (DBUtil.getName().isNullOrEmpty() || DBUtil.getNumber().isNullOrEmpty()) {
            mAdapter?.addUserInfo(contact, progress)
        } else {
            mAdapter?.sendfinalMessage(contact, progress)
        }
    }

    private fun loadRateUsDialog() {
        try {
            val currentCalendar: Calendar = Calendar.getInstance()
            // A null or malformed stored date makes parse throw. The outer catch then skips the
            // rate-us check silently.
            val dateToShow =
                SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(DBUtil.getDateToShowAppReview())
            val dateToShowCalendar: Calendar = Calendar.getInstance()
            dateToShowCalendar.time = dateToShow
            val daysDifference = daysDiff(currentCalendar, dateToShowCalendar)
            if (!sharedPref.getAppRated()) {
                val appReviewInAppDuration = DBUtil.getAppReviewInAppDuration()
                // The duration is a string. A non-numeric value throws and is caught. With a
                // stored "7", a difference of 8 shows the screen and 7 does not.
                if (daysDifference > appReviewInAppDuration.toInt()) {
                    // Runs 700 ms later on the main looper, outside the surrounding try, and
                    // does nothing once the fragment is no longer attached.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isAdded) return@postDelayed
                        requireContext().firebaseAnalytics("rateusdialog_shown")
                        startActivity(
                            Intent(
                                requireActivity(), RateUsDialog::class.java
                            )
                        )
                        setDefaultDateAppReview()
                    }, 700)

                }
            }
        } catch (_: Exception) {
        }
    }
}
