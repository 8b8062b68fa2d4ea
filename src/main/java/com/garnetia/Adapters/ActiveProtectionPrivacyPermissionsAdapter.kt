/*
 * Binds a list of ActivePermission items into RecyclerView rows. Each row shows the permission's
 * icon, its name and a required-or-optional label. onCreateViewHolder inflates a row, and
 * ViewHolder looks up its three views once. onBindViewHolder then fills those views for each
 * position, so the list passed in sets both the row count and the content.
 */
package com.garnetia.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garnetia.R
import com.garnetia.activeprotection.models.ActivePermission

class ActiveProtectionPrivacyPermissionsAdapter(
    private val context: Context, private val items: List<ActivePermission>
) :
    RecyclerView.Adapter<ActiveProtectionPrivacyPermissionsAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.active_potection_row, parent, false)
        return ViewHolder(view)
    }

    /**
     * Glide loads imageIcon into the recycled ImageView. An exception from that call is caught, so
     * the name and the label are still set for this row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var permission: ActivePermission = items.get(position)

        try {
            Glide.with(context).load(permission.imageIcon).into(holder.imgProtectionIcon)
        } catch (ignore: Exception) {
        }

        holder.txtProtectionName.text = permission.name
        if (permission.isRequired) {
            holder.txtRequired.text = context.getString(R.string.required)
        } else {
            holder.txtRequired.text = context.getString(R.string.optional)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgProtectionIcon: ImageView
        val txtProtectionName: TextView
        val txtRequired: TextView

        /**
         * The lookups run once per holder, so binding a recycled row reuses these references
         * instead of searching the layout again.
         */
        init {
            imgProtectionIcon = itemView.findViewById(R.id.imgProtectionIcon)
            txtProtectionName = itemView.findViewById(R.id.txtProtectionName)
            txtRequired = itemView.findViewById(R.id.txtRequired)
        }
    }

}
