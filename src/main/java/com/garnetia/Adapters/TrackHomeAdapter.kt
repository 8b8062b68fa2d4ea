/*
 * Shows a list of TrackHomeModel items as RecyclerView rows inflated from trackitemrow, setting
 * each row's image resource, title and description. A tap hands the bound item to the lambda held
 * by OnClickListener, so the caller supplies both the data and the click behaviour. The adapter
 * only reads the list, and getItemCount returns its size.
 */
package com.garnetia.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garnetia.R
import com.garnetia.models.TrackHomeModel

class TrackHomeAdapter(private val mList: List<TrackHomeModel>, private val onClickListener: OnClickListener) :
    RecyclerView.Adapter<TrackHomeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.trackitemrow, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ItemsViewModel = mList[position]
        holder.imageView.setImageResource(ItemsViewModel.image)
        holder.textView.text = ItemsViewModel.text
        holder.description.text = ItemsViewModel.description
        // The click listener is set again on each bind, so a recycled row reports the item now
        // bound to it rather than the one it showed earlier.
        holder.itemView.setOnClickListener {
            onClickListener.onClick(ItemsViewModel)
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * The view lookups run once per holder rather than on every bind.
     */
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imgLogo)
        val textView: TextView = itemView.findViewById(R.id.txtTitle)
        val description : TextView = itemView.findViewById(R.id.txtDescription)
    }

    class OnClickListener(val clickListener: (item: TrackHomeModel) -> Unit) {
        fun onClick(item: TrackHomeModel) {
            clickListener(item)
        }
    }
}
