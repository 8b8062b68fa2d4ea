/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which the registry does not serve: the listener
 * told when the showcase's custom view has been inflated.
 */
package me.toptas.fancyshowcase.listener;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
