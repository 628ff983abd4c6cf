package com.application.PenReaderInApp;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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
		if (view.editText != null) {
			view.editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view.editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

}
