/*
 * Runs when the bottom get-started icon's slide-out animation starts and ends. On start it makes
 * the Lottie view visible. On end it plays the Lottie animation and attaches
 * BottomGetStartedAnimatorListener to clean up when that finishes.
 */
package com.garnetia.Main

import android.view.View
import android.view.animation.Animation
import com.airbnb.lottie.LottieAnimationView
import com.garnetia.R
import com.garnetia.Utils.show

internal class BottomGetStartedAnimationListener(private val activity: MainActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        show(activity.findViewById<View>(R.id.animation_view))
    }

    override fun onAnimationEnd(animation: Animation?) {
        activity.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        activity.findViewById<LottieAnimationView>(R.id.animation_view)
            .addAnimatorListener(BottomGetStartedAnimatorListener(activity))
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
