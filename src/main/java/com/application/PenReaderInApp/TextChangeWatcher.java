package com.application.PenReaderInApp;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watcher for text change in external EditText. Passes event information to View for
 * internal context alteration
 */
final class TextChangeWatcher implements TextWatcher {
	
	private PenReaderView view;
	
	TextChangeWatcher(PenReaderView view_) {
		view = view_;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		
		if (view.inputView != null) 
		{		
			// When resetRecognition returns true, the next recognized result is dropped once, so
			// the text this watcher just saw is not written back into the field.
			view.textChangeSuppressed = view.inputView.resetRecognition();
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start,
			int before, int count) {
		

	}
}
