// Stand-in for the handwriting recognizer library (com.input.PenNative, not served): it finds no word prefixes, so it never calls the app.
package com.input.PenNative;

public class PrefixListManager {

	public void setListener(IPenreaderInput listener) {
	}
}
