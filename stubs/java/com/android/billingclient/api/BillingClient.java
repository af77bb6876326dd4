/*
 * Stand-in for the Play Billing Library 3.x (com.android.billingclient:billing), which no registry
 * here serves: only the members this app calls. It is a plain stand-in store: it connects, answers
 * SKU details for the SKUs of its catalogue (products.json on the class path, the same data file
 * as the API server replacement's products), owns no purchase, and answers every purchase flow
 * unpaid (USER_CANCELED). Only a test's own call, completePurchase or deliverPurchases, makes a
 * purchase. Answers come on the main thread, as the real library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingClient {
    private static BillingClient lastFlowClient;
    private static BillingFlowParams lastFlow;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context.getPackageName());
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/products.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONArray products = new JSONObject(scanner.next()).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                JSONObject store = product.getJSONObject("store");
                if (params.getSkusList().contains(product.getString("product_id")) && params.getSkuType().equals(store.getString("type"))) {
                    details.add(new SkuDetails(new JSONObject(store.toString()).put("productId", product.getString("product_id")).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.json unreadable", e);
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlowClient = this;
        lastFlow = params;
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
    }

    /**
     * A test's own call: the last purchase flow ends with this response and a purchased, not yet
     * acknowledged purchase of its SKU, carrying the account id the flow was launched with.
     */
    public static void completePurchase(int responseCode) throws JSONException {
        SkuDetails details = lastFlow.getSkuDetails();
        JSONObject json = new JSONObject().put("productId", details.getSku())
                .put("orderId", "GPA.0000-" + System.nanoTime())
                .put("packageName", lastFlowClient.packageName)
                .put("purchaseToken", "token-" + System.nanoTime())
                .put("purchaseState", 0)
                .put("acknowledged", false)
                .put("autoRenewing", SkuType.SUBS.equals(details.getType()))
                .put("obfuscatedAccountId", lastFlow.getObfuscatedAccountId());
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(new Purchase(json.toString(), ""));
        deliverPurchases(responseCode, purchases);
    }

    /**
     * A test's own call: the client of the last purchase flow hears of these purchases.
     */
    public static void deliverPurchases(int responseCode, List<Purchase> purchases) {
        lastFlowClient.handler.post(() -> lastFlowClient.listener.onPurchasesUpdated(new BillingResult(responseCode), purchases));
    }

    public static class Builder {
        private final String packageName;
        private PurchasesUpdatedListener listener;

        private Builder(String packageName) {
            this.packageName = packageName;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(packageName, listener);
        }
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }
}
