// Stand-in for the handwriting recognizer library (com.input.PenNative, partly native, not served): the app's side of the recognizer.
package com.input.PenNative;

import android.view.MotionEvent;

public interface IPenreaderInput {

	void informPenReaderTranslateDirectionChanged();

	String getLanguageIsoCode();

	PenReaderDictData getPenReaderDictData();

	void dispatchTouchEvent(MotionEvent event);

	void callPenReaderSettings();
}
