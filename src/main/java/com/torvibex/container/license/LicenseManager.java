/*
 * Keeps the current product's purchased state in preferences by checking the user's licenses
 * through LicenseFetchTask. One callback, given to the login dialog, shows errors or success to
 * the user; the other, used by onRestoreComplete, silently grants or revokes the product to match
 * the server. A product counts as bought when any license ISBN equals the brand ISBN. beginLoading
 * and endLoading bracket each check so that onRestoreComplete skips while one is running, and
 * endLoading also calls saveLastAccountCheck.
 */
package com.torvibex.container.license;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.account.dialog.DialogCloseListener;
import com.torvibex.container.account.dialog.ResultDialog;
import com.torvibex.container.ivslogin.IvsLoginDialog;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import shdd.android.components.zanichelli.usercore.classes.License;

/**
 * Account manager that checks the product license through the Zanichelli user service.
 */
public class LicenseManager extends AccountManager2 {
	/**
	 * Written only under the lock, but isLoading reads it directly, which the atomic type allows.
	 */
	private final AtomicBoolean loading = new AtomicBoolean(false);
	private final Lock lock = new ReentrantLock();
	private IvsLoginDialog dialog = null;

	private LicenseCallback createLicenseCallback(final ActionBarActivity activity) {
		return new LicenseCallback() {
			@Override
			public void onResult(LicenseResult result) {
				// Closing the error dialog reopens the login dialog, if one was created, so the
				// user can try again.
				if (result.getErrorMessage() != null) {
					ResultDialog resultDialog = (ResultDialog) AccountManager2.getInstance()
							.createResultDialog(activity, result.getErrorMessage());
					resultDialog.setDismissListener(new DialogCloseListener() {
						@Override
						public void onDialogClosed(Dialog dialog, boolean negativeResult) {
							if (LicenseManager.this.dialog != null)
								LicenseManager.this.dialog.show();
						}
					});
					resultDialog.show();
				} else if (result.getLicenses() != null && !result.getLicenses().isEmpty()) {
					boolean isProductBought = false;
					for (License license : result.getLicenses()) {
						if (BrandSpecs.getInstance().getIsbn().equals(license.isbn)) {
							isProductBought = true;
							break;
						}
					}

					if (isProductBought) {
						// A match grants the product with a null signature, refreshes listeners,
						// shows a toast with the login in bold and opens the dictionary management
						// screen.
						applyProductState(LaunchApplication.getCurrentProduct(), null);
						AccountManager2.getInstance().getListeners().notifyRefresh();
						Toast.makeText(activity, Html.fromHtml(activity.getString(R.string.ivs_logged_in_toast)
								.replaceAll("%username%", "<b>" + result.getLogin() + "</b>")), Toast.LENGTH_LONG).show();
						DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
					} else {
						ResultDialog resultDialog = (ResultDialog) AccountManager2.getInstance()
								.createResultDialogWithTag(activity, ResourceUtils.getStringByName("mz_not_bought"), null, null);
						resultDialog.show();
					}
				} else {
					// Reached when there is neither an error nor any license, including an empty
					// list, and shows the generic "ivs_error" text.
					ResultDialog resultDialog = (ResultDialog) AccountManager2.getInstance()
							.createResultDialogWithTag(activity, activity.getText(R.string.ivs_error), null, null);
					resultDialog.show();
				}

				// Runs on every branch, so the loading flag set in createLoginDialog is cleared
				// once any result arrives.
				endLoading();
			}
		};
	}

	public boolean isLoading() {
		return loading.get();
	}

	private void beginLoading() {
		lock.lock();
		try {
			loading.set(true);
		} finally {
			lock.unlock();
		}
	}

	private void endLoading() {
		lock.lock();
		try {
			saveLastAccountCheck();
			loading.set(false);
		} finally {
			lock.unlock();
		}
	}

	private LicenseCallback createSyncCallback() {
		return new LicenseCallback() {
			@Override
			public void onResult(LicenseResult result) {
				// A null result or null license list changes nothing, yet the loading flag is
				// still cleared below.
				if (result != null && result.getLicenses() != null) {

					List<Product2> purchasedProducts = getPurchasedProducts();
					// an empty license list leaves the local product state unchanged
					if (!result.getLicenses().isEmpty()) {
						boolean isProductBought = false;
						for (License license : result.getLicenses()) {
							if (BrandSpecs.getInstance().getIsbn().equals(license.isbn)) {
								isProductBought = true;
								break;
							}
						}

						if (isProductBought) {
							// Bought on the server and no local purchase: the product is granted
							// and reported as added. If it is already purchased locally, nothing
							// changes.
							if (purchasedProducts.size() < 1) {
								applyProductState(LaunchApplication.getCurrentProduct(), null);
								getListeners().notifyProductsChanged(
										Collections.singletonList(LaunchApplication.getCurrentProduct()),
										new ArrayList<Product2>()
								);
							}
						} else if (purchasedProducts.size() > 0) {
							revokeProduct(LaunchApplication.getCurrentProduct());
							getListeners().notifyProductsChanged(new ArrayList<Product2>(),
									Collections.singletonList(LaunchApplication.getCurrentProduct()));
						}
					}
				}
				endLoading();
			}
		};
	}

	@Override
	public boolean isCheckEnabled() {
		return false;
	}

	@Override
	public Dialog createLoginDialog(final ActionBarActivity activity) {
		// The flag is set before the dialog exists, so background syncs skip while the user is
		// logging in.
		beginLoading();
		dialog = new IvsLoginDialog(activity, createLicenseCallback(activity));
		return dialog;
	}

	@Override
	public void onRestoreComplete(final Context context, boolean fromColdStart) {
		// Checks run cheapest first; a sync starts only when idle, not restoring and online, and
		// then only on a cold start or when a check is due.
		if (isLoading())
			return;
		if (RestoreManager.getInstance().isRestoring())
			return;
		if (!AppUtils.isNetworkConnected(context))
			return;
		if (fromColdStart || isAccountCheckDue()) {
			beginLoading();
			AppUtils.executeParallel(new LicenseFetchTask(createSyncCallback()), new Void[0]);
		}
	}

	@Override
	public void revokeProduct(Product2 product) {
		// Besides the product key, this also removes the "user_login" and "user_password" entries.
		prefs.edit().remove(buildPrefKey(product)).remove("user_login")
				.remove("user_password").apply();
	}

	@Override
	public void applyProductState(Product2 product, Object signature) {
		// The product code is stored under the product's key; the signature is not used.
		prefs.edit().putString(buildPrefKey(product), product.code).apply();
	}

	@Override
	public boolean needsAccountCheck(Context context) {
		// Looks only at the first catalog product and returns true just when its key is stored,
		// that is, when it counts as purchased.
		Product2 product = (Product2) ProductCatalog.getInstance().getProducts2().get(0);
		return prefs.contains(buildPrefKey(product));
	}

	@Override
	public Map<Product2, Object> loadProductStates(Context context) {
		Map<Product2, Object> productStates = new HashMap<>();
		List<Product2> purchasedProducts = getPurchasedProducts();
		// Every purchased product maps to a null state; with none, an empty map is returned.
		if (!purchasedProducts.isEmpty()) {
			for (Product2 productGroups : purchasedProducts) {
				productStates.put(productGroups, null);
			}
		}
		return productStates;
	}
}
