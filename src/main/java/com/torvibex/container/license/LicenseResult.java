package com.torvibex.container.license;

import java.util.List;

import shdd.android.components.zanichelli.usercore.classes.License;

/**
 * Outcome of a licence fetch: the error text, or the user's licences (either may be null).
 */
public class LicenseResult {
	private final String errorMessage;
	private final List<License> licenses;
	private final String login;

	/**
	 * Any argument may be null. The list is stored as given, not copied, so later changes by the
	 * caller show through getLicenses.
	 */
	public LicenseResult(String errorMessage, List<License> licenses, String login) {
		this.errorMessage = errorMessage;
		this.licenses = licenses;
		this.login = login;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<License> getLicenses() {
		return licenses;
	}

	public String getLogin() {
		return login;
	}
}
