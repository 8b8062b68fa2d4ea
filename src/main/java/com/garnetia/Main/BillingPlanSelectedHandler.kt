/*
 * Reacts to a billing plan being chosen on the premium screen. It first fills the shared proceed
 * button and the offer-validity label from the plan. It then walks the currently attached rows of
 * the rvBilling list and resets each one to its unselected look, coloured by the row's tag. For
 * registered users it also logs an analytics event, saves the plan's productId through sharedPref,
 * and sets the screen's subscription and IAP flags. All state it reads and writes lives on the
 * WatchAdsGoPremium instance passed in.
 */
package com.garnetia.Main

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

internal class BillingPlanSelectedHandler(private val premium: WatchAdsGoPremium) : Function1<BillingPlansModel, Unit> {

    override fun invoke(it: BillingPlansModel) {

        // This is set before anything else and for every user, registered or not, so the screen
        // can tell that a plan has been picked at least once.
        premium.isOnceBillingPlanClicked = true

        premium.btnProceed.setText(it.CTA)

        // The safe calls skip the validity label entirely when the screen holds no such view.
        if (it.isOffer) {
            premium.txtOfferValidity?.show()
            premium.txtOfferValidity?.text = it.OfferValidity
        } else {
            premium.txtOfferValidity?.Invisible()
        }

        // Only rows currently laid out as children of the RecyclerView are visited, so rows
        // outside that set keep whatever look they had. The view is looked up by id again on every
        // check and for each child.
        var i = 0

        while (i < premium.findViewById<RecyclerView>(R.id.rvBilling).childCount) {
            val holder = premium.findViewById<RecyclerView>(R.id.rvBilling).getChildViewHolder(
                premium.findViewById<RecyclerView>(R.id.rvBilling)
                    .getChildAt(i)
            )

            val rlBackground = holder.itemView.findViewById<RelativeLayout>(R.id.llMain)

            val txtPlan = holder.itemView.findViewById<TextView>(R.id.txtPlanAmountper)
            val txtPlanAmount = holder.itemView.findViewById<TextView>(R.id.txtPlanAmount)
            val billingPlanSelectedTick = holder.itemView.findViewById<ImageView>(R.id.billingPlanSelectedTick)

            // Every visited row, including the one just chosen, is given the grey tick drawable
            // and has hide() called on it, so nothing in this loop marks the clicked row.
            billingPlanSelectedTick.setImageDrawable(premium.getDrawable(R.drawable.billinggreyselected))
            billingPlanSelectedTick.hide()

            // The row's tag picks its colour scheme. Tag 0 gets the link colour with a blue
            // background, tag 1 green, and tag 2 or any other value (null, or a String such as
            // "0") gets grey. For example, a row tagged 1 gets billing_default_green and
            // accent_green text.
            when (holder.itemView.tag) {
                0 -> {
                    txtPlanAmount.setTextColor(premium.getColor(R.color.link))
                    txtPlan.setTextColor(premium.getColor(R.color.link))

                    rlBackground.background = ResourcesCompat.getDrawable(
                        premium.resources, R.drawable.billing_default_blue, premium.theme
                    )
                }
                1 -> {
                    rlBackground.background = ResourcesCompat.getDrawable(
                        premium.resources, R.drawable.billing_default_green, premium.theme
                    )
                    txtPlanAmount.setTextColor(premium.getColor(R.color.accent_green))
                    txtPlan.setTextColor(premium.getColor(R.color.accent_green))

                }
                2 -> {
                    rlBackground.background = ResourcesCompat.getDrawable(
                        premium.resources, R.drawable.billing_default_grey, premium.theme
                    )

                    txtPlanAmount.setTextColor(premium.getColor(R.color.grey))
                    txtPlan.setTextColor(premium.getColor(R.color.grey))
                }
                else -> {
                    rlBackground.background = ResourcesCompat.getDrawable(
                        premium.resources, R.drawable.billing_default_grey, premium.theme
                    )
                    txtPlanAmount.setTextColor(premium.getColor(R.color.grey))
                    txtPlan.setTextColor(premium.getColor(R.color.grey))
                }

            }
            i++

        }

        // The analytics event, the saved plan and the click flags are recorded only for registered
        // users; other users get just the button, label and row updates above.
        if (premium.isUserRegistered()) {
            val bundle = Bundle()
            bundle.putString("type", it.productId)

            premium.firebaseAnalytics("subscriptionpage_click_premium_plan", bundle)

            premium.sharedPref.setSubscriptionPlan(it.productId.toString())

            premium.isSubsClicked = true

            // Each registered click overwrites isIAP with the chosen plan's IsIAP, so the value
            // from the last click wins.
            premium.isIAP = it.IsIAP

        }
    }
}
