/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which the registry does not serve. Plain stand-in that
 * does the library's small job: a dimmed overlay over the activity with a clear hole around the focused view and
 * a custom view inflated on it; a touch closes it (closeOnTouch), touches on the focused view may pass through.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * Dims its whole area and clears the focused view's bounds, which are measured once in show()
 * relative to the decor view. The software layer gives the overlay a buffer of its own, so the
 * CLEAR paint leaves a transparent hole. Unlike the library, whose default focus shape is a circle
 * and which animates in and out, the hole here is the view's exact rectangle and the overlay comes
 * and goes at once.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final View focusView;
    private final boolean touchOnFocusedView;
    private final boolean closeOnTouch;
    private final int customViewRes;
    private final OnViewInflateListener inflateListener;
    private final Rect focusRect = new Rect();
    private final Paint dim = new Paint();
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        touchOnFocusedView = builder.enableTouchOnFocusedView;
        closeOnTouch = builder.closeOnTouch;
        customViewRes = builder.customViewRes;
        inflateListener = builder.inflateListener;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        dim.setColor(0xB3000000);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Adds the overlay to the activity's window; the custom view is inflated into it. */
    public void show() {
        if (activity.isFinishing()) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (focusView != null) {
            int[] here = new int[2];
            int[] there = new int[2];
            decor.getLocationInWindow(here);
            focusView.getLocationInWindow(there);
            int left = there[0] - here[0];
            int top = there[1] - here[1];
            focusRect.set(left, top, left + focusView.getWidth(), top + focusView.getHeight());
        }
        if (customViewRes != 0) {
            View custom = LayoutInflater.from(activity).inflate(customViewRes, this, false);
            addView(custom);
            if (inflateListener != null) inflateListener.onViewInflated(custom);
        }
        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
        if (!focusRect.isEmpty()) canvas.drawRect(focusRect, clear);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchOnFocusedView && focusRect.contains((int) event.getX(), (int) event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                hide();
                focusView.performClick();
            }
            return true;
        }
        if (closeOnTouch && event.getAction() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private View focusView;
        private boolean enableTouchOnFocusedView;
        private boolean closeOnTouch = true;
        private int customViewRes;
        private OnViewInflateListener inflateListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder enableTouchOnFocusedView(boolean enable) {
            enableTouchOnFocusedView = enable;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customViewRes = layoutResource;
            inflateListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
