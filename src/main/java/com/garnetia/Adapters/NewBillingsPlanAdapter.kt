/*
 * Shows RevenueCat packages as selectable billing-plan cards and reports the chosen package to the
 * caller. Each bind reads the "metadata" list from the current offering's metadata, turns it into
 * RCMetadata objects and picks the entry whose id equals the package identifier for the plan title
 * and highlight text. The current selection lives in selectedPosition, which starts at 0. Tapping
 * a card reports its package and metadata to OnClickListener and rebinds the old and new selected
 * rows. Positions 0, 1 and 2 each get their own card background and tick drawable, and isFirst
 * lets the initial selection of row 0 be reported once without a tap.
 */
package com.garnetia.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garnetia.R
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.models.RCMetadata
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package

class NewBillingsPlanAdapter(
    private val mList: List<Package>,
    private val onClickListener: OnClickListener,
    private val offerings: Offerings,
    private val context: Context
) :
    RecyclerView.Adapter<NewBillingsPlanAdapter.ViewHolder>() {
    /**
     * Starts at 0, so the first card is drawn as selected before any tap.
     */
    private var selectedPosition = 0
    private var isFirst = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.billing_plan_item_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mPkg = mList[position]
        // Requires a current offering: if offerings.current is null, the expression is null and !!
        // throws during binding.
        val offering = offerings.current?.metadata!!
        // The cast is unchecked. Each map in the list must hold String values for every key read
        // below and an Int for "months", otherwise a cast inside the map call throws.
        val listMetadata = (offering["metadata"]) as ArrayList<LinkedHashMap<String, Any>>
        // Rebuilt on every bind of every row, from the same offering data.
        var arrMetaData: List<RCMetadata> = listMetadata.map {
            RCMetadata(
                buttonText = it["buttonText"] as String,
                hightlightText = it["hightlightText"] as String,
                id = it["id"] as String,
                identifier = it["identifier"] as String,
                months = it["months"] as Int,
                plan_id = it["plan_id"] as String,
                strikeText = it["strikeText"] as String,
                textDescription = it["textDescription"] as String,
                title = it["title"] as String
            )
        }
        // If no entry's id matches the package identifier, firstOrNull returns null and the title
        // is set to null.
        holder.txtPlanName.setText(arrMetaData.firstOrNull { it.id == mPkg.identifier }?.title)
        holder.txtPlanAmount.setText(mPkg.product.price.formatted)
        holder.txtOfferTitle.setText(arrMetaData.firstOrNull { it.id == mPkg.identifier }?.hightlightText)
        show(holder.rlOfferTitle)
        holder.itemView.tag = position
        // Order matters here. The listener is told first, then the old selected row is rebound,
        // then selectedPosition is updated and the new row is rebound. For example, with row 0
        // selected, tapping row 2 reports package 2, redraws row 0 with the unselected blue
        // background and redraws row 2 with the grey selected background and tick.
        holder.itemView.setOnClickListener {
            onClickListener.onClick(mPkg, arrMetaData.firstOrNull { it.id == mPkg.identifier })
            notifyItemChanged(selectedPosition)
            // absoluteAdapterPosition is read at tap time, because the position captured during
            // bind can be stale if rows moved since.
            selectedPosition = holder.absoluteAdapterPosition
            notifyItemChanged(selectedPosition)
        }

        // Positions beyond 2 match no branch, so their background, tick and price colours are not
        // set in this method.
        when (position) {
            0 -> {
                holder.txtPlanAmount.setTextColor(context.getColor(R.color.link))
                holder.txtPlanAmountper.setTextColor(context.getColor(R.color.link))
                if (selectedPosition == 0) {
                    holder.llMain.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.billing_default_blue_selected,
                        context.theme
                    )
                    holder.billingPlanSelectedTick.setImageDrawable(
                        context.getDrawable(
                            R.drawable.billingblueselected
                        )
                    )
                    show(holder.billingPlanSelectedTick)
                    // report the default selection to the listener only once
                    if (isFirst) {
                        // Because isFirst is never set back to true in this class, later rebinds
                        // of row 0 do not repeat this report. The listener's lambda is therefore
                        // called from inside onBindViewHolder once.
                        onClickListener.onClick(
                            mPkg,
                            arrMetaData.firstOrNull { it.id == mPkg.identifier })
                        isFirst = false
                    }
                } else {
                    holder.llMain.background =
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.billing_default_blue,
                            context.theme
                        )
                    hide(holder.billingPlanSelectedTick)


                }
            }
            1 -> {
                // Same pattern as row 0, but with the green drawables. Here the price colours are
                // set after the selection branch.
                if (selectedPosition == 1) {
                    holder.llMain.background = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.billing_default_green_selected,
                        context.theme
                    )
                    holder.billingPlanSelectedTick.setImageDrawable(
                        context.getDrawable(
                            R.drawable.billinggreenselected
                        )
                    )
                    show(holder.billingPlanSelectedTick)
                } else {
                    holder.llMain.background =
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.billing_default_green,
                            context.theme
                        )
                    hide(holder.billingPlanSelectedTick)
                }
                holder.txtPlanAmount.setTextColor(context.getColor(R.color.accent_green))
                holder.txtPlanAmountper.setTextColor(context.getColor(R.color.accent_green))


            }
            2 -> {
                // The grey row sets only the background and tick here. Its price text colours are
                // not changed in this branch.
                if (selectedPosition == 2) {
                    holder.llMain.background =
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.billing_default_grey_selected,
                            context.theme
                        )
                    holder.billingPlanSelectedTick.setImageDrawable(
                        context.getDrawable(
                            R.drawable.billinggreyselected
                        )
                    )
                    show(holder.billingPlanSelectedTick)
                } else {
                    holder.llMain.background =
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.billing_default_grey,
                            context.theme
                        )
                    hide(holder.billingPlanSelectedTick)
                }

            }
        }


        // Called on every bind whatever the plan, so the struck-through price view gets the same
        // treatment on each row.
        hide(holder.txtOfferStriked)

    }


    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Looks up the views once when the holder is created, so binds reuse the references instead of
     * searching the layout again.
     */
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        // create variables
        val txtPlanName: TextView = itemView.findViewById(R.id.txtPlanName)
        val txtPlanAmount: TextView = itemView.findViewById(R.id.txtPlanAmount)
        val llMain: RelativeLayout = itemView.findViewById(R.id.llMain)
        val txtOfferTitle: TextView = itemView.findViewById(R.id.txtOfferTitle)
        val rlOfferTitle: RelativeLayout = itemView.findViewById(R.id.rlOfferTitle)
        val txtOfferEndDate: TextView = itemView.findViewById(R.id.txtOfferEndDate)
        val txtOfferStriked: TextView = itemView.findViewById(R.id.txtOfferStriked)
        val imgOffer: ImageView = itemView.findViewById(R.id.imgOffer)
        val txtHighlightTag: TextView = itemView.findViewById(R.id.txtHighlightTag)
        val txtFreeTrialTag: TextView = itemView.findViewById(R.id.txtFreeTrialTag)
        val txtPlanAmountper: TextView = itemView.findViewById(R.id.txtPlanAmountper)
        val billingPlanSelectedTick: ImageView = itemView.findViewById(R.id.billingPlanSelectedTick)
    }

    /**
     * Wraps the caller's lambda. rcMetadata is null when no metadata id matches the package
     * identifier. The lambda runs on taps and also once during binding for the default selection.
     */
    class OnClickListener(val clickListener: (mPkg: Package, rcMetadata: RCMetadata?) -> Unit) {
        fun onClick(mPkg: Package, rcMetadata: RCMetadata?) {
            clickListener(mPkg, rcMetadata)
        }
    }


}
