/*
 * Moves the external EditText caret one place left on click, collapsing any selection to a caret
 * and stopping at position 0.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class CursorLeftClickListener implements View.OnClickListener {

	private PenReaderView view;
	
	CursorLeftClickListener(PenReaderView view_) {
		view = view_;
	}
	
	@Override
	public final void onClick(View button) {
		
		int index = view.editText.getSelectionStart();
		view.editText.setSelection(index > 0 ? index - 1 : 0);		
	}

}
