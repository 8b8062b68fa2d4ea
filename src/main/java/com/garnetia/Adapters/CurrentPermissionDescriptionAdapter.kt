/*
 * Shows a permission's list of Descriptions in a RecyclerView, one row per entry with a title and
 * description text. The list is kept as given, and its size is the row count. Each bind copies one
 * entry's title and description into the holder's two TextViews, which are found once when the
 * holder is made.
 */
package com.garnetia.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garnetia.R
import com.garnetia.activeprotection.models.Descriptions

class CurrentPermissionDescriptionAdapter(
    private val mList: List<Descriptions>
) :
    RecyclerView.Adapter<CurrentPermissionDescriptionAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.active_permissions_descriptions_row, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var desc: Descriptions = mList.get(position)
        // setText on a recycled row replaces whatever text the previous position left.
        holder.txtTitle.setText(desc.title)
        holder.txtDesc.setText(desc.description)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView
        val txtDesc: TextView

        init {
            txtTitle = itemView.findViewById(R.id.txtTitle)
            txtDesc = itemView.findViewById(R.id.txtDesc)
        }
    }
}
