/*
 * Binds the pay-to-use plus screen: the people count text, the container that holds the package
 * items, the continue button and the policy text. Each is found once by id when bound.
 */
package com.mingle.twine.databinding;

import android.view.View;
import android.widget.TextView;
import com.google.android.flexbox.FlexboxLayout;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/activity_plus_pay_to_use.xml: one field for each view with an id.
 */
public class PlusPayToUseBinding {
    public final TextView tvPeopleCount;
    /**
     * Typed as FlexboxLayout, so the layout's view with this id must be one.
     */
    public final FlexboxLayout layoutPackages;
    public final View btnContinue;
    public final TextView tvPolicy;
    private final View root;

    private PlusPayToUseBinding(View root) {
        this.root = root;
        tvPeopleCount = root.findViewById(R.id.tvPeopleCount);
        layoutPackages = root.findViewById(R.id.layoutPackages);
        btnContinue = root.findViewById(R.id.btnContinue);
        tvPolicy = root.findViewById(R.id.tvPolicy);
    }

    public View getRoot() {
        return root;
    }

    public static PlusPayToUseBinding bind(View root) {
        return new PlusPayToUseBinding(root);
    }
}
