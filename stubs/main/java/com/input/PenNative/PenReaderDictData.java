// Stand-in for the handwriting recognizer library (com.input.PenNative, not served): the word list file the recognizer checks words against.
package com.input.PenNative;

public class PenReaderDictData {
	public final String filename;
	public final boolean in_assets;

	public PenReaderDictData(String filename, boolean in_assets) {
		this.filename = filename;
		this.in_assets = in_assets;
	}
}
