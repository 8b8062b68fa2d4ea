/*
 * First onboarding step: collects a name, stores it through DBUtil and moves the pager to step 1.
 * The button's enabled state follows the text field and turns off whenever the field is empty.
 */
package com.garnetia.onboardingquestionaire

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.garnetia.R
import com.garnetia.db.DBUtil

class QuestionOneFragment : Fragment() {
    private var layoutView: View? = null
    private var txtAddName: Button? = null
    private var etName: EditText? = null
    private var etTil: TextInputLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        layoutView = inflater.inflate(R.layout.fragment_question_one, container, false)
        etName = layoutView?.findViewById(R.id.etName)
        etTil = layoutView?.findViewById(R.id.etTil)
        txtAddName = layoutView?.findViewById(R.id.txtAddName)

        txtAddName?.setOnClickListener {
            // The name is stored as typed, without trimming; a name of only spaces passes, since
            // the watcher checks length, not content.
            DBUtil.setName(etName?.text.toString())
            (activity as OnboardingQuestionaireActivity?)?.changeViewPagerPosition(step = 1)
        }

        etName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on each edit, so clearing the field disables the button again.
                txtAddName?.isEnabled = s.toString().isNotEmpty()
            }
        })

        return layoutView
    }
}
