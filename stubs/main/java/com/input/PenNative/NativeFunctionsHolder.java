// Stand-in for the handwriting recognizer library (com.input.PenNative, native, not served): it takes its settings and reads no handwriting.
package com.input.PenNative;

public class NativeFunctionsHolder {
	public static int crInit(String dataPath, String workPath, long offset, long length, String[] messages, int[] wanted, short flags) {
		return 0;
	}

	public static int crSetActiveCharSets(char[] languages, char[] dictPath, long offset, long length, char[] wordSeparators,
			char[] spaceCharacters, int maxWordLength) {
		return 0;
	}

	/** Returns the text read from the strokes (x, y pairs, a stroke ends with -1, -1): none without the native recognizer. */
	public static String crRecognize(int[] strokes) {
		// Always empty here; the native recognizer returns the text it read.
		return "";
	}
}
