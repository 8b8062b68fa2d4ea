/*
 * Inflate listener for a showcase overlay that does nothing with the view.
 */
package com.garnetia.Main

import android.view.View
import me.toptas.fancyshowcase.listener.OnViewInflateListener

class ShowcaseViewInflateListener : OnViewInflateListener {
    override fun onViewInflated(view: View) {
    }
}
