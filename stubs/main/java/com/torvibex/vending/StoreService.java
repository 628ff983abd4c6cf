// Stand-in for the store's billing service, which can't be had: nothing bought, nothing to restore, no prices; only a test's own setPurchase records a purchase.
package com.torvibex.vending;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StoreService {
    private static final ArrayList<BillingClient.PurchaseInfo> purchases = new ArrayList<BillingClient.PurchaseInfo>();

    StoreService(Context context) {
    }

    /** For tests only. */
    public static synchronized void setPurchase(BillingClient.PurchaseInfo purchase) {
        purchases.add(purchase);
    }

    BillingClient.BillingResult getPurchases() {
        synchronized (StoreService.class) {
            return new BillingClient.BillingResult(null, new ArrayList<BillingClient.PurchaseInfo>(purchases));
        }
    }

    BillingClient.LicenseResult getSkuDetails(List<String> productIds) {
        return new BillingClient.LicenseResult(null, new ArrayList<BillingClient.SkuDetail>());
    }

    BillingClient.BillingResult buy(List<String> skus) {
        final ArrayList<BillingClient.PurchaseInfo> owned = new ArrayList<BillingClient.PurchaseInfo>();
        for (BillingClient.PurchaseInfo purchase : getPurchases().purchases) {
            if (skus.contains(purchase.productId)) {
                owned.add(purchase);
            }
        }
        return new BillingClient.BillingResult(owned.isEmpty() ? BillingClient.ResponseCode.BILLING_UNAVAILABLE : BillingClient.ResponseCode.ALREADY_OWNED, owned);
    }
}
