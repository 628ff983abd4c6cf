/*
 * Performs a purchase check on a background AsyncTask. It gathers the codes from the standard,
 * special and extra product lists, waits briefly, asks a new BillingClient for licenses and hands
 * the result to the base class on the UI thread.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.vending.BillingClient;

import java.util.ArrayList;

class PurchaseCheckTask extends PurchaseCheckManager.PurchaseCheck {

	private AsyncTask<Void, Void, BillingClient.LicenseResult> task;

	PurchaseCheckTask(ContextWrapper wrapper) {
		super(wrapper);
	}

	@Override
	protected void startWork() {
		task = new AsyncTask<Void, Void, BillingClient.LicenseResult>() {
			@Override
			protected BillingClient.LicenseResult doInBackground(Void[] params) {
				ArrayList<String> codes = new ArrayList<String>();
				for (Product2 prod : ProductCatalog.getInstance().getProducts2()) {
					codes.add(prod.code);
				}
				for (Product2 product : ProductCatalog.getInstance().getSpecialProductList()) {
					codes.add(product.code);
				}
				for (Product2 product : ProductCatalog.getInstance().getExtraProductList()) {
					codes.add(product.code);
				}

                // Waits up to 345 ms on the task's own monitor. Nothing here calls notify, so this
                // acts as a short delay, and an interruption simply ends the wait early.
                synchronized (this)
                {
					try {
						wait(345);
					}
					catch (InterruptedException e) {}
				}

                final BillingClient client = new BillingClient(wrapper);
                return client.checkLicenses(codes);
			}

            @Override
            protected void onPostExecute(BillingClient.LicenseResult licenseResult) {
                onLicenseResult(licenseResult);
            }
        };
		AppUtils.executeParallel(task, new Void[0]);
	}

	@Override
	protected void stopWork() {
		// Only an unfinished task is cancelled. Once cancelled, AsyncTask skips onPostExecute, so
		// onLicenseResult is never called for this check.
		if (task.getStatus() != AsyncTask.Status.FINISHED)
			task.cancel(true);
	}
}
