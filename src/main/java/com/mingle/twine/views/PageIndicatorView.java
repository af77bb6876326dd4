/*
 * The pager is looked up once on attach and read again on every draw, so the view keeps no page
 * count of its own; setSelectedColor repaints with the new colour.
 */
package com.mingle.twine.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mingle.SeniorPeopleMingle.R;

/**
 * One dot for each page of the sibling ViewPager (R.id.viewPager); the current page's dot is in
 * the selected colour.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.DKGRAY;
    private ViewPager viewPager;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Searched from the root view, so the pager may sit anywhere in the same window; it is
        // null if absent, and then nothing is drawn.
        viewPager = getRootView().findViewById(R.id.viewPager);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // A quarter of the height, so each dot's diameter is half the view's height.
        float radius = getHeight() / 4f;
        // Centres are 4 radii apart, so the dots span (4n-2) radii; with 3 pages, height 8 and
        // width 100, the radius is 2, the span 20, and the centres fall at 42, 50 and 58.
        float start = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? selectedColor : Color.LTGRAY);
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }
}
