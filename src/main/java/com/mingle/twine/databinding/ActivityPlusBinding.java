/*
 * Looks up each view of the plus screen once, when bound, and keeps it in a public final field. A
 * field is null when the layout has no view with that id.
 */
package com.mingle.twine.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.flexbox.FlexboxLayout;
import com.mingle.twine.views.PageIndicatorView;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/activity_plus.xml: one field for each view with an id.
 */
public class ActivityPlusBinding {
    /**
     * Buttons and containers are typed as View, so the layout may use any view class for them.
     */
    public final View btnClose;
    public final ViewPager viewPager;
    public final PageIndicatorView pageIndicator;
    public final View layoutPlusStatus;
    public final TextView tvThankYou;
    public final TextView tvPlanStatus;
    public final TextView tvExpiryDate;
    public final FlexboxLayout layoutPackages;
    public final View layoutError;
    public final View btnRetry;
    public final View btnContinue;
    public final TextView tvPolicy;
    public final View btnFeedback;
    /**
     * The view passed to bind, handed back by getRoot.
     */
    private final View root;

    private ActivityPlusBinding(View root) {
        this.root = root;
        btnClose = root.findViewById(R.id.btnClose);
        // findViewById casts to the field's type; a view of another class in the layout throws
        // ClassCastException here.
        viewPager = root.findViewById(R.id.viewPager);
        pageIndicator = root.findViewById(R.id.pageIndicator);
        layoutPlusStatus = root.findViewById(R.id.layoutPlusStatus);
        tvThankYou = root.findViewById(R.id.tvThankYou);
        tvPlanStatus = root.findViewById(R.id.tvPlanStatus);
        tvExpiryDate = root.findViewById(R.id.tvExpiryDate);
        layoutPackages = root.findViewById(R.id.layoutPackages);
        layoutError = root.findViewById(R.id.layoutError);
        btnRetry = root.findViewById(R.id.btnRetry);
        btnContinue = root.findViewById(R.id.btnContinue);
        tvPolicy = root.findViewById(R.id.tvPolicy);
        btnFeedback = root.findViewById(R.id.btnFeedback);
    }

    public View getRoot() {
        return root;
    }

    /**
     * The only way to build a binding; the view must already be inflated.
     */
    public static ActivityPlusBinding bind(View root) {
        return new ActivityPlusBinding(root);
    }
}
