/*
 * Runs at most one license and price check at a time and tells registered listeners when new
 * prices have been saved. Starting a check cancels the running one, and a cancelled check's late
 * result is dropped by its flag. Each finished check unregisters itself only if it is still the
 * current one.
 */
package com.torvibex.container;

import android.content.ContextWrapper;

import com.torvibex.vending.BillingClient;

import java.util.HashSet;

public class PurchaseCheckManager {

	public interface PurchaseListener {
		void onChanged();
	}

	private static PurchaseCheckManager instance;
	private PurchaseCheck currentCheck;

	private PurchaseCheckManager() {
	}

	/**
	 * Set semantics mean a listener added twice is still notified once per change.
	 */
	private HashSet<PurchaseListener> listeners = new HashSet<PurchaseListener>(2);

	public static PurchaseCheckManager getInstance() {
		// The instance is created lazily on the first call, with no locking.
		return instance == null ? instance = new PurchaseCheckManager() : instance;
	}

	abstract static class PurchaseCheck {
		final ContextWrapper wrapper;
		boolean cancelled;

		PurchaseCheck(ContextWrapper wrapper) {
			this.wrapper = wrapper;
		}

		protected abstract void startWork();

		protected final void onLicenseResult(BillingClient.LicenseResult licenseResult) {
			getInstance().clearCheck(this);
			// Prices are saved and listeners notified only for a live check whose result has no
			// error and a non-empty price list. Otherwise nothing changes apart from clearing the
			// current check.
			if (!cancelled && licenseResult.error == null && !licenseResult.prices.isEmpty()) {
				PurchaseType.savePrices(wrapper, licenseResult.prices);
				getInstance().notifyListeners();
			}
		}

		protected abstract void stopWork();
	}

	private void clearCheck(PurchaseCheck purchaseCheck) {
		if (currentCheck == purchaseCheck)
			currentCheck = null;
	}

	private void notifyListeners() {
		for (PurchaseListener listener : listeners)
			listener.onChanged();
	}

	public void startCheck(ContextWrapper wrapper) {
		cancelCheck();
		currentCheck = new PurchaseCheckTask(wrapper);
		currentCheck.startWork();
	}

	public void addListener(PurchaseListener listener) {
		listeners.add(listener);
	}

	public void cancelCheck() {
		if (currentCheck != null) {
			currentCheck.cancelled = true;
			currentCheck.stopWork();
			currentCheck = null;
		}
	}

	public void removeListener(PurchaseListener listener) {
		listeners.remove(listener);
	}

	public boolean isChecking() {
		return currentCheck != null;
	}
}
