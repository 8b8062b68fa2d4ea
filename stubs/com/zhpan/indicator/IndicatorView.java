/*
 * Stand-in for zhpan's ViewPagerIndicator (com.zhpan.indicator), which the registry does not serve. Plain stand-in
 * that does the small job: one slider per page (circle, dash or rounded rectangle), the current page's slider in
 * the checked colour, following a ViewPager or ViewPager2 (smoothly while it scrolls, in the smooth slide modes).
 */
package com.zhpan.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Draws every page's slider in the normal colour, then one checked slider over them at
 * (currentPosition + positionOffset) × step, where step is width plus a gap equal to the smaller
 * side. With 8 px sliders, page 1 and offset 0.5, step is 16 and the checked slider starts 24 px
 * in. Any mode other than SLIDE_NORMAL just slides, so the library's worm, scale and colour modes
 * look the same here. The page count is read from the adapter only at setup.
 */
public class IndicatorView extends View {
    private static final int STYLE_CIRCLE = 0;
    private static final int STYLE_DASH = 2;
    private static final int SLIDE_NORMAL = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int normalColor = 0xFFBDBDBD;
    private int checkedColor = 0xFF4CAF50;
    private float sliderWidth;
    private float sliderHeight;
    private int slideMode = SLIDE_NORMAL;
    private int indicatorStyle = STYLE_CIRCLE;
    private int pageSize;
    private int currentPosition;
    private float positionOffset;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sliderWidth = sliderHeight = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setSliderColor(int normal, int checked) { normalColor = normal; checkedColor = checked; invalidate(); }

    public void setSliderWidth(float width) { sliderWidth = width; requestLayout(); }

    public void setSliderHeight(float height) { sliderHeight = height; requestLayout(); }

    public void setSlideMode(int mode) { slideMode = mode; invalidate(); }

    public void setIndicatorStyle(int style) { indicatorStyle = style; invalidate(); }

    public void setPageSize(int size) { pageSize = size; requestLayout(); }

    public void setupWithViewPager(ViewPager2 pager) {
        if (pageSize == 0 && pager.getAdapter() != null) pageSize = pager.getAdapter().getItemCount();
        currentPosition = pager.getCurrentItem();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { onScrolled(position, offset); }

            @Override
            public void onPageSelected(int position) { onSelected(position); }
        });
        requestLayout();
    }

    public void setupWithViewPager(ViewPager pager) {
        if (pageSize == 0 && pager.getAdapter() != null) pageSize = pager.getAdapter().getCount();
        currentPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { onScrolled(position, offset); }

            @Override
            public void onPageSelected(int position) { onSelected(position); }
        });
        requestLayout();
    }

    private void onScrolled(int position, float offset) {
        if (slideMode == SLIDE_NORMAL) return;
        currentPosition = position;
        positionOffset = offset;
        invalidate();
    }

    private void onSelected(int position) {
        currentPosition = position;
        positionOffset = 0f;
        invalidate();
    }

    private float gap() { return Math.min(sliderWidth, sliderHeight); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(pageSize * sliderWidth + Math.max(0, pageSize - 1) * gap()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(sliderHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = sliderWidth + gap();
        float top = getPaddingTop();
        for (int i = 0; i < pageSize; i++) {
            paint.setColor(normalColor);
            drawSlider(canvas, getPaddingLeft() + i * step, top);
        }
        if (pageSize > 0) {
            paint.setColor(checkedColor);
            drawSlider(canvas, getPaddingLeft() + (currentPosition + positionOffset) * step, top);
        }
    }

    private void drawSlider(Canvas canvas, float left, float top) {
        rect.set(left, top, left + sliderWidth, top + sliderHeight);
        if (indicatorStyle == STYLE_CIRCLE) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(sliderWidth, sliderHeight) / 2f, paint);
        } else if (indicatorStyle == STYLE_DASH) {
            canvas.drawRect(rect, paint);
        } else {
            canvas.drawRoundRect(rect, sliderHeight / 2f, sliderHeight / 2f, paint);
        }
    }
}
