/*
 * Fetches the user's licenses off the main thread and reports them through a LicenseCallback. The
 * public constructor saves the login and password in the BuyState preferences under "user_login"
 * and "user_password"; the package constructor reads them back, so a later sync can run without
 * asking the user. In the background it opens a service session, logs the user in within it and
 * requests that login's licenses, turning failures into an error message. On the main thread
 * deliverResult makes exactly one callback call.
 */
package com.torvibex.container.license;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.util.ResourceUtils;

import java.io.IOException;

import org.json.JSONException;

import shdd.android.components.zanichelli.usercore.LoginCredentials;
import shdd.android.components.zanichelli.usercore.UserCoreApi;
import shdd.android.components.zanichelli.usercore.ApiEnvironment;
import shdd.android.components.zanichelli.usercore.UserCoreException;
import shdd.android.components.zanichelli.usercore.classes.GetLicensesResult;

public class LicenseFetchTask extends AsyncTask<Void, Void, GetLicensesResult> {
	private final SharedPreferences prefs = PreferenceGroup.BuyState.getPreferences();
	private String errorMessage = null;
	private String login;
	private String password;
	private LicenseCallback callback;

	/**
	 * сохраняет логин и пароль пользователя в настройках
	 *
	 * @param login    логин пользователя
	 * @param password пароль пользователя
	 * @param callback коллбек с результатом
	 */
	public LicenseFetchTask(String login, String password, LicenseCallback callback) {
		this.login = login;
		this.password = password;
		this.callback = callback;
		prefs.edit().putString("user_login", login).putString("user_password", password)
				.apply();
	}

	/**
	 * использует логин и пароль пользователя, сохранённые в настройках
	 *
	 * @param callback коллбек с результатом
	 */
	LicenseFetchTask(LicenseCallback callback) {
		login = prefs.getString("user_login", null);
		password = prefs.getString("user_password", null);
		this.callback = callback;
	}

	@Override
	protected GetLicensesResult doInBackground(Void... params) {
		return fetchLicenses(params);
	}

	@Override
	protected void onPostExecute(GetLicensesResult result) {
		deliverResult(result);
	}

	protected GetLicensesResult fetchLicenses(Void... voids) {
		GetLicensesResult licenses = null;
		// With either value missing no request is made and null is returned, which deliverResult
		// reports as a result with neither licenses nor an error.
		if (login != null && password != null) {
			UserCoreApi api = new UserCoreApi(ApiEnvironment.PRODUCTION);
			try {
				final String sessionId = api.login(new LoginCredentials("YOUR_API_USER",
						"YOUR_API_PASSWORD")).sessionId;
				// The order follows the data: userLogin needs the session id, and getLicenses
				// needs both that id and the loginId it returns.
				licenses = api.getLicenses(sessionId, api.userLogin(sessionId, login, password).loginId, true, true);
			} catch (UserCoreException e) {
				e.printStackTrace();
				// A service error passes its response body on as the message; I/O and JSON
				// failures fall back to the "ivs_error" string resource.
				errorMessage = e.getBody();
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				errorMessage = ResourceUtils.getStringByName("ivs_error");
			}
		}
		return licenses;
	}

	/**
	 * Licenses take priority over an error, and an error over the empty case; every branch carries
	 * the login so the receiver can show it.
	 */
	protected void deliverResult(GetLicensesResult result) {
		if (result != null && result.licenses != null) {
			callback.onResult(new LicenseResult(null, result.licenses, login));
		} else if (errorMessage != null) {
			callback.onResult(new LicenseResult(errorMessage, null, login));
		} else {
			callback.onResult(new LicenseResult(null, null, login));
		}
	}
}
