/*
 * Helper activity that plays a looping Lottie animation in a dimmed, full-width window. It is
 * started on top of a system settings screen. It finishes on the first touch or key event and
 * whenever it is paused, so it disappears as soon as the user interacts or another screen comes to
 * the front.
 */
package com.garnetia.reminder

import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.garnetia.R

class PermissionDialogNew : AppCompatActivity() {

    companion object {
        const val IS_OVERLAY = "is_overlay"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permission_dialog_new_activity)
        val wlp: WindowManager.LayoutParams = window.attributes
        // A dimAmount of 0.7 takes effect only together with FLAG_DIM_BEHIND, and the edited
        // attributes are written back to the window.
        wlp.dimAmount = 0.7f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = wlp
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        findViewById<LottieAnimationView>(R.id.lottieAnimationView).setAnimation("diplay_over.json")
        findViewById<LottieAnimationView>(R.id.lottieAnimationView).repeatCount =
            LottieDrawable.INFINITE
        findViewById<LottieAnimationView>(R.id.lottieAnimationView).playAnimation()
    }

    /**
     * onUserInteraction fires for any touch, key or trackball event delivered to this activity, so
     * the first tap closes it.
     */
    override fun onUserInteraction() {
        finish()
        super.onUserInteraction()
    }

    override fun onPause() {
        finish()
        super.onPause()
    }
}
