/*
 * Clears the stored animate-and-hide flag, then slides the bottom get-started icon upward. The
 * attached listener then plays the Lottie animation and finally hides the bottom block.
 */
package com.garnetia.Main

import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import com.garnetia.R
import com.garnetia.db.DBUtil

internal suspend fun MainActivity.slideOutBottomGetStartedIcon() {
    DBUtil.setAnimateAndHideGetStarted( false)
    // Moves the icon 400 pixels up over 700 ms at constant speed, and fillAfter keeps it at its
    // end position.
    val animate = TranslateAnimation(
        0f,0f, 0f, -400f )
    val animationSet = AnimationSet(true)
    animationSet.addAnimation(animate)
    animationSet.interpolator = LinearInterpolator()
    animationSet.fillAfter = true
    animationSet.duration = 700
    animationSet.setAnimationListener(BottomGetStartedAnimationListener(this))
    findViewById<RelativeLayout>(R.id.rlgetStartedBottomIcon).startAnimation(animationSet)
}
