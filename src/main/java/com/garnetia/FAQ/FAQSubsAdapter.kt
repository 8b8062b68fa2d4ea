/*
 * Group rows read their titles by position. Child rows look up the title's answer array in the
 * map. Ids are plain positions, which is why hasStableIds returns false.
 */
package com.garnetia.FAQ

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

/**
 * Expandable list of questions: one group per title, its children are the answer lines stored for
 * that title. Rows are inflated fresh when no view is given to reuse.
 */
class FAQSubsAdapter(
    private val context: Context,
    private val titles: Array<String>,
    private val data: HashMap<String, Array<String>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = titles.size

    /**
     * A title missing from the map gives zero children, so its group expands to nothing.
     */
    override fun getChildrenCount(groupPosition: Int): Int = data[titles[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = titles[groupPosition]

    /**
     * The non-null assertion holds only for positions that getChildrenCount counted. That count is
     * zero for titles missing from the map, so they have no children to fetch.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        data[titles[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids repeat across groups, which works only because the ids are declared unstable.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = getGroup(groupPosition) as String
        return view
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?
    ): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = getChild(groupPosition, childPosition) as String
        return view
    }

    /**
     * Answers are read-only text, so they cannot be selected.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false
}
