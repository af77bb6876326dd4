/*
 * Binds the items selection screen, whose only bound part is its included toolbar.
 */
package com.mingle.twine.databinding;

import android.view.View;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/activity_items_selection.xml: one field for each view with an id.
 */
public class ItemsSelectionBinding {
    public final LayoutToolbarBinding toolbarLayout;
    private final View root;

    private ItemsSelectionBinding(View root) {
        this.root = root;
        // The included view must be a Toolbar, because LayoutToolbarBinding casts its root to one.
        toolbarLayout = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbarLayout));
    }

    public View getRoot() {
        return root;
    }

    public static ItemsSelectionBinding bind(View root) {
        return new ItemsSelectionBinding(root);
    }
}
