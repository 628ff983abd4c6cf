/*
 * Persists, per product, which named features are hidden, as one semicolon-terminated string in
 * SharedPreferences under "unc_" plus the product code. Each instance loads the string once, then
 * edits both its copy and the stored value. setHidden notifies contentUri so observers added
 * through registerObserver can reload.
 */
package com.torvibex.container.catalog;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import com.torvibex.container.PreferenceGroup;
import com.torvibex.dictionary.LaunchApplication;

public class HideSettings {
	/**
	 * Shared by all instances and reassigned on every constructor call.
	 */
	private static SharedPreferences prefs;
	private final String prefKey;
	private String hiddenList;
	public static final Uri contentUri = Uri.parse("content://" + LaunchApplication.getInstance().getPackageName() + "/hide_settings");

	private HideSettings(Product2 product){
		prefs = PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.HideBlocks, true);
		this.prefKey = "unc_" + product.code;
		this.hiddenList = prefs.getString(prefKey, "");
	}

	public static HideSettings forProduct(Product2 product){
		return new HideSettings(product);
	}

	public static void registerObserver(ContentObserver observer) {
		LaunchApplication.getInstance()
				.getContentResolver().registerContentObserver(contentUri, false, observer);
	}

	private void addHidden(String object) {
		if (!isHidden(object)) {
			// Adding "a" then "b" stores "a;b;"; commit writes synchronously.
			prefs.edit().putString(prefKey, hiddenList += object + ";").commit();
		}
	}

	private void removeHidden(String object){
		if (isHidden(object)) {
			prefs.edit().putString(prefKey, hiddenList = hiddenList.replace(object + ";", "")).commit();
		}
	}
	
	public String getHiddenList(){
		return hiddenList;
	}

	/**
	 * visible true removes the name, false adds it; observers are notified even when nothing
	 * changed.
	 */
	public void setHidden(String featureName, boolean visible){
		if(visible){
			removeHidden(featureName);
		}else{
			addHidden(featureName);
		}
		LaunchApplication.getInstance().getContentResolver().notifyChange(contentUri, null);
	}

	/**
	 * Null or empty names are never hidden; otherwise an exact match against one split entry is
	 * needed.
	 */
	public boolean isHidden(String object) {
		if (!TextUtils.isEmpty(object)) {
			for(String key: hiddenList.split(";")){
				if (object.equals(key)) {
					return true;
				}
			}
		}
		return false;
	}

}
