/*
 * Re-reads the pen settings on any preference change, whatever key changed, by calling
 * checkPenReaderSettings with null.
 */
package com.application.PenReaderInApp;

import android.content.SharedPreferences;

final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	private PenReaderView view;

	PreferenceChangeListener(PenReaderView view_) {
		view = view_;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		view.checkPenReaderSettings(null);
	}

}
