/*
 * Runs one in-app billing purchase for a single product and turns the billing screen's answer into
 * an outcome for PurchaseManager. start launches the billing request under request code 666.
 * handleActivityResult later maps that code's result and error to a SUCCESS, ERROR or CANCELED
 * pair and passes it to handleResult, which also detaches this flow from the manager.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.BillingClient;

import java.util.ArrayList;

class InAppPurchaseFlow extends PurchaseManager.PurchaseFlow {
    InAppPurchaseFlow(ActionBarActivity activity, Product2 product) {
        super(activity, product);
    }

    protected void start() {
        final ArrayList<String> skuList = new ArrayList<String>(1);
        // The billing request carries exactly one SKU, the product code.
        skuList.add(item.code);
        BillingClient.launchPurchase(activity, 666, skuList);
    }

    protected void cancel() {
        // nothing to cancel
    }

    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 666: {
                BillingClient.PurchaseInfo purchaseInfo = null;
                // Purchase info is read whenever it is present, even when the result is not OK, so
                // handleResult receives either that info or null.
                if (data != null && data.hasExtra("INAPP_PURCHASE_DATA")) {
                    purchaseInfo = (BillingClient.PurchaseInfo) data.getSerializableExtra("INAPP_PURCHASE_DATA");
                }
                if (resultCode == Activity.RESULT_OK) {
                    // A null message makes onPurchaseSuccess navigate to the dictionary management
                    // screen instead of showing a dialog.
                    handleResult(new Pair<ResultType, Object>(ResultType.SUCCESS, null), purchaseInfo);
                } else {
                	if (data != null && data.hasExtra("BILLING_RESULT")) {
                        BillingClient.BillingResult billingResult = (BillingClient.BillingResult) data.getSerializableExtra("BILLING_RESULT");
                		switch (billingResult.error) {
							case USER_CANCELED: {
								handleResult(new Pair<ResultType, Object>(ResultType.CANCELED, ResultType.CANCELED), purchaseInfo);
								break;
							}
							case ALREADY_OWNED: {
								// An already owned item is treated as a success, so it is
								// activated, and the non-null text makes onPurchaseSuccess show it
								// in a dialog.
								handleResult(new Pair<ResultType, Object>(ResultType.SUCCESS, activity.getString(R.string.in_app_buy_allready_owned)), purchaseInfo);
								break;
							}
							case ITEM_UNAVAILABLE: {
								handleResult(new Pair<ResultType, Object>(ResultType.ERROR, activity.getString(R.string.in_app_buy_item_unavailable)), purchaseInfo);
								break;
							}
							default: {
								handleResult(new Pair<ResultType, Object>(ResultType.ERROR, activity.getString(R.string.in_app_buy_error)), purchaseInfo);
								break;
							}
						}
                		
					} else {
						handleResult(new Pair<ResultType, Object>(ResultType.ERROR, activity.getString(R.string.in_app_buy_error)), purchaseInfo);
					}
                }
                // Returning true tells PurchaseManager the result was consumed; any other request
                // code returns false so the caller can route it elsewhere.
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
