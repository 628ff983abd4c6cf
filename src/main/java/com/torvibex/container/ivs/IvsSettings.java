/*
 * Provides the activation component's client settings: fixed connect and read timeouts, the locale
 * from app resources, the server URL, request paths, TLS socket factory and enable flag from the
 * brand singleton, and a key-value store kept in the multi-process preferences file
 * "ivs-component". getValue and setValue are the only access to that file, and getDeviceId builds
 * on them to keep one generated device id. Extended authentication and password hashing are both
 * off.
 */
package com.torvibex.container.ivs;

import android.content.Context;
import android.content.SharedPreferences;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.activation.ClientConfig;
import shdd.android.components.activation.model.PlatformEntry;

import javax.net.ssl.SSLSocketFactory;

public class IvsSettings implements ClientConfig {
	private SharedPreferences preferences;
	private Context context;
	private static String cachedDeviceId;
	private static final String PREFERENCES_KEY					= "ivs-component";
	private static final String KEY_DEVICE_ID					= "deviceId";
	public IvsSettings(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Locale identifier taken from the app resources.
	 */
	@Override
	public String getLang() {
		return context.getString(R.string.locale);
	}
	
    @Override
    public int getConnectTimeout() {
        // Returns 5000, a quarter of the read timeout of 20000 below.
        return 5 * 1000;
    }

    @Override
    public int getReadTimeout() {
        return 20 * 1000;
    }

	@Override
	public String getValue(String key) {
		// A missing key yields null, which getDeviceId takes as the sign that no id exists yet.
		return preferences.getString(key, null);
	}

	@Override
	public void setValue(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	/**
	 * The device id is generated once and then kept in the preferences.
	 */
	@Override
	public String getDeviceId() {
	    // The static field is refilled from preferences on every call, so a stored id always wins.
	    // AppUtils generates an id only when none is stored, and apply updates the in-memory
	    // values at once, so the next read returns that same id.
	    if ((cachedDeviceId = getValue(KEY_DEVICE_ID)) == null) {
	        cachedDeviceId = AppUtils.getDeviceUuid(context);
	        setValue(KEY_DEVICE_ID, cachedDeviceId);
        }
		return cachedDeviceId;
	}

	@Override
	public String getPlatformId() {
		return String.valueOf(PlatformEntry.Platform.ANDROID.platformId);
	}

	@Override
	public String getServerUrl() {
		// A "backyard.server.url" system property, when set, overrides the brand's URL.
		return System.getProperty("backyard.server.url", BrandSpecs.getInstance().getBackyardUrl());
	}

	@Override
	public String getGetPath() {
		return BrandSpecs.getInstance().getSerialKeyword();
	}

	/**
	 * Serial keyword followed by "/device".
	 */
	@Override
	public String getDeletePath() {
		return BrandSpecs.getInstance().getSerialKeyword() + "/device";
	}

	/**
	 * "iap" (in-app purchases).
	 */
	@Override
	public String getPostPath() {
		return "iap";
	}

	@Override
	public String getProductFileName() {
		return BrandSpecs.getInstance().getProductFileName();
	}

	@Override
	public SSLSocketFactory getSocketFactory() {
		return BrandSpecs.getInstance().getSslSocketFactory();
	}

	@Override
	public boolean isEnabled() {
		return BrandSpecs.getInstance().isSerialEnabled();
	}

	@Override
	public boolean isExtendedAuth() {
		return false;
	}

	@Override
	public boolean usePasswordHash() {
		return false;
	}

	@Override
	public String getSalt() {
		return null;
	}

}
