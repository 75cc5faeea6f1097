// Stand-in for Play Billing's BillingClient (Billing Library 3): a store that knows the app's two products and
// answers unpaid. Only a test's own call (addTestPurchase) puts a purchase on the account.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** The products on sale, by sku, with their type. */
    private static final Map<String, String> PRODUCTS = new HashMap<>();
    /** The account's purchases, shared by every client as on a device. */
    private static final List<Purchase> PURCHASES = new ArrayList<>();

    static {
        PRODUCTS.put("remove_ads_pure_bible", SkuType.INAPP);
        PRODUCTS.put("support_pure_developer", SkuType.SUBS);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while Play Billing's builder keeps it to bind to the Play
        // Store billing service.
        return new Builder();
    }

    /** For tests only: puts a purchase of a known product, not yet acknowledged, on the account. */
    public static Purchase addTestPurchase(String sku) {
        Purchase purchase = new Purchase(sku, PRODUCTS.get(sku), "token-" + sku + "-" + PURCHASES.size());
        PURCHASES.add(purchase);
        return purchase;
    }

    /** For tests only: empties the account again. */
    public static void clearTestPurchases() {
        PURCHASES.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds here and the service never disconnects, unlike Play Billing, which
        // can report an error code on setup and later call onBillingServiceDisconnected.
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Details of the asked products that are of the asked type. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (params.type.equals(PRODUCTS.get(sku))) details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(purchasesOf(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        for (Purchase purchase : purchasesOf(skuType)) history.add(new PurchaseHistoryRecord());
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), history));
    }

    /** The flow starts, and ends without a purchase: the user cancels it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static List<Purchase> purchasesOf(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : PURCHASES) {
            if (skuType.equals(purchase.skuType)) purchases.add(purchase);
        }
        return purchases;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are never made here, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds with no checks, while Play Billing's build throws IllegalArgumentException
            // when no listener is set or enablePendingPurchases was not called.
            return new BillingClient(listener);
        }
    }
}
