/*
 * Each method writes one info-level line under the AnalyticsTracker tag; none keeps state or
 * returns a value.
 */
package com.mingle.twine.utils.analytics;

import android.util.Log;

import com.mingle.twine.models.FlurryLogPurchase;

/**
 * Analytics events, written to the log.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public static void logScreenView(String screenName) {
        Log.i(TAG, "screen view " + screenName);
    }

    public static void logPlusPayScreenShown() {
        Log.i(TAG, "plus pay screen shown");
    }

    public static void logPlanSelected(String screenName, String sku) {
        Log.i(TAG, "plan selected " + sku + " on " + screenName);
    }

    public static void logPurchaseClick(String sku) {
        Log.i(TAG, "purchase click " + sku);
    }

    public static void logPurchase(FlurryLogPurchase purchase) {
        // String.valueOf logs "null" for a null purchase instead of throwing, and otherwise uses
        // FlurryLogPurchase.toString.
        Log.i(TAG, String.valueOf(purchase));
    }

    public static void logPurchaseSku(String screenName, String sku) {
        Log.i(TAG, "purchased " + sku + " on " + screenName);
    }
}
