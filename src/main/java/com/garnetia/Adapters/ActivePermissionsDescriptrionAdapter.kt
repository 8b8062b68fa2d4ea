/*
 * Shows a fixed list of Description items in a RecyclerView, one row each with its title and
 * description text. onCreateViewHolder inflates a row and its ViewHolder finds both text views,
 * then onBindViewHolder copies the item at the given position into them.
 */
package com.garnetia.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.R
import com.garnetia.activeprotection.models.Description

class ActivePermissionsDescriptrionAdapter(private val mList: List<Description>) :
    RecyclerView.Adapter<ActivePermissionsDescriptrionAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row to itself.
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.active_permissions_descriptions_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val desc = mList[position]
        holder.txtTitle.text = desc.title
        holder.txtDesc.text = desc.description
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        /**
         * Both views are looked up once per holder, so binding only sets text.
         */
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        val txtDesc: TextView = itemView.findViewById(R.id.txtDesc)

    }

}
