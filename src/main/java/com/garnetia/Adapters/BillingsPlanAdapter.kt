/*
 * Binds each BillingPlansModel into the shared NewBillingsPlanAdapter view holder. It shows or
 * hides the offer, highlight, free-trial and strike-through parts according to the plan's fields,
 * and colours the row by a three-colour cycle. Selection is a single index held in the adapter.
 * Each bind draws the selected or plain background from that index. A click reports the plan
 * first, then repaints only the old row and the new one.
 */
package com.garnetia.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garnetia.R
import com.garnetia.Utils.hide
import com.garnetia.Utils.show
import com.garnetia.models.BillingPlansModel

/**
 * One selectable row per Play Billing plan (the BillingPlansModel counterpart of
 * NewBillingsPlanAdapter). The plan marked IsDefaultSelected starts selected; a tap reports the
 * plan to the listener and moves the selection. The row tag is its colour index 0/1/2.
 * The rows are NewBillingsPlanAdapter's (same layout, same view holder).
 */
class BillingsPlanAdapter(
    private val mList: List<BillingPlansModel>,
    private val onClickListener: OnClickListener,
    private val context: Context
) : RecyclerView.Adapter<NewBillingsPlanAdapter.ViewHolder>() {

    /**
     * Starts at -1 when no plan is flagged as default, so no row is drawn selected until a tap.
     * When several plans are flagged, the first one wins.
     */
    private var selectedPosition = mList.indexOfFirst { it.IsDefaultSelected == true }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewBillingsPlanAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.billing_plan_item_row, parent, false)
        return NewBillingsPlanAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: NewBillingsPlanAdapter.ViewHolder, position: Int) {
        val plan = mList[position]
        holder.txtPlanName.text = plan.name
        holder.txtPlanAmount.text = plan.amount
        // A tag of "month" shows as "/month". An empty tag clears the suffix so that a recycled
        // row keeps no old text.
        holder.txtPlanAmountper.text = if (plan.Tag.isEmpty()) "" else "/${plan.Tag}"
        holder.txtOfferTitle.text = plan.OfferTitle
        if (plan.OfferTitle.isEmpty()) hide(holder.rlOfferTitle) else show(holder.rlOfferTitle)
        holder.txtHighlightTag.text = plan.HighlightTag
        if (plan.HighlightTag.isNullOrEmpty()) hide(holder.txtHighlightTag) else show(holder.txtHighlightTag)
        holder.txtFreeTrialTag.text = plan.FreeTrialTag
        // The free-trial label needs both the flag set and non-empty text; if either is missing
        // the label is hidden.
        if (plan.isFreeTrial == true && !plan.FreeTrialTag.isNullOrEmpty()) show(holder.txtFreeTrialTag) else hide(holder.txtFreeTrialTag)
        holder.txtOfferStriked.text = plan.basePrice
        holder.txtOfferEndDate.text = plan.OfferValidity
        if (plan.isOffer) {
            show(holder.txtOfferStriked)
            show(holder.txtOfferEndDate)
        } else {
            hide(holder.txtOfferStriked)
            hide(holder.txtOfferEndDate)
        }
        hide(holder.imgOffer)

        // The colour cycles with position: rows 0, 3 and 6 are blue, rows 1, 4 and 7 green, and
        // rows 2, 5 and 8 grey. For example, position 4 gives 4 % 3 = 1, which is green.
        val colour = position % 3
        holder.itemView.tag = colour
        // Destructures four resource ids in this order: plain background, selected background,
        // tick image and amount text colour.
        val (plain, selected, tick, text) = when (colour) {
            0 -> listOf(R.drawable.billing_default_blue, R.drawable.billing_default_blue_selected, R.drawable.billingblueselected, R.color.link)
            1 -> listOf(R.drawable.billing_default_green, R.drawable.billing_default_green_selected, R.drawable.billinggreenselected, R.color.accent_green)
            else -> listOf(R.drawable.billing_default_grey, R.drawable.billing_default_grey_selected, R.drawable.billinggreyselected, R.color.grey)
        }
        holder.txtPlanAmount.setTextColor(context.getColor(text))
        holder.txtPlanAmountper.setTextColor(context.getColor(text))
        // Both branches set the background and the tick visibility, because a recycled holder
        // still carries the previous row's state.
        if (position == selectedPosition) {
            holder.llMain.background = ResourcesCompat.getDrawable(context.resources, selected, context.theme)
            holder.billingPlanSelectedTick.setImageDrawable(context.getDrawable(tick))
            show(holder.billingPlanSelectedTick)
        } else {
            holder.llMain.background = ResourcesCompat.getDrawable(context.resources, plain, context.theme)
            hide(holder.billingPlanSelectedTick)
        }

        holder.itemView.setOnClickListener {
            onClickListener.onClick(plan)
            // The holder's current position is read at click time rather than the bound position.
            // The old row is repainted only when a selection existed, meaning an index of at least
            // 0.
            val previous = selectedPosition
            selectedPosition = holder.absoluteAdapterPosition
            if (previous >= 0) notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)
        }
    }

    override fun getItemCount(): Int = mList.size

    /**
     * Wraps a lambda so that callers can pass a plain function where the adapter expects this
     * class.
     */
    class OnClickListener(val clickListener: (plan: BillingPlansModel) -> Unit) {
        fun onClick(plan: BillingPlansModel) = clickListener(plan)
    }
}
