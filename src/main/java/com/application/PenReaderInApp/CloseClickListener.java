/*
 * Closes the pen pane on a click: clears the owning PenReaderView first, then hides it.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

	private PenReaderView view;

	CloseClickListener(PenReaderView view_) {
		view = view_;
	}

	@Override
	public final void onClick(View button) {
		view.clearView();
		view.setVisibility(View.GONE);
	}

}
