/*
 * Binds a list of review items to inflated row_user_reviews rows in a RecyclerView, one row per
 * list entry. Each row shows the item's initials, name and description and tints a circle image
 * with the item's color.
 */
package com.garnetia.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.HammerApp
import com.garnetia.NudgeBilling.UserReviewsViewModel
import com.garnetia.R

class UserReviewsAdapter(private val mList: List<UserReviewsViewModel>) :
    RecyclerView.Adapter<UserReviewsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_user_reviews, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ItemsViewModel = mList[position]

        holder.txtInitials.text = ItemsViewModel.initials
        holder.txtDescriptions.text = ItemsViewModel.description
        holder.txtName.text = ItemsViewModel.name
        // The item's color is a color resource id resolved through the application context.
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same drawable.
        DrawableCompat.setTint(holder.imgCircle.drawable.mutate(), ContextCompat.getColor(HammerApp.applicationContext(),ItemsViewModel.color))

    }

    override fun getItemCount(): Int {
        return mList.size
    }

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {

        val txtInitials: TextView = itemView.findViewById(R.id.txtInitials)
        val txtDescriptions: TextView = itemView.findViewById(R.id.txtDescriptions)
        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val imgCircle: ImageView = itemView.findViewById(R.id.imgCircle)
    }
}
