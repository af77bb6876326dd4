/*
 * Binds the shared toolbar layout, whose root view is the toolbar itself, together with its title
 * text.
 */
package com.mingle.twine.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/layout_toolbar.xml: one field for each view with an id.
 */
public class LayoutToolbarBinding {
    public final Toolbar toolbar;
    public final TextView tvTitle;
    private final View root;

    private LayoutToolbarBinding(View root) {
        this.root = root;
        // A cast, not a lookup: a root of any other class throws ClassCastException.
        toolbar = (Toolbar) root;
        tvTitle = root.findViewById(R.id.tvTitle);
    }

    public View getRoot() {
        return root;
    }

    public static LayoutToolbarBinding bind(View root) {
        return new LayoutToolbarBinding(root);
    }
}
