/*
 * Gson-mapped signed-in user: identity, access token, language, country, channel settings, plan
 * and subscription state, power account and verification flags. IapProcessJob stores in the
 * current user's place the whole object the server returns after a reload or a verification.
 * Booleans default to false and objects to null when the JSON omits them.
 */
package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;
import com.mingle.twine.models.response.VerificationResult;

/**
 * The signed-in user as the server sends it.
 */
public class User {
    @SerializedName("id")
    private int id;
    /**
     * One of the two fields the client can change, through setAccessToken; the other is the
     * language.
     */
    @SerializedName("access_token")
    private String accessToken;
    // setLanguage writes what getLanguagePreference reads
    @SerializedName("language_preference")
    private String languagePreference;
    @SerializedName("country_code")
    private String countryCode;
    /**
     * Source of the option lists the selection fragments show; null when the server sends none.
     */
    @SerializedName("channel_settings")
    private ChannelSettings channelSettings;
    @SerializedName("plan")
    private String plan;
    @SerializedName("is_plus")
    private boolean plus;
    @SerializedName("auto_renew")
    private boolean autoRenew;
    /**
     * Kept as the raw string; nothing here parses it.
     */
    @SerializedName("plus_expiry_date")
    private String plusExpiryDate;
    /**
     * subscriptionInfo and powerAccount share the nested Subscription type, which carries only a
     * product id.
     */
    @SerializedName("subscription_info")
    private Subscription subscriptionInfo;
    @SerializedName("screen_view_tracking")
    private ScreenViewTracking screenViewTracking;
    @SerializedName("power_account")
    private Subscription powerAccount;
    @SerializedName("power_account_token")
    private String powerAccountToken;
    @SerializedName("is_power_account")
    private boolean isPowerAccount;
    @SerializedName("is_scammer")
    private boolean scammer;
    @SerializedName("photo_verified")
    private boolean photoVerified;
    @SerializedName("verification_result")
    private VerificationResult verificationResult;

    public int getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getLanguagePreference() {
        return languagePreference;
    }

    public void setLanguage(String language) {
        this.languagePreference = language;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    public String getPlan() {
        return plan;
    }

    public boolean isPlus() {
        return plus;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public String getPlusExpiryDate() {
        return plusExpiryDate;
    }

    public Subscription getSubscriptionInfo() {
        return subscriptionInfo;
    }

    public ScreenViewTracking getScreenViewTracking() {
        return screenViewTracking;
    }

    public Subscription getPowerAccount() {
        return powerAccount;
    }

    public String getPowerAccountToken() {
        return powerAccountToken;
    }

    public boolean isPowerAccount() {
        return isPowerAccount;
    }

    public boolean isScammer() {
        return scammer;
    }

    public boolean isPhotoVerified() {
        return photoVerified;
    }

    public VerificationResult getVerificationResult() {
        return verificationResult;
    }

    /**
     * A store product the user holds: the subscription or the power account.
     */
    public static class Subscription {
        /**
         * Only the product id is mapped; Gson ignores any other keys in the JSON object.
         */
        @SerializedName("product_id")
        private String productId;

        public String getProductId() {
            return productId;
        }
    }
}
