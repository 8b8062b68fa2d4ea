/*
 * Stand-in for Alerter (com.tapadoo.android:alerter), which the registry does not serve. Plain stand-in that does
 * the library's small job: a banner (title, text, buttons) shown over the top of the activity until it is hidden,
 * swiped away or (without infinite duration) times out.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;

/**
 * Builds the banner in code as a LinearLayout added to the decor view, and keeps only the last
 * shown banner in a weak static reference. For that reason show() removes any earlier banner
 * first, and the timer hides a banner only if it is still the one shown. Unlike the library,
 * banners appear and disappear at once, without its slide animations.
 */
public final class Alerter {
    private static final long DEFAULT_DURATION_MS = 3000;
    private static WeakReference<View> shown = new WeakReference<>(null);

    private final Activity activity;
    private final LinearLayout alert;
    private final TextView title;
    private final TextView text;
    private final LinearLayout buttons;
    private boolean infiniteDuration;
    private boolean swipeToDismiss;

    private Alerter(Activity activity) {
        this.activity = activity;
        alert = new LinearLayout(activity);
        alert.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        alert.setPadding(pad, pad, pad, pad);
        alert.setBackgroundColor(0xFF3F51B5);
        title = new TextView(activity);
        title.setTextColor(0xFFFFFFFF);
        title.setVisibility(View.GONE);
        text = new TextView(activity);
        text.setTextColor(0xFFFFFFFF);
        text.setVisibility(View.GONE);
        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        alert.addView(title);
        alert.addView(text);
        alert.addView(buttons);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    /** Hides the alert that is showing, if any. */
    public static void hide() {
        View view = shown.get();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        shown = new WeakReference<>(null);
    }

    public Alerter setTitle(CharSequence value) {
        title.setText(value);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setText(CharSequence value) {
        text.setText(value);
        text.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter addButton(CharSequence label, int style, View.OnClickListener onClick) {
        Button button = new Button(activity, null, 0, style);
        button.setText(label);
        button.setOnClickListener(onClick);
        buttons.addView(button);
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener onClick) {
        alert.setOnClickListener(onClick);
        return this;
    }

    public Alerter setBackgroundDrawable(Drawable drawable) {
        alert.setBackground(drawable);
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        swipeToDismiss = true;
        return this;
    }

    public Alerter enableInfiniteDuration(boolean infinite) {
        infiniteDuration = infinite;
        return this;
    }

    /** Puts the alert on top of the activity's content, replacing one already shown. */
    public Alerter show() {
        if (activity.isFinishing()) return this;
        hide();
        if (swipeToDismiss) {
            GestureDetector swipe = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (Math.abs(velocityX) > Math.abs(velocityY)) {
                        hide();
                        return true;
                    }
                    return false;
                }
            });
            alert.setOnTouchListener((v, event) -> swipe.onTouchEvent(event));
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        shown = new WeakReference<>(alert);
        if (!infiniteDuration) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (shown.get() == alert) hide();
            }, DEFAULT_DURATION_MS);
        }
        return this;
    }
}
