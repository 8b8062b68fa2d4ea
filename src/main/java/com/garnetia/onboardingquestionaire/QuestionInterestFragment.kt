/*
 * Lets the user pick any number of four reasons for using the app, then reports the choice and
 * advances the onboarding pager. Each option's click handler flips its own boolean flag, swaps the
 * end tick drawable and background, toggles the option's text in appUsageReasonList and re-checks
 * whether Next is enabled, so the flags and the list change together on every click. Pressing Next
 * joins the list with ", ", sends it to the addUpdatedUserInfo callable function, logs an
 * onboarding_usage_reason analytics event with the same string, and moves the pager to step 4.
 */
package com.garnetia.onboardingquestionaire

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import com.garnetia.R
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getCountryName
import com.garnetia.Utils.getEmail
import com.garnetia.models.UserAddUpdateInfo.Data
import org.json.JSONObject

class QuestionInterestFragment : Fragment() {
    private var layoutView: View? = null
    private var txtNext: Button? = null
    private var radioOne: CheckedTextView? = null
    private var radioTwo: RadioButton? = null
    private var radioThree: RadioButton? = null
    private var radioFour: RadioButton? = null
    /**
     * Selected option texts in the order they were picked: clicking A, then C, then A leaves [C],
     * while C then A leaves [C, A], sent as "C, A".
     */
    val appUsageReasonList = mutableListOf<String>()
    /**
     * Checked state lives in these flags and is never read back from the widgets; each flag is
     * flipped only by its own click handler.
     */
    private var radioOneChecked = false
    private var radioTwoChecked = false
    private var radioThreeChecked = false
    private var radioFourChecked = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        layoutView = inflater.inflate(R.layout.fragment_question_interest, container, false)
        txtNext = layoutView?.findViewById(R.id.txtNext)
        radioOne = layoutView?.findViewById(R.id.radioOne)
        radioTwo = layoutView?.findViewById(R.id.radioTwo)
        radioThree = layoutView?.findViewById(R.id.radioThree)
        radioFour = layoutView?.findViewById(R.id.radioFour)
        // Clicks alternate: the first shows the tick and border drawable, the next clears all
        // compound drawables and paints a flat gray background, and so on.
        radioOne?.setOnClickListener {
            if (radioOneChecked.not()) {
                radioOne?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    activity?.resources?.getDrawable(R.drawable.radiotick), null,
                )
                radioOne?.setBackgroundResource(R.drawable.radio_group_border)
                radioOneChecked = true
            } else {
                radioOne?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    null, null,
                )

                // The color is applied only while attached to an activity; when activity is null
                // the old background stays, but the flag below still becomes false.
                activity?.resources?.getColor(R.color.toolbar_gray)?.let { color ->
                    radioOne?.setBackgroundColor(
                        color,
                    )
                }
                radioOneChecked = false
            }
            toggleItemInList(radioOne?.text.toString())
            setNextButtonEnable()
        }
        radioTwo?.setOnClickListener {
            if (radioTwoChecked.not()) {
                radioTwo?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    activity?.resources?.getDrawable(R.drawable.radiotick), null,
                )
                radioTwo?.setBackgroundResource(R.drawable.radio_group_border)
                radioTwoChecked = true
            } else {
                radioTwo?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    null, null,
                )

                activity?.resources?.getColor(R.color.toolbar_gray)?.let { color ->
                    radioTwo?.setBackgroundColor(
                        color,
                    )
                }
                radioTwoChecked = false
            }
            toggleItemInList(radioTwo?.text.toString())
            setNextButtonEnable()
        }
        radioThree?.setOnClickListener {
            if (radioThreeChecked.not()) {
                radioThree?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    activity?.resources?.getDrawable(R.drawable.radiotick), null,
                )
                radioThree?.setBackgroundResource(R.drawable.radio_group_border)
                radioThreeChecked = true
            } else {
                radioThree?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    null, null,
                )

                activity?.resources?.getColor(R.color.toolbar_gray)?.let { color ->
                    radioThree?.setBackgroundColor(
                        color,
                    )
                }
                radioThreeChecked = false
            }
            toggleItemInList(radioThree?.text.toString())
            setNextButtonEnable()
        }
        radioFour?.setOnClickListener {
            if (radioFourChecked.not()) {
                radioFour?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    activity?.resources?.getDrawable(R.drawable.radiotick), null,
                )
                radioFour?.setBackgroundResource(R.drawable.radio_group_border)
                radioFourChecked = true
            } else {
                radioFour?.setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    null, null,
                )

                activity?.resources?.getColor(R.color.toolbar_gray)?.let { color ->
                    radioFour?.setBackgroundColor(
                        color,
                    )
                }
                radioFourChecked = false
            }
            toggleItemInList(radioFour?.text.toString())
            setNextButtonEnable()
        }
        // The server call is started but not awaited, so the pager moves on whatever its result;
        // the analytics string repeats the join used in the request.
        txtNext?.setOnClickListener {
            updateUserInterestOnServer()
            var appReasonString = appUsageReasonList?.joinToString(", ")
            val bundle = Bundle()
            bundle.putString("action", appReasonString)
            bundle.putString("country", activity?.applicationContext?.let { getCountryName(it) })
            activity?.let { firebaseAnalytics(it, "onboarding_usage_reason", bundle) }
            (activity as OnboardingQuestionaireActivity?)?.changeViewPagerPosition(step = 4)
        }
        return layoutView
    }

    /**
     * True when at least one of the four flags is set; it runs after every toggle, so deselecting
     * the last option disables Next again. Until the first click the button keeps the enabled
     * state the layout gives it.
     */
    fun setNextButtonEnable() {
        txtNext?.isEnabled =
            radioOneChecked == true || radioTwoChecked == true || radioThreeChecked == true || radioFourChecked == true
    }

    /**
     * Uses the option text as the key: present means remove, absent means append at the end. Two
     * options with the same text would share one entry.
     */
    fun toggleItemInList(item: String) {
        if (appUsageReasonList.contains(item)) {
            appUsageReasonList.remove(item)
        } else {
            appUsageReasonList.add(item)
        }
    }

    /**
     * Builds the payload with a fixed action label, the comma-joined reasons, the user's email and
     * an empty emergency contact list. If the fragment is detached, the safe call yields null and
     * toString() turns it into the text "null".
     */
    fun updateUserInterestOnServer() {
        val updatedUserInfo = Data(
            action = "App Usage Reason",
            appUsageReason = appUsageReasonList.joinToString(", "),
            email = this.activity?.getEmail().toString(),
            emergencyContactsList = listOf(),
        )
        // The payload is turned into a JSON string by Gson and then into a JSONObject, the form
        // passed to the callable.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("addUpdatedUserInfo")
            .call(JSONObject(Gson().toJson(updatedUserInfo)))
            .addOnCompleteListener { task ->
                try {
                    Log.d("errror", task.result.data.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }.addOnFailureListener {
                // Nothing is retried and the user is not told of the failure.
                it.localizedMessage?.let { message -> Log.e("errror", message) }
            }
    }

}
