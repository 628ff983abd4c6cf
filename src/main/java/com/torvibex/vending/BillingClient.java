/*
 * Wraps a StoreService for purchase and price queries, and runs a purchase inside a small activity
 * whose outcome goes back to the caller as an activity result. Queries call the store directly and
 * return value objects whose error field is null when the store answered. A purchase starts in
 * launchPurchase, which packs the SKUs into an intent. PurchaseActivity then calls
 * StoreService.buy, puts the first purchase and any error into the result intent and finishes at
 * once.
 */
package com.torvibex.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's wrapper around the store's in-app billing: asks the store for purchases and prices
 * and starts a purchase, whose outcome comes back as an activity result.
 */
public class BillingClient {

    public enum ResponseCode {
        USER_CANCELED, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, ALREADY_OWNED
    }

    /**
     * Serializable so a purchase can travel as an intent extra, as PurchaseActivity does under
     * "INAPP_PURCHASE_DATA".
     */
    public static class PurchaseInfo implements Serializable {
        public final String orderId;
        public final String packageName;
        public final String productId;
        public final String purchaseTime;
        public final String purchaseState;
        public final String developerPayload;
        public final String purchaseToken;

        public PurchaseInfo(String orderId, String packageName, String productId, String purchaseTime, String purchaseState, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }
    }

    public static class SkuDetail {
        public final String productId;
        public final String price;
        public final double priceAmount;
        public final String currencyCode;

        public SkuDetail(String productId, String price, double priceAmount, String currencyCode) {
            this.productId = productId;
            this.price = price;
            this.priceAmount = priceAmount;
            this.currencyCode = currencyCode;
        }
    }

    /** Purchases the store reports; error is null when the store answered. */
    public static class BillingResult implements Serializable {
        public final ResponseCode error;
        public final ArrayList<PurchaseInfo> purchases;

        public BillingResult(ResponseCode error, ArrayList<PurchaseInfo> purchases) {
            this.error = error;
            this.purchases = purchases;
        }
    }

    /** Store prices of the asked products; error is null when the store answered. */
    public static class LicenseResult {
        public final ResponseCode error;
        public final ArrayList<SkuDetail> prices;

        public LicenseResult(ResponseCode error, ArrayList<SkuDetail> prices) {
            this.error = error;
            this.prices = prices;
        }
    }

    private final StoreService store;

    public BillingClient(Context context) {
        // The store gets the application context, not the passed one, so a client built from an
        // activity does not hand that activity on.
        store = new StoreService(context.getApplicationContext());
    }

    public BillingResult queryAll() {
        return store.getPurchases();
    }

    public BillingResult queryProducts(List<String> productIds) {
        // Filters on the client side: it fetches every purchase and keeps those whose productId is
        // in productIds, passing the store's error on unchanged. For example, with purchases for
        // "a" and "b" and productIds ["b"], only the "b" purchase remains.
        final BillingResult all = store.getPurchases();
        final ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
        for (PurchaseInfo purchase : all.purchases) {
            if (productIds.contains(purchase.productId)) {
                purchases.add(purchase);
            }
        }
        return new BillingResult(all.error, purchases);
    }

    public LicenseResult checkLicenses(List<String> productIds) {
        return store.getSkuDetails(productIds);
    }

    /**
     * The result reaches activity.onActivityResult(requestCode, ...): RESULT_OK with the purchase
     * in "INAPP_PURCHASE_DATA", else the store's answer in "BILLING_RESULT".
     */
    public static void launchPurchase(Activity activity, int requestCode, List<String> skus) {
        // The list is copied into an ArrayList because this extra accepts only that type;
        // requestCode comes back unchanged in onActivityResult.
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class)
                .putStringArrayListExtra("skus", new ArrayList<String>(skus)), requestCode);
    }

    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity has no layout: it buys in onCreate with a fresh StoreService, using the
            // SKUs that launchPurchase stored under "skus".
            final BillingResult result = new StoreService(getApplicationContext()).buy(getIntent().getStringArrayListExtra("skus"));
            final Intent data = new Intent();
            // Only the first purchase is returned; an empty list leaves the extra out.
            if (!result.purchases.isEmpty()) {
                data.putExtra("INAPP_PURCHASE_DATA", result.purchases.get(0));
            }
            if (result.error == null) {
                setResult(RESULT_OK, data);
            } else {
                // On error the whole BillingResult, purchases included, goes back with
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED, data.putExtra("BILLING_RESULT", result));
            }
            // Finishing right after setResult delivers the result to the launching activity.
            finish();
        }
    }
}
