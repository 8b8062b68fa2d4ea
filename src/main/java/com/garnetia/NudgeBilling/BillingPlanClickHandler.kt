/*
 * Handles a tap on a billing plan row in AfterIntroNudgeActivity. It copies the chosen plan's
 * price data onto the activity and marks that a plan was clicked. It sets the offer-validity label
 * and the proceed button text, then returns every attached row of rvBilling to its unselected
 * style, picked by the row's tag. Only for a registered user does it also log an analytics event,
 * save the plan's productId in shared preferences and copy the plan's IsIAP flag to the activity.
 */
package com.garnetia.NudgeBilling

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.R
import com.garnetia.Utils.Invisible
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.hide
import com.garnetia.Utils.isUserRegistered
import com.garnetia.Utils.show
import com.garnetia.models.BillingPlansModel

internal class BillingPlanClickHandler(private val activity: AfterIntroNudgeActivity) :
    (BillingPlansModel) -> Unit {
    override fun invoke(it: BillingPlansModel) {
        activity.amountFIrebase = it.amountFirebase
        // A null currency code is stored as an empty string.
        activity.priceCurrencyCode = it.priceCurrencyCode ?: ""
        activity.isOnceBillingPlanClicked = true
        // isOffer is nullable, so a null value is handled like false and the validity label is
        // made invisible.
        if (it.isOffer == true) {
            activity.txtOfferValidity?.show()
            activity.txtOfferValidity?.text = it.OfferValidity
        } else {
            activity.txtOfferValidity?.Invisible()
        }

        activity.btnProceed.text = it.CTA
        // Reset every visible plan row to its unselected look
        for (i in 0 until activity.findViewById<RecyclerView>(R.id.rvBilling).childCount) {
            // childCount counts only the row views currently attached to the RecyclerView, not
            // every item in its adapter, so only those rows are reset here.
            val holder =
                activity.findViewById<RecyclerView>(R.id.rvBilling)
                    .getChildViewHolder(activity.findViewById<RecyclerView>(R.id.rvBilling).getChildAt(i))
            val layoutSale = holder.itemView.findViewById<RelativeLayout>(R.id.llMain)
            val txtPlanAmountper =
                holder.itemView.findViewById<TextView>(R.id.txtPlanAmountper)
            val txtPlanAmount =
                holder.itemView.findViewById<TextView>(R.id.txtPlanAmount)
            val billingPlanSelectedTick =
                holder.itemView.findViewById<ImageView>(R.id.billingPlanSelectedTick)
            // The tick always gets the grey drawable and is then hidden, whatever its earlier
            // state.
            billingPlanSelectedTick.setImageDrawable(activity.getDrawable(R.drawable.billinggreyselected))
            billingPlanSelectedTick?.hide()
            // The tag chooses the default look: 0 gives a blue background with link-coloured
            // amounts, 1 gives green, and 2 or any other tag, including null, gives grey.
            when (holder.itemView.tag) {
                0 -> {
                    txtPlanAmount.setTextColor(activity.getColor(R.color.link))
                    txtPlanAmountper.setTextColor(activity.getColor(R.color.link))
                    layoutSale.background =
                        ResourcesCompat.getDrawable(
                            activity.resources,
                            R.drawable.billing_default_blue,
                            activity.theme
                        )
                }
                1 -> {
                    layoutSale.background =
                        ResourcesCompat.getDrawable(
                            activity.resources,
                            R.drawable.billing_default_green,
                            activity.theme
                        )
                    txtPlanAmount.setTextColor(activity.getColor(R.color.accent_green))
                    txtPlanAmountper.setTextColor(activity.getColor(R.color.accent_green))
                }
                2 -> {
                    layoutSale.background =
                        ResourcesCompat.getDrawable(
                            activity.resources,
                            R.drawable.billing_default_grey,
                            activity.theme
                        )
                    txtPlanAmount.setTextColor(activity.getColor(R.color.grey))
                    txtPlanAmountper.setTextColor(activity.getColor(R.color.grey))
                }
                else -> {
                    layoutSale.background =
                        ResourcesCompat.getDrawable(
                            activity.resources,
                            R.drawable.billing_default_grey,
                            activity.theme
                        )
                    txtPlanAmount.setTextColor(activity.getColor(R.color.grey))
                    txtPlanAmountper.setTextColor(activity.getColor(R.color.grey))
                }
            }
        }
        // If mContext is null or the user is not registered, this block is skipped: the row
        // styling above still happens, but no event is logged, no plan is saved and isIAP keeps
        // its value.
        if (activity.mContext?.isUserRegistered() == true) {
            val bundle = Bundle()
            bundle.putString("type", it.productId)
            activity.mContext?.firebaseAnalytics("subscriptionpage_click_premium_plan", bundle)
            activity.sharedPref.setSubscriptionPlan(it.productId.toString())
            activity.isIAP = it.IsIAP
        }
    }
}
