/*
 * Chooses which downloaded dictionary product the API works with and keeps SearchSettings' active
 * list index valid for a DictionarySet. openDictionary filters the product catalog down to locally
 * usable dictionaries, prefers the current product and opens it. The list helpers only accept
 * indexes that the set actually contains.
 */
package com.evrivo.core.remote;

import android.content.Context;

import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.SearchSettings;

import java.util.List;

public class DictionaryHelper {

	/**
	 * Falls back to the set's first list when the saved index is not among its lists. For example,
	 * saved 5 with lists [2, 3] returns 2 and stores 2 as the active index.
	 */
	public static int resolveDictionaryId(DictionarySet dictionary) {
		int dictId = SearchSettings.getActiveListIndex();
		final List<Integer> dictionaryIds = dictionary.getDictionaryLists();
		if (!dictionaryIds.contains(dictId)) {
			dictId = dictionaryIds.get(0);
			SearchSettings.setActiveListIndex(dictId);
		}
		return dictId;
	}

	public static List<Product2> getAvailableDictionaries() {
		return filterDictionaries(true);
	}

	public static void switchDictionary(Context context, DictionarySet dictionary, int dictNum) {
		List<Integer> lists = dictionary.getDictionaryLists();
		if (lists.contains(dictNum)) {
			SearchSettings.setActiveListIndex(dictNum);
			SearchSettings.saveState(context);
		}
	}

	/**
	 * Returns false when no dictionary product passes the filter. Otherwise it keeps the current
	 * product if it is among them, or else opens the first one.
	 */
	public static boolean openDictionary(boolean forceReopen) {
		boolean open = false;
		LaunchApplication.setOdApiMode();
		SearchSettings.enableOdApi();
		final List<Product2> availableDictionaries = DictionaryHelper.getAvailableDictionaries();
		if (availableDictionaries.size() > 0) {
			LaunchApplication.refreshSavedSelection();
			Product2 activeProduct = LaunchApplication.getCurrentProduct();
			boolean contains = false;
			if (activeProduct != null) {
				for (Product2 product : availableDictionaries) {
					if (activeProduct.equals(product)) {
						contains = true;
						break;
					}
				}
			}
			if (!contains) {
				activeProduct = availableDictionaries.get(0);
			}
			com.torvibex.LaunchTarget.openSource(activeProduct, forceReopen);
			open = true;
		}
		return open;
	}

	private static List<Product2> filterDictionaries(boolean onlyDictionaries) {
		// In API mode, cached download statuses and purchase data are refreshed before filtering.
		if (LaunchApplication.isOdApiMode()) {
			BaseDownloadManager.clearStatuses();
			PurchaseType.refresh();
		}
		List<Product2> products = ProductCatalog.getInstance().getSortedProducts();

		// Walks backwards so that removing index i does not shift the items still to be checked. A
		// product stays only if it is non-null, not games-only, a DICTIONARY when requested, local
		// or store-only, and its download state is ASSETS or DOWNLOADED.
		for (int i = products.size() - 1; i >= 0; i--) {
			Product2 product = products.get(i);
			boolean remove = product == null;
			remove = remove || product.hasOnlyGames();
			remove = remove || (onlyDictionaries && CoreController.ProductType.fromInfo(product) != CoreController.ProductType.DICTIONARY);
			remove = remove || !(product.isAvailableLocally() || product.isStoreOnly());
			if (!remove) {
				BaseDownloadManager.DownloadState downloadStatus = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(false));
				remove = !(downloadStatus == BaseDownloadManager.DownloadState.ASSETS || downloadStatus == BaseDownloadManager.DownloadState.DOWNLOADED);
			}
			if (remove) {
				products.remove(i);
			}
		}
		return products;
	}
}
