package com.application.PenReaderInApp;

import android.view.View;

import com.torvibex.container.util.AppUtils;

/**
 * Switches from the pen pane to the soft keyboard on PenReaderView's editText.
 */
final class KeyboardClickListener implements View.OnClickListener {

	private PenReaderView view;

	KeyboardClickListener(PenReaderView view_) {
		view = view_;
	}

	@Override
	public final void onClick(View button) {
		// The pen pane gives way to the soft keyboard on the same edit text.
		view.clearView();
		view.setVisibility(View.GONE);
		AppUtils.showKeyboard(view.editText);
	}

}
