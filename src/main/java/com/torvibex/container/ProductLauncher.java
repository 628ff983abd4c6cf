/*
 * Starts a product for the user. It checks that no dictionary download is running, confirms the
 * base is usable for downloaded products, records the base path and the app's selection, cancels
 * leftover downloads and moves to the words screen. A static field remembers the product whose
 * re-download was queued here, and deselectIfSelected clears it only for that same instance. Other
 * helpers report whether a product can be opened, or activate it without any UI.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.app.Activity;
import android.content.Intent;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;

public class ProductLauncher {

	private static Product2 selectedProduct;

	public static void openProduct(Activity parent, Product2 product){
		parent.startActivity(new Intent(parent, ProductActivity.class)
				.putExtra("product_id", product.code)
				.putExtra("as_child", true));
	}

	public static void launchProduct(final ActionBarActivity activity, Product2 product, BaseDownloadManager.DownloadState status) {
		startProductFlow(activity, product, status);
	}

	public static void setSelected(final Product2 product) {
		selectedProduct = product;
	}

	public static void clearSelected() {
		selectedProduct = null;
	}

	public static boolean activateProduct(final Product2 product, LaunchApplication.EditionMode modeOrNull) {
		return activateProduct(product, modeOrNull, false);
	}

	/**
	 * Returns false with no side effects unless the default item's status is DOWNLOADED or ASSETS.
	 * A downloaded path is saved only for unlocked products. Passing true for indexMode activates
	 * the product without storing the selection.
	 */
	public static boolean activateProduct(final Product2 product, LaunchApplication.EditionMode mode, Boolean indexMode) {
		String basePath = null;
		boolean result = true;
		final Component base = product.getDefaultItem();
		switch (BaseDownloadManager.getInstance().getStatus(product, base)) {
			case DOWNLOADED:
				BaseDownloadManager.StorageInfo.StorageLocation location = BaseDownloadManager.getInstance().getLocation(base);
				basePath = location.path;
				if (product.isUnlocked())
					BaseDownloadManager.saveBasePath(product, basePath);
				break;
			case ASSETS:
				// The return value is not used here, so basePath stays null for bundled bases.
				BaseDownloadManager.getBasePath(product);
				break;
			default:
				result = false;
				break;
		}
		if (result) {
			BaseDownloadManager.getInstance().cancelProductDownloads(product, false);
			if (!indexMode)
				LaunchApplication.getInstance().saveSelection(product, mode, basePath);
		}
		return result;
	}

	private static void startProductFlow(final ActionBarActivity activity, final Product2 product, final BaseDownloadManager.DownloadState status) {
		// Clearing first means a selection left from an earlier re-download no longer matches once
		// a new launch is attempted.
		clearSelected();
		if (AppUtils.checkNoActiveDownloads(activity, product.getItemsOfType(Component.ComponentType.DICT))) {
			final Component base = product.getDictionary(!product.isUnlocked());
			String basePath;
			switch (status) {
				case ASSETS:
					BaseDownloadManager.getBasePath(product);
					basePath = null;
					break;
				case DOWNLOADED:
					// Shared by both failure dialogs. It deletes the current base, then either
					// fetches demo bases directly or lets the user pick a storage volume for a
					// full base, and marks the product selected once that download is queued.
					final Runnable redownload = new Runnable() {
						@Override
						public void run() {
							BaseDownloadManager.getInstance().deleteBase(product, base);
							if (base.isDemo())
								BaseDownloadManager.downloadProductBases(activity, product);
							else
								BaseDownloadManager.chooseStorage(activity, base, new AppUtils.Converter<StorageVolumes.StorageVolume, Void>() {
									@Override
									public Void apply(StorageVolumes.StorageVolume input) {
										BaseDownloadManager.getInstance().enqueueDownload(product, base, input);
										ProductLauncher.setSelected(product);
										return null;
									}
								});
						}
					};
					final BaseDownloadManager.StorageInfo.StorageLocation location = BaseDownloadManager.getInstance().getLocation(base);
					basePath = location.path;
					// checkBaseAvailable is given two dialog actions that both lead to the
					// re-download. When it returns false, the launch stops before anything is
					// saved or started.
					if (!AppUtils.checkBaseAvailable(base, location, new Runnable() {
						@Override
						public void run() {
							BrandSpecs.getInstance().showConfirmDialog(activity, activity.getString(R.string.need_download_last_base_before_continue), redownload);
						}
					}, new Runnable() {
						@Override
						public void run() {
							DialogFactory.showOptionDialog(activity, activity.getString(R.string.base_open_error_try_redownload), redownload);
						}
					}))
						return;
					if (base.isDemo())
						BaseDownloadManager.getBasePath(product);
					else
						BaseDownloadManager.saveBasePath(product, basePath);
					break;
				default:
					// Only ASSETS and DOWNLOADED statuses can be launched; any other status
					// throws.
					throw new IllegalArgumentException();
			}
			BaseDownloadManager.getInstance().cancelProductDownloads(product, false);
			((LaunchApplication)activity.getApplication()).saveSelection(product, LaunchApplication.EditionMode.modeOf(product), basePath);

			// Queues a product-selection action for the navigation drawer, then hands
			// DrawerActions.startAndFinish an intent for the words activity that carries the
			// product code.
			NavDrawerController.PendingAction.setPending(NavDrawerController.PendingAction.SELECT_PRODUCT, product);
			DrawerActions.startAndFinish(activity, new Intent(activity.getApplicationContext(), WordsActivity.class)
					.putExtra("launch_state_product", product.code));
		}
	}

	public static boolean isReadyToOpen(Product2 product) {
		boolean result = false;
		// A running download for the dictionary items, or a product made only of games, rules out
		// opening before the base status is even checked.
		if (BaseDownloadManager.hasActiveDownload(
				product.getItemsOfTypes(product.isLocked(),
						Component.ComponentType.DICT))
				|| product.hasOnlyGames())
			return false;
		final Component base = product.getDefaultItem();
		switch (BaseDownloadManager.getInstance().getStatus(product, base)) {
			case ASSETS:
				result = true;
				break;
			case DOWNLOADED:
				// Both dialog actions are null here, because this only asks whether the product
				// could be opened.
				result = AppUtils.checkBaseAvailable(base, BaseDownloadManager.getInstance().getLocation(base), null, null);
				break;
			default:
				break;
		}
		return result;
	}

	public static boolean deselectIfSelected(Product2 product) {
		// The comparison is by reference, so an equal but different Product2 instance does not
		// clear the selection.
		final boolean result = selectedProduct == product;
		if (result)
			clearSelected();
		return result;
	}
}
