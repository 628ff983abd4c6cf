/*
 * Opens the pen reader settings through the owning view's penInput when its button is clicked.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {

	private PenReaderView view;

	SettingsClickListener(PenReaderView view_) {
		view = view_;
	}

	@Override
	public final void onClick(View button) {
		view.penInput.callPenReaderSettings();
	}

}
