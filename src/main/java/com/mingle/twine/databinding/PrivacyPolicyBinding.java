/*
 * Binds the web-page screen layout, of which only the toolbar is exposed; TermConditionsActivity
 * uses it to show the terms of use.
 */
package com.mingle.twine.databinding;

import android.view.View;
import androidx.appcompat.widget.Toolbar;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/activity_privacy_policy.xml: one field for each view with an id.
 */
public class PrivacyPolicyBinding {
    public final Toolbar toolbar;
    private final View root;

    private PrivacyPolicyBinding(View root) {
        this.root = root;
        // Found once, at bind time; null if the layout has no toolbar id.
        toolbar = root.findViewById(R.id.toolbar);
    }

    public View getRoot() {
        return root;
    }

    public static PrivacyPolicyBinding bind(View root) {
        return new PrivacyPolicyBinding(root);
    }
}
