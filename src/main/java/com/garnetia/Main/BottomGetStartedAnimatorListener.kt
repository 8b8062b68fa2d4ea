/*
 * Runs when the Lottie animation finishes and hides that view, the rounded background, the bottom
 * icon and its text, so the whole bottom get-started block disappears. Start, repeat and cancel do
 * nothing, so a cancelled run leaves every view shown.
 */
package com.garnetia.Main

import android.animation.Animator
import android.view.View
import com.garnetia.R
import com.garnetia.Utils.hide
import android.widget.ImageView

internal class BottomGetStartedAnimatorListener(private val activity: MainActivity) : Animator.AnimatorListener {
    override fun onAnimationEnd(animator: Animator) {
        hide(activity.findViewById<View>(R.id.animation_view))
        (activity.findViewById<View>(R.id.viewRoundedBg) as ImageView).setAnimation(null)
        hide(activity.findViewById<View>(R.id.viewRoundedBg))
        hide(activity.findViewById<View>(R.id.rlgetStartedBottomIcon))
        hide(activity.findViewById<View>(R.id.llTextGetStartedBottom))
    }

    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
    override fun onAnimationStart(animator: Animator) {}
}
