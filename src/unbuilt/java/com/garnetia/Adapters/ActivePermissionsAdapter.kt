/*
 * Builds one pager page per Data item, with its name, icon, a required badge, a nested description
 * list and two tap targets. instantiateItem inflates the page, fills it from items[position], adds
 * it to the container and returns that same view as the page key. isViewFromObject and destroyItem
 * both rely on that key being the page view. Failures while loading the icon, opening the steps or
 * building the description list are caught and ignored, so the rest of the page still shows.
 */
package com.garnetia.Adapters

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.garnetia.R
import com.garnetia.Utils.ShareOnWAP
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.activeprotection.ActivePermissionStepsActivity
import com.garnetia.activeprotection.models.Data

class ActivePermissionsAdapter(
    private val items: List<Data>,
    private val context: Context,
    private val activity: AppCompatActivity
) :
    PagerAdapter() {


    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key is the inflated root, so this cast needs the row layout's root to be a
        // ScrollView, or it throws ClassCastException.
        return view == `object` as ScrollView
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The page is not attached here; it is added to the container just before returning.
        val view = inflater.inflate(R.layout.active_permissions_row, container, false)


        val txtName = view.findViewById<TextView>(R.id.txtName)
        txtName.text = items[position].attributes.name

        val imgPermissions = view.findViewById<ImageView>(R.id.imgPermissions)
        // Any exception from the image load is swallowed and the icon keeps whatever the layout
        // shows.
        try {
            Glide.with(context).load(items[position].attributes.imageIcon.data.attributes.url)
                .into(imgPermissions)
        } catch (e: Exception) {
        }

        val txtRequired = view.findViewById<TextView>(R.id.txtRequired)
        val rvDescription = view.findViewById<RecyclerView>(R.id.rvDescription)

        val rlHavingTrouble = view.findViewById<RelativeLayout>(R.id.rlHavingTrouble)
        // The listener captures position, so it reports this page's permission name.
        rlHavingTrouble.setOnClickListener {
            firebaseAnalytics(context, "click_havingtrouble")
            ShareOnWAP.getInstance()
                .contactWhatsAppForPermissionIssue(activity, items[position].attributes.name)
        }

        val rlsteps = view.findViewById<RelativeLayout>(R.id.rlsteps)
        rlsteps.show()
        rlsteps.setOnClickListener {
            try {
                firebaseAnalytics(activity, "click_stepstofollow")
                // Prefer the steps for this device's manufacturer, otherwise the default ones
                var list =
                    items[position].attributes.stepsImages.filter { it.modelName.lowercase() == Build.MANUFACTURER.lowercase() }
                // With no manufacturer match, entries whose modelName is "default" in any letter
                // case are used.
                if (list.isEmpty()) {
                    list =
                        items[position].attributes.stepsImages.filter { it.modelName.lowercase() == "Default".lowercase() }
                }
                // Only the first matching entry is sent. If neither filter matched, list[0]
                // throws, the catch below swallows it, and no screen opens.
                activity.startActivity(
                    Intent(activity, ActivePermissionStepsActivity::class.java).putParcelableArrayListExtra(
                        "stepsImages",
                        list[0].stepsImage as ArrayList<out Parcelable>
                    )
                )
            } catch (e: java.lang.Exception) {

            }
        }

        if (items[position].attributes.isRequired) {
            txtRequired.show()
        } else {
            txtRequired.hide()
        }
        try {
            // Each page gets its own layout manager and a fresh description adapter over this
            // item's descriptions.
            rvDescription.layoutManager = LinearLayoutManager(context)
            val verticalAdapter =
                ActivePermissionsDescriptrionAdapter(items[position].attributes.descriptionPermissions.description)
            rvDescription.adapter = verticalAdapter
        } catch (e: java.lang.Exception) {
        }

        // PagerAdapter needs the view added to the container before it is returned as the key.
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView(`object` as View)
    }

}
