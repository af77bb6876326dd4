/*
 * Gson-serialized body of a purchase verification request: the caller fills it through setters,
 * and only the purchase type and token can be read back, for the consume event IapProcessJob
 * posts.
 */
package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;

/**
 * A store purchase sent to the server for verification.
 */
public class IapTransaction {
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("order_id")
    private String orderId;
    // "recurring" or "one_time"
    @SerializedName("purchase_type")
    private String purchaseType;
    @SerializedName("purchase_token")
    private String purchaseToken;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * IapProcessJob treats exactly "one_time" as consumable; "recurring" or null counts as not
     * consumable.
     */
    public String getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    /**
     * Carried into ConsumeAfterPurchaseEvent once the server has verified the purchase.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
