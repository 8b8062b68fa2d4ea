/*
 * Inflates the add-user-info bottom sheet and holds its root and five views as typed properties.
 * The constructor is private, so the companion's inflate is the way an instance is made, and
 * callers show root in the sheet.
 */
package com.garnetia.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.garnetia.R
import com.hbb20.CountryCodePicker

/**
 * View binding of layout bottomsheet_layout_add_userinfo (written by hand: the Maven build has
 * no binding generator).
 */
class BottomsheetLayoutAddUserinfoBinding private constructor(
    val root: View,
    val rlroot: View,
    val name: EditText,
    val mobile: EditText,
    val ccp: CountryCodePicker,
    val btnUpdateUserInfo: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): BottomsheetLayoutAddUserinfoBinding {
            // With a null parent, the root's XML layout params are not applied, so the caller's
            // container decides the size when root is attached.
            val root = inflater.inflate(R.layout.bottomsheet_layout_add_userinfo, null, false)
            // Views are matched to constructor parameters by position, so this order must follow
            // the parameter list, and each id must exist under root.
            return BottomsheetLayoutAddUserinfoBinding(
                root,
                root.findViewById(R.id.rlroot),
                root.findViewById(R.id.name),
                root.findViewById(R.id.mobile),
                root.findViewById(R.id.ccp),
                root.findViewById(R.id.btnUpdateUserInfo)
            )
        }
    }
}
