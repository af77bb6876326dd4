/*
 * Binds one package item of the plans screen. The root itself is the package layout, and its
 * price, duration, badge and savings texts are found under it once, at bind time.
 */
package com.mingle.twine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/item_package.xml: one field for each view with an id.
 */
public class ItemPackageBinding {
    public final View layoutPackage;
    public final View viewBackground;
    public final TextView tvBadge;
    public final TextView tvDuration;
    public final TextView tvPrice;
    public final TextView tvPackagePrice;
    public final TextView tvSavings;
    private final View root;

    private ItemPackageBinding(View root) {
        this.root = root;
        // The root needs no lookup; layoutPackage and getRoot name the same view.
        layoutPackage = root;
        // A missing id leaves its field null.
        viewBackground = root.findViewById(R.id.viewBackground);
        tvBadge = root.findViewById(R.id.tvBadge);
        tvDuration = root.findViewById(R.id.tvDuration);
        tvPrice = root.findViewById(R.id.tvPrice);
        tvPackagePrice = root.findViewById(R.id.tvPackagePrice);
        tvSavings = root.findViewById(R.id.tvSavings);
    }

    public View getRoot() {
        return root;
    }

    public static ItemPackageBinding bind(View root) {
        return new ItemPackageBinding(root);
    }

    /**
     * Inflates item_package with the parent's layout parameters, then binds the view that inflate
     * returns.
     */
    public static ItemPackageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.item_package, parent, attachToParent));
    }
}
