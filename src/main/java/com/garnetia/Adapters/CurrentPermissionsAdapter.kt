/*
 * Pages through ActivePermission items in a ViewPager, building one page per item. Each page shows
 * the item's name, icon, a required badge, a nested list of description rows and two tap targets.
 * instantiateItem inflates the page, wires it up and adds it to the container itself, then returns
 * that same view as the page key. destroyItem removes that view, and isViewFromObject matches a
 * page by identity. Tapping the steps area opens ActivePermissionStepsActivity with the item's
 * step images. Tapping the trouble area logs an analytics event and passes the item's name to
 * ShareOnWAP.
 */
package com.garnetia.Adapters

import android.content.Context
import android.content.Intent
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
import com.garnetia.activeprotection.models.ActivePermission

class CurrentPermissionsAdapter(
    private val items: List<ActivePermission>,
    private val context: Context,
    private val activity: AppCompatActivity
) : PagerAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as ScrollView
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // The inflater comes from the adapter's context. Because attachToRoot is false, the view
        // is added to the container only once, by the explicit addView below.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        val view: View = inflater!!.inflate(
            R.layout.active_permissions_row,
            container,
            false
        )

        view.findViewById<TextView>(R.id.txtName).text = items[position].name
        val imgPermissions: ImageView = view.findViewById<ImageView>(R.id.imgPermissions)

        try {
            Glide.with(context).load(items[position].imageIcon).into(imgPermissions)
        } catch (ignore: Exception) {
        }

        val txtRequired: TextView = view.findViewById<TextView>(R.id.txtRequired)
        val rvDescription: RecyclerView = view.findViewById<RecyclerView>(R.id.rvDescription)

        // The click listeners capture this position, so each page acts on its own item even after
        // the pager has moved to another page.
        view.findViewById<RelativeLayout>(R.id.rlHavingTrouble).setOnClickListener {
            firebaseAnalytics(context, "click_havingtrouble")

            ShareOnWAP.getInstance().contactWhatsAppForPermissionIssue(activity, items[position].name)
        }

        val rlsteps: RelativeLayout = view.findViewById(R.id.rlsteps)
        rlsteps.show()
        rlsteps.setOnClickListener {
            try {
                firebaseAnalytics(activity, "click_stepstofollow")

                // The step images travel as a string array list extra under the key "stepsImages".
                activity!!.startActivity(
                    Intent(activity, ActivePermissionStepsActivity::class.java)
                        .putStringArrayListExtra("stepsImages", items[position].stepsImages.images)
                )
            } catch (ignore: Exception) {
            }
        }

        if (items[position].isRequired) {
            txtRequired.show()
        } else {
            txtRequired.hide()
        }


        // Each page gets a fresh description adapter and layout manager, so pages never share
        // description state.
        try {
            rvDescription.setLayoutManager(LinearLayoutManager(context))
            rvDescription.adapter = CurrentPermissionDescriptionAdapter(items[position].descriptionPermissions.description)
        } catch (ignored: java.lang.Exception) {
        }

        container.addView(view)

        return view

    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
