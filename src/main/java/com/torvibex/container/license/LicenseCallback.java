/*
 * Receives a LicenseResult once a license fetch finishes.
 */
package com.torvibex.container.license;

public interface LicenseCallback {
	void onResult(LicenseResult result);
}
