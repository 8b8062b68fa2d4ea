/*
 * RecyclerView adapter that shows each TimeModel of a fixed list as one row of time_layout. It
 * writes the model's text field, as a string, into title_str. The row count is the list size, so
 * an empty list shows no rows.
 */
package com.garnetia.reminder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.R
import com.garnetia.models.TimeModel

class DataAdapter(private val list: List<TimeModel>) :
    RecyclerView.Adapter<DataAdapter.ViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.time_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.txt.text = list[position].text.toString()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The TextView is looked up once, when the holder is created, and reused on every rebind.
         */
        val txt: TextView = itemView.findViewById(R.id.title_str)


    }
}
