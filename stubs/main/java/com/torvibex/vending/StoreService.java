// Stand-in for the store's billing service, which can't be had: nothing bought, nothing to restore, no prices.
package com.torvibex.vending;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StoreService {

    StoreService(Context context) {
    }

    BillingClient.BillingResult getPurchases() {
        return new BillingClient.BillingResult(null, new ArrayList<BillingClient.PurchaseInfo>());
    }

    BillingClient.LicenseResult getSkuDetails(List<String> productIds) {
        return new BillingClient.LicenseResult(null, new ArrayList<BillingClient.SkuDetail>());
    }

    BillingClient.BillingResult buy(List<String> skus) {
        return new BillingClient.BillingResult(BillingClient.ResponseCode.BILLING_UNAVAILABLE, new ArrayList<BillingClient.PurchaseInfo>());
    }
}
