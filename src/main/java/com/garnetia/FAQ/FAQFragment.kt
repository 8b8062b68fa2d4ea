/*
 * Builds a map from each title to its answers out of two parallel resource arrays and hands it to
 * FAQSubsAdapter. The support button opens a wa.me chat link when a number is available, and
 * otherwise shows a toast.
 */
package com.garnetia.FAQ

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garnetia.R
import com.garnetia.db.DBUtil

/**
 * Support tab: the questions and answers, and a chat with support on the WhatsApp number from
 * remote config.
 */
class FAQFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_faq, container, false)
        val titles = resources.getStringArray(R.array.faq_titles)
        // faq_answers is a typed array of string-array resource ids, matched to the titles by
        // index. For example, the answer lines for title 2 come from the array at index 2. The
        // typed array must be recycled after use.
        val answers = resources.obtainTypedArray(R.array.faq_answers)
        val data = HashMap<String, Array<String>>()
        titles.forEachIndexed { index, title ->
            data[title] = resources.getStringArray(answers.getResourceId(index, 0))
        }
        answers.recycle()
        val list = rootView.findViewById<ExpandableListView>(R.id.faqList)
        list.setAdapter(FAQSubsAdapter(rootView.context, titles, data))

        rootView.findViewById<Button>(R.id.btnContactSupport).setOnClickListener {
            // Non-digits are stripped, so a number written with a plus sign, spaces or brackets
            // becomes plain digits for the link. A null or digit-free number leads to the toast
            // instead.
            val number = DBUtil.getWhatsAppSupportNumber().orEmpty().filter { it.isDigit() }
            // A launch error, such as no app being able to open the link, also falls through to
            // the toast.
            val opened = number.isNotEmpty() && try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number")))
                true
            } catch (e: Exception) {
                false
            }
            if (!opened) {
                Toast.makeText(rootView.context, getString(R.string.faq_support_unavailable), Toast.LENGTH_SHORT).show()
            }
        }
        return rootView
    }
}
