package com.application.PenReaderInApp;

import android.view.View;

final class NextClickListener implements View.OnClickListener {

	private PenReaderView view;

	NextClickListener(PenReaderView view_) {
		view = view_;
	}

	@Override
	public final void onClick(View button) {
		// Moves the caret one char right, the counterpart of CursorLeftClickListener.
		int index = view.editText.getSelectionEnd();
		// Clamped to the text length, so at the end the caret stays put. Any selection collapses
		// to a single caret.
		view.editText.setSelection(Math.min(index + 1, view.editText.length()));
	}

}
