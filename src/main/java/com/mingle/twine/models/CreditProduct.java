package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;

/**
 * A store product the server offers for a region.
 */
public class CreditProduct {
    @SerializedName("product_id")
    private String productId;
    // Set when this product is offered in place of another one, whose price it is compared with
    @SerializedName("alternative_product_id")
    private String alternativeProductId;
    @SerializedName("days")
    private int days;
    @SerializedName("credits")
    private int credits;
    @SerializedName("active")
    private boolean active;
    // A one-time (non-recurring) product is left out of per-period price comparisons
    @SerializedName("one_time")
    private boolean oneTime;
    @SerializedName("save_text")
    private String saveText;

    public String getProductId() {
        return productId;
    }

    public String getAlternativeProductId() {
        return alternativeProductId;
    }

    public int getDays() {
        return days;
    }

    public int getCredits() {
        return credits;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public String getSaveText() {
        return saveText;
    }

    public void setSaveText(String saveText) {
        this.saveText = saveText;
    }
}
