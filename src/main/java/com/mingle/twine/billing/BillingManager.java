/*
 * Connects the store's billing client as soon as it is built and relays every result to one
 * BillingListener. Purchase updates from the store land in onPurchasesUpdated, which keeps them as
 * the last batch that consumePurchase works on. queryPurchases and queryPendingPurchases read
 * owned purchases directly and report them through the same listener callback, without touching
 * that batch. Calls that need the client should wait for onBillingClientSetupFinished or check
 * isServiceConnected, and destroy ends the connection.
 */
package com.mingle.twine.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the store's billing client for a screen: connects on creation and reports to the
 * screen's listener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final BillingClient billingClient;
    private final BillingListener listener;
    /**
     * Only onPurchasesUpdated replaces this; it starts empty, so consumePurchase before any update
     * does nothing.
     */
    private List<Purchase> lastPurchases = new ArrayList<>();

    public BillingManager(Context context, BillingListener listener) {
        this.listener = listener;
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup that fails sends nothing to the listener, and a later disconnect is
                // ignored.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingClientSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public boolean isServiceConnected() {
        return billingClient.isReady();
    }

    /**
     * Results go straight to the caller's responseListener, not to the BillingListener.
     */
    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    /**
     * The account id goes with the purchase, so that its owner can be checked when it comes back.
     */
    public void initiatePurchaseFlow(Activity activity, SkuDetails skuDetails, String obfuscatedAccountId) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                .setObfuscatedAccountId(obfuscatedAccountId).build();
        // An OK result only means the store's purchase screen opened; the outcome arrives later
        // through onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseError(skuDetails.getSku(), result);
        }
    }

    /**
     * The store may answer with no list; the listener gets an empty one then.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        lastPurchases = purchases != null ? purchases : new ArrayList<>();
        listener.onPurchasesUpdated(billingResult.getResponseCode(), lastPurchases);
    }

    /**
     * Consumes the purchases of the last update.
     */
    public void consumePurchase() {
        // Each consume is asynchronous; results come back one by one through onConsumeFinished.
        for (Purchase purchase : lastPurchases) {
            consumeAsync(purchase.getPurchaseToken());
        }
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The listener gets the token back along with the result, so it can match the answer to
        // the purchase consumed.
        billingClient.consumeAsync(params, (billingResult, token) -> listener.onConsumeFinished(token, billingResult));
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The result is dropped; nothing reports whether the acknowledgement succeeded.
        billingClient.acknowledgePurchase(params, billingResult -> {
        });
    }

    /**
     * Hands the purchases the store holds to the listener, as if they were just updated.
     */
    public void queryPurchases() {
        // The reported code is always OK, even if both queries failed; the list is then just
        // empty.
        listener.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, ownedPurchases(false));
    }

    public void queryPendingPurchases() {
        listener.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, ownedPurchases(true));
    }

    /**
     * Queries in-app products, then subscriptions, and skips a type whose query fails or has no
     * list. Example: two in-app purchases, one of them pending, plus one purchased subscription
     * give three purchases, or one with pendingOnly.
     */
    private List<Purchase> ownedPurchases(boolean pendingOnly) {
        List<Purchase> purchases = new ArrayList<>();
        for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
                for (Purchase purchase : result.getPurchasesList()) {
                    if (!pendingOnly || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        purchases.add(purchase);
                    }
                }
            }
        }
        return purchases;
    }

    public void destroy() {
        billingClient.endConnection();
    }

    /**
     * Only the first two callbacks must be implemented; the error and consume callbacks default to
     * doing nothing.
     */
    public interface BillingListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

        default void onPurchaseError(String sku, BillingResult billingResult) {
        }

        default void onConsumeFinished(String token, BillingResult result) {
        }
    }
}
