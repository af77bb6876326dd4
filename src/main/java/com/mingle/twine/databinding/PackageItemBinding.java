/*
 * Binds one package item that shows a month count and label, a per-unit and a total price, a badge
 * and a savings text. The root is the package layout, and the other views are found under it once,
 * at bind time.
 */
package com.mingle.twine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Binding of layout/package_item.xml: one field for each view with an id.
 */
public class PackageItemBinding {
    /**
     * Set to the root itself, so it is never null.
     */
    public final View layoutPackage;
    public final View viewBackground;
    public final TextView tvBadge;
    public final TextView tvMonthCount;
    public final TextView tvMonthLabel;
    /**
     * A view the layout lacks leaves its field null rather than failing at bind.
     */
    public final TextView tvPricePerUnit;
    public final TextView tvTotalPrice;
    public final TextView tvSave;
    private final View root;

    private PackageItemBinding(View root) {
        this.root = root;
        layoutPackage = root;
        viewBackground = root.findViewById(R.id.viewBackground);
        tvBadge = root.findViewById(R.id.tvBadge);
        tvMonthCount = root.findViewById(R.id.tvMonthCount);
        tvMonthLabel = root.findViewById(R.id.tvMonthLabel);
        tvPricePerUnit = root.findViewById(R.id.tvPricePerUnit);
        tvTotalPrice = root.findViewById(R.id.tvTotalPrice);
        tvSave = root.findViewById(R.id.tvSave);
    }

    public View getRoot() {
        return root;
    }

    public static PackageItemBinding bind(View root) {
        return new PackageItemBinding(root);
    }

    /**
     * Inflates package_item with the parent's layout parameters, then binds what inflate returns.
     */
    public static PackageItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.package_item, parent, attachToParent));
    }
}
