/*
 * Second onboarding step: collects a phone number through a country code picker bound to the input
 * field, greets the user by the name saved in the previous step, and on a valid number stores it
 * and moves the pager to step 2. Validation happens only when the button is pressed; typing hides
 * any earlier error, and the button is enabled whenever the field has text.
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
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.garnetia.R
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.db.DBUtil
import com.hbb20.CountryCodePicker

class QuestionTwoFragment : Fragment() {
    private var layoutView: View? = null
    private var txtAddName: Button? = null
    private var etMobile: EditText? = null
    private var etTil: TextInputLayout? = null
    private var txtWelcome: TextView? = null
    private var txtError: TextView? = null
    private var ccp: CountryCodePicker? = null
    private var mDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layoutView = inflater.inflate(R.layout.fragment_question_two, container, false)
        etMobile = layoutView?.findViewById(R.id.etMobile)
        txtWelcome = layoutView?.findViewById(R.id.txtWelcome)
        txtError = layoutView?.findViewById(R.id.txtError)
        ccp = layoutView?.findViewById(R.id.ccp) as CountryCodePicker?
        ccp?.registerCarrierNumberEditText(etMobile)
        etTil = layoutView?.findViewById(R.id.etTil)
        txtAddName = layoutView?.findViewById(R.id.txtAddName)

        txtAddName?.setOnClickListener {
            // isValidFullNumber is the picker's check of the registered field against the selected
            // country; a failed check shows the error text and stays on this step.
            if (ccp != null && ccp?.isValidFullNumber!!) {
                ccp?.let {
                    txtError?.hide()
                    txtError?.text = ""
                    setRedirection()
                }
            } else {
                txtError?.show()
                txtError?.text = getString(R.string.entervalidnum)
            }
        }



        etMobile?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                txtError?.hide()
                txtError?.text = ""
            }

            override fun afterTextChanged(s: Editable?) {
                txtAddName?.isEnabled = s.toString().isNotEmpty()
            }
        })

        return layoutView
    }

    /**
     * Stores two forms: the trimmed local number, and the selected code with a plus prefixed to
     * the untrimmed field text, so "+1" and "5550100" give "+15550100".
     */
    fun setRedirection() {
        DBUtil.setcountryLessUserNumber(
            etMobile?.text.toString().trim()
        )
        DBUtil.setNumber("${ccp?.selectedCountryCodeWithPlus}${etMobile?.text}")
        (activity as OnboardingQuestionaireActivity?)?.changeViewPagerPosition(step = 2)
    }

    /**
     * The greeting is refreshed on every resume, so it picks up a name saved in step one after
     * this page was created.
     */
    override fun onResume() {
        super.onResume()
        txtWelcome?.text =
            activity?.resources?.getString(R.string.welcome_adeline, DBUtil.getName())
    }
}
