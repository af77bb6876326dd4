/*
 * Feeds a ViewPager three fixed pages, each a centred TextView whose text and colour come from
 * string and colour resources read once in the constructor. The pager asks instantiateItem for a
 * page view, which is added to the container and returned as that page's key. destroyItem removes
 * that same view again, and isViewFromObject matches by identity because the view and the key are
 * one object. getPage lets callers read a page's colour by position without touching the views.
 */
package com.mingle.twine.views.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.mingle.SeniorPeopleMingle.R;

/**
 * The pages that tell what the plan gives, each in its own colour.
 */
public class PlanPagerAdapter extends PagerAdapter {
    /**
     * Filled once in the constructor in display order (messages, likes, boost), and its length is
     * the page count the pager sees.
     */
    private final PlanPage[] pages;

    public PlanPagerAdapter(Context context) {
        pages = new PlanPage[]{
                new PlanPage(context.getString(R.string.tw_plan_page_messages), ContextCompat.getColor(context, R.color.tw_plan_page_messages)),
                new PlanPage(context.getString(R.string.tw_plan_page_likes), ContextCompat.getColor(context, R.color.tw_plan_page_likes)),
                new PlanPage(context.getString(R.string.tw_plan_page_boost), ContextCompat.getColor(context, R.color.tw_plan_page_boost))};
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public PlanPage getPage(int position) {
        // Returns null instead of throwing when the position is outside 0..2, for example -1 or 3,
        // so callers must check the result.
        return position >= 0 && position < pages.length ? pages[position] : null;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        // Not bounds-checked, because the pager only asks for positions below getCount().
        page.setText(pages[position].text);
        page.setTextColor(pages[position].color);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public static class PlanPage {
        private final String text;
        private final int color;

        PlanPage(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
