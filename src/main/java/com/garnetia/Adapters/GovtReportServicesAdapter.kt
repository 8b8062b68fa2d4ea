/*
 * Shows a list of ReportGovtServicesMoDel items as RecyclerView rows inflated from trackitemrow,
 * each filled with the item's image resource, title and description. A tap on a row passes that
 * row's item to the lambda wrapped in OnClickListener, so the caller decides what a tap does. The
 * adapter only reads the list, and getItemCount reports its size.
 */
package com.garnetia.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garnetia.R
import com.garnetia.models.ReportGovtServicesMoDel

class GovtReportServicesAdapter(
    private val mList: List<ReportGovtServicesMoDel>,
    private val onClickListener: OnClickListener
) :
    RecyclerView.Adapter<GovtReportServicesAdapter.ViewHolder>() {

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
        // The listener is replaced on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            onClickListener.onClick(ItemsViewModel)
        }
    }


    override fun getItemCount(): Int {
        return mList.size
    }

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imgLogo)
        val textView: TextView = itemView.findViewById(R.id.txtTitle)
        val description: TextView = itemView.findViewById(R.id.txtDescription)

    }

    class OnClickListener(val clickListener: (item: ReportGovtServicesMoDel) -> Unit) {
        fun onClick(item: ReportGovtServicesMoDel) {
            clickListener(item)
        }
    }
}
