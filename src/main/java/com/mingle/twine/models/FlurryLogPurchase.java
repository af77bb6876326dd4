/*
 * Immutable record of one purchase for analytics, set once in the constructor and only read back
 * through toString.
 */
package com.mingle.twine.models;

import java.util.Map;

/**
 * One purchase as the analytics log records it.
 */
public class FlurryLogPurchase {
    private final String title;
    private final String sku;
    private final int quantity;
    private final double price;
    private final String currency;
    private final String orderId;
    private final Map<String, String> params;

    public FlurryLogPurchase(String title, String sku, int quantity, double price, String currency, String orderId, Map<String, String> params) {
        this.title = title;
        this.sku = sku;
        this.quantity = quantity;
        this.price = price;
        this.currency = currency;
        this.orderId = orderId;
        this.params = params;
    }

    @Override
    public String toString() {
        // One line for the log; null fields print as "null", and params through its Map toString,
        // e.g. {key=value}.
        return "purchase " + sku + " (" + title + ") x" + quantity + " " + price + " " + currency + " order " + orderId + " " + params;
    }
}
