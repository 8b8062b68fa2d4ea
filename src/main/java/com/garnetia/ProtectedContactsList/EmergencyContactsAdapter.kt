/*
 * Shows a list of emergency contacts as cards, each with a name, the phone text, and an oval
 * avatar holding the contact's initials in a muted colour chosen by row position. Tapping a card
 * hands the contact to the supplied OnClickListener. The row's menu opens the edit screen with the
 * contact's fields, or a delete confirmation that rewrites the list stored in SharedPrefUtils,
 * reloads this adapter and fires the callback. addUserInfo and sendfinalMessage collect the user's
 * own name and number through DBUtil and then send an SMS to a contact. mContext and sharedPref
 * are first set in onCreateViewHolder, so these flows need at least one row to have been created.
 */
package com.garnetia.ProtectedContactsList

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garnetia.EmergencyContacts.EditEmergencyContact
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.dismissDialog
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.notifyEmergencyContactOnSMS
import com.garnetia.Utils.setAlertDialog
import com.garnetia.Utils.show
import com.garnetia.Utils.snack
import com.garnetia.Utils.toast
import com.garnetia.databinding.BottomsheetLayoutAddUserinfoBinding
import com.garnetia.db.DBUtil

import java.util.Locale

class EmergencyContactsAdapter(
    private val onClickListener: OnClickListener
) : RecyclerView.Adapter<EmergencyContactsAdapter.MyViewHolder>() {

    /**
     * Backing list for every row; addEmergencyContacts replaces its contents wholesale.
     */
    private val contacts = ArrayList<EmergencyContactItem>()

    /**
     * Reassigned from the parent each time a holder is created; any method using it before the
     * first onCreateViewHolder throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    private lateinit var sharedPref: SharedPrefUtils

    /**
     * Invoked only after a deletion has been saved and the list reloaded, so the owner can react
     * to the shorter list.
     */
    var callback: MyAdapterCallback? = null

    /**
     * Wraps a lambda so the owner decides what a card tap does; it receives the contact bound to
     * that row.
     */
    class OnClickListener(val clickListener: (contact: EmergencyContactItem) -> Unit) {
        fun onClick(contact: EmergencyContactItem) = clickListener(contact)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var main: CardView = view.findViewById(R.id.main)
        var name: TextView = view.findViewById(R.id.name)
        var phone: TextView = view.findViewById(R.id.phone)
        var imageContact: TextView = view.findViewById(R.id.imageContact)
        var contextMenu: ImageView = view.findViewById(R.id.contextMenu)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_emergency_contact,
                parent,
                false
            )
        // Every holder shares the RecyclerView's context, so overwriting these fields on each
        // creation keeps the same context.
        mContext = parent.context
        sharedPref = SharedPrefUtils(mContext)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }


    override fun onBindViewHolder(
        view: MyViewHolder,
        position: Int
    ) {
        val contact = contacts[position]
        // The "code number" format with a single space is what deleteDialog compares against, e.g.
        // countryCode "+1" and phoneNumber "5550100" give "+1 5550100".
        view.phone.text = "${contact.countryCode} ${contact.phoneNumber}"
        view.name.text = contact.name
        view.main.setOnClickListener { onClickListener.onClick(contact) }
        // The popup gets the phone TextView itself because deletion matches on its current text
        // rather than on the contact object.
        view.contextMenu.setOnClickListener {
            showPopup(
                view.contextMenu, view.name.text, view.phone.text,
                view.phone, contact.notifyStatus, contact
            )
        }

        val initials = getInitials(view.name.text.toString())
        view.imageContact.text = initials
        // Colour comes from the adapter position, so after a delete the rows below shift and take
        // the colour of their new positions.
        val backgroundColor = getColorForPosition(position)

        val shape = GradientDrawable().apply {
            this.shape = GradientDrawable.OVAL
            setColor(backgroundColor)
        }
        view.imageContact.background = shape

    }


    //send message on number
    fun sendfinalMessage(contact: EmergencyContactItem, view: View) {
        view.show()
        mContext.firebaseAnalytics("notify_emergency_contact")
        // Only spaces are removed before joining, e.g. "+44" and "7700 900123" give
        // "+447700900123"; other separators stay in.
        val number = "${contact.countryCode}${
            contact.phoneNumber.replace(
                " ", ""
            )
        }"


        //for sendSMS
        val message = mContext.getString(R.string.notifybysms, contact.name)

        mContext.notifyEmergencyContactOnSMS(
            number,
            message,
            101, true, true
        )

        // The toast and the success event follow the send call directly, without reading anything
        // returned from it.
        mContext.toast(
            mContext.getString(R.string.notifybysmssuccessfully, contact.name)
        )
        view.hide()
        mContext.firebaseAnalytics("notify_emergency_contact_success")
    }


    /**
     * Collects the user's own name and number in a bottom sheet, saves them through DBUtil, and
     * then notifies the given contact by SMS.
     */
    fun addUserInfo(contact: EmergencyContactItem, view: View) {


        val bottomSheetDialogAddUserInfo = BottomSheetDialog(
            mContext,
            R.style.AppBottomSheetDialogThemeFakeShutdown,
        )

        val inflater: LayoutInflater = LayoutInflater.from(mContext)
        val layoutAddUserInfoBinding = BottomsheetLayoutAddUserinfoBinding.inflate(inflater)
        bottomSheetDialogAddUserInfo.setContentView(layoutAddUserInfoBinding.root)
        // Back presses and outside taps cannot close the sheet; it closes only when the number is
        // saved, either directly or through the confirmation dialog.
        bottomSheetDialogAddUserInfo.setCancelable(false)
        // Links the country picker to the mobile field so isValidFullNumber checks that field's
        // digits against the selected country.
        layoutAddUserInfoBinding.ccp.registerCarrierNumberEditText(layoutAddUserInfoBinding.mobile)
        layoutAddUserInfoBinding.btnUpdateUserInfo.setOnClickListener {
            // The name is checked without trimming, so a name made only of spaces passes this
            // check.
            if (layoutAddUserInfoBinding.name.text.isEmpty()) {
                layoutAddUserInfoBinding.rlroot.snack(
                    mContext.getString(R.string.enter_contact_name),
                    false
                )
                return@setOnClickListener

            }
            if (layoutAddUserInfoBinding.mobile.text.isEmpty()) {
                layoutAddUserInfoBinding.rlroot.snack(
                    mContext.getString(R.string.enter_phone_number),
                    false
                )
                return@setOnClickListener

            }
            // A valid number is stored three ways: the raw name, the trimmed local number, and the
            // dial code prefixed to it, e.g. "+44" with " 7700900123 " stores "+447700900123".
            if (layoutAddUserInfoBinding.ccp.isValidFullNumber) {


                DBUtil.setName(
                    layoutAddUserInfoBinding.name.text.toString()
                )

                DBUtil.setcountryLessUserNumber(
                    layoutAddUserInfoBinding.mobile.text.toString().trim()
                )


                DBUtil.setNumber(
                    layoutAddUserInfoBinding.ccp.selectedCountryCodeWithPlus +
                            layoutAddUserInfoBinding.mobile.text.toString().trim()
                )

                sendfinalMessage(contact, view)
                bottomSheetDialogAddUserInfo.dismiss()


            } else {
                // An invalid number is not rejected outright; the user is asked whether to save
                // and send it anyway.
                alertDialog(
                    bottomSheetDialogAddUserInfo,
                    layoutAddUserInfoBinding.name.text.toString(),
                    layoutAddUserInfoBinding.mobile.text.toString().trim(),
                    layoutAddUserInfoBinding.ccp.selectedCountryCodeWithPlus +
                            layoutAddUserInfoBinding.mobile.text.toString().trim(), contact,
                    view
                )
            }
        }
        bottomSheetDialogAddUserInfo.show()
    }

    /**
     * "Yes" stores the same three values as the valid path, sends the message and closes both
     * dialogs; "No" closes only this alert, leaving the bottom sheet open for correction.
     */
    private fun alertDialog(
        bottomSheetDialogAddUserInfo: BottomSheetDialog,
        name: String,
        countryLessNumber: String,
        userNumber: String,
        contact: EmergencyContactItem,
        view: View
    ) {
        // Declared var so each click handler can replace mDialog with the result of dismissDialog.
        var (mDialog: AlertDialog?, twoBtn) = mContext.setAlertDialog(
            mContext.getString(R.string.invalid_phone),
            mContext.getString(R.string.invalid_phone_description),
            mContext.getString(R.string.no),
            mContext.getString(R.string.yes)
        )
        val btnCan = twoBtn.first
        val btnOk = twoBtn.second
        btnCan.setOnClickListener {
            mDialog = mDialog.dismissDialog()
        }
        btnOk.setOnClickListener {
            DBUtil.setName(
                name
            )
            DBUtil.setcountryLessUserNumber(
                countryLessNumber.trim()
            )

            DBUtil.setNumber(
                userNumber
            )

            sendfinalMessage(contact, view)
            mDialog = mDialog.dismissDialog()
            bottomSheetDialogAddUserInfo.dismiss()
        }
        mDialog?.show()
    }


    /**
     * Takes the first letter of the first and last words, e.g. "  ada  lovelace king " gives "AK"
     * and "Ada" gives "A".
     */
    fun getInitials(name: String): String {
        val words = name.trim().split("\\s+".toRegex())
        val initialsBuilder = StringBuilder()

        // A blank name splits into one empty word, so indexing its first character throws and is
        // caught, leaving the initials empty.
        try {
            if (words.isNotEmpty()) {
                // Take the first character of the first word
                initialsBuilder.append(words[0][0])

                if (words.size > 1) {
                    // Take the first character of the last word
                    initialsBuilder.append(words[words.size - 1][0])
                }
            }
        } catch (e: Exception) {

        }



        // Uppercasing uses the device locale, so results can differ between locales for some
        // letters.
        return initialsBuilder.toString().uppercase(Locale.getDefault())
    }


    /**
     * The colour depends only on position, so a row keeps its colour across rebinds.
     */
    fun getColorForPosition(itemPosition: Int): Int {
        val baseColors = listOf(
            Color.parseColor("#FF5252"), // Red
            Color.parseColor("#FF4081"), // Pink
            Color.parseColor("#E040FB"), // Purple
            Color.parseColor("#7C4DFF"), // Deep Purple
            Color.parseColor("#536DFE"), // Indigo
            Color.parseColor("#448AFF"), // Blue
            Color.parseColor("#40C4FF"), // Light Blue
            Color.parseColor("#18FFFF"), // Cyan
            Color.parseColor("#64FFDA"), // Teal
            Color.parseColor("#69F0AE")  // Green
        )
        // Colours repeat every ten rows, e.g. position 12 uses index 2.
        val colorIndex = itemPosition % baseColors.size
        val baseColor = baseColors[colorIndex]

        val hsv = FloatArray(3)
        Color.colorToHSV(baseColor, hsv)
        // Saturation and value are mapped from 0..1 into 0.2..0.6, e.g. a fully saturated colour
        // drops to 0.6, giving darker, muted avatars.
        hsv[1] = 0.2f + 0.4f * hsv[1] // keep saturation low
        hsv[2] = 0.2f + 0.4f * hsv[2] // keep value low

        return Color.HSVToColor(hsv)
    }


    /**
     * Does not notify the RecyclerView; callers must trigger a refresh themselves, as deleteDialog
     * does.
     */
    fun addEmergencyContacts(newContacts: List<EmergencyContactItem>) {
        this.contacts.clear()
        this.contacts.addAll(newContacts)
    }

    private fun showPopup(
        v: View, name: CharSequence, phone: CharSequence, txtPhone: TextView,
        notifyStatus: Boolean?, contact: EmergencyContactItem?
    ) {
        Log.v("context meny", "on show popup")
        // Wraps the anchor's context in the PopupMenu style so the menu takes that theme.
        val wrapper = ContextThemeWrapper(v.context, R.style.PopupMenu)
        val popup =
            PopupMenu(
                wrapper,
                v
            ) //Creating the instance of PopupMenu
        popup.menuInflater.inflate(
            R.menu.emergency_popup_menu,
            popup.menu
        ) //Inflating the Popup using xml file
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Returning true marks the click as handled; any other item returns false.
                R.id.delete_emergency_contact -> {
                    deleteDialog(txtPhone)
                    true
                }

                R.id.edit_emergency_contact -> {
                    // The contact's name, phone, country code and notify status travel as extras
                    // to the edit screen.
                    val intent = Intent(mContext, EditEmergencyContact::class.java)
                    intent.putExtra("name", contact?.name)
                    intent.putExtra("phone", contact?.phoneNumber)
                    intent.putExtra("countryCode", contact?.countryCode)
                    intent.putExtra("notifyStatus", notifyStatus)
                    mContext.startActivity(intent)
                    true
                }

                else -> false
            }
        }

        popup.show() //showing popup menu
    }

    /**
     * Asks for confirmation, then removes the contact by matching the displayed phone text against
     * every stored contact and reloads the adapter from the filtered list.
     */
    private fun deleteDialog(txtPhone: TextView?) {

        val (mDialog, twoBtn) = mContext.setAlertDialog(
            mContext.getString(R.string.delete_contact),
            mContext.getString(R.string.delete_contact_warning, txtPhone?.text.toString()),
            mContext.getString(R.string.cancel),
            mContext.getString(R.string.sure)
        )
        val btnCan = twoBtn.first
        val btnOk = twoBtn.second
        btnCan.setOnClickListener {
            mDialog.dismiss()
        }
        btnOk.setOnClickListener {
            mDialog.dismiss()

            //delete contact
            val emergencyContacts = sharedPref.emergencyContacts

            // Keeps the stored contacts whose "code number" text differs from the row's, so only
            // this row's contact (and exact duplicates of it) is dropped.
            val newEmList = ArrayList<EmergencyContactItem>()
            for (contact in emergencyContacts) {
                if (txtPhone!!.text.toString() != "${contact.countryCode} ${contact.phoneNumber}") {
                    newEmList.add(contact)
                }
            }

            // The filtered list is saved first so the stored contacts and the rows shown hold the
            // same entries.
            sharedPref.addEmergencyContacts(newEmList)

            contacts.clear()
            addEmergencyContacts(newEmList)
            // A full refresh rebinds every row, so positions and avatar colours are recalculated
            // for the remaining contacts.
            notifyDataSetChanged()

            callback?.onClick()
            mContext.toast(mContext.getString(R.string.done), false)
        }
        mDialog.show()
    }

    /**
     * Implemented by the owner to hear about completed deletions through callback.
     */
    interface MyAdapterCallback {
        fun onClick()
    }

}
