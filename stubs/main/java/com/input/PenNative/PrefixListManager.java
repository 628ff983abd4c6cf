// Stand-in for the handwriting recognizer library (com.input.PenNative, not served): hands the recognizer's word prefixes to the app.
package com.input.PenNative;

public class PrefixListManager {
	private IPenreaderInput listener;

	public void setListener(IPenreaderInput listener) {
		this.listener = listener;
	}
}
