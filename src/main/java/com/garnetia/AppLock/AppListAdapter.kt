/*
 * Lists installed apps with a checkbox for each and keeps the stored set of locked package names
 * in step with those checkboxes. The activity supplies the list through addApps, which reports
 * back through AppListCallbacks. Each bind reads the stored set to set its checkbox, and each
 * toggle rewrites that set through SharedPrefUtils.
 */
package com.garnetia.AppLock

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils

class AppListAdapter(private val callbacks: AppListCallbacks) :
    RecyclerView.Adapter<AppListAdapter.MyViewHolder>() {

    private val allApps = ArrayList<AppInfoModel>()
    private lateinit var packageManager: PackageManager
    /**
     * Set in onCreateViewHolder; binding and the lock-set helpers depend on it, so they work only
     * after a row has been created.
     */
    private lateinit var mContext: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app_info, parent, false)

        mContext = parent.context
        packageManager = mContext.packageManager
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return allApps.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.imageView.setImageDrawable(allApps[position].icon)
        holder.appName.text = allApps[position].appName
        holder.checkBox.isChecked = SharedPrefUtils(mContext).getLockedApps().contains(allApps[position].packageName)
        // A CheckBox flips its own state before this listener runs, so isChecked already holds the
        // new value.
        holder.checkBox.setOnClickListener {
            if (holder.checkBox.isChecked) {
                addLockedApps(allApps[position].packageName)
            } else {
                removeLockedApps(allApps[position].packageName)
            }
        }

        // Taps elsewhere on the row do not toggle the box, so the state is flipped here and saved
        // to match.
        holder.main.setOnClickListener {
            if (holder.checkBox.isChecked) {
                holder.checkBox.isChecked = false
                removeLockedApps(allApps[position].packageName)
            } else {
                holder.checkBox.isChecked = true
                addLockedApps(allApps[position].packageName)
            }
        }
    }

    private fun addLockedApps(packageName: String) {
        // Works on a mutable copy of the stored set. Because it is a set, adding a name that is
        // already locked, or removing one that is absent, leaves it unchanged.
        val lockApps = SharedPrefUtils(mContext).getLockedApps().toMutableSet()
        lockApps.add(packageName)
        SharedPrefUtils(mContext).setLockedApps(lockApps)
    }

    private fun removeLockedApps(packageName: String) {
        val lockApps = SharedPrefUtils(mContext).getLockedApps().toMutableSet()
        lockApps.remove(packageName)
        SharedPrefUtils(mContext).setLockedApps(lockApps)
    }

    fun addApps(apps: List<AppInfoModel>) {
        // Replaces the list rather than appending to it, so loading twice does not duplicate rows.
        allApps.clear()
        allApps.addAll(apps)
        callbacks.onAppUpdated()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var main: ConstraintLayout = itemView.findViewById(R.id.main)
        var appName: TextView = itemView.findViewById(R.id.app_name)
        var imageView: ImageView = itemView.findViewById(R.id.app_icon)
        var checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }

}
