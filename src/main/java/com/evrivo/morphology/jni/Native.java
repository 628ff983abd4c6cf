package com.evrivo.morphology.jni;

import java.util.ArrayList;

/**
 * JNI bridge to the morphology library: base forms and inflection tables of a word.
 */
public class Native {

    static {
        // The library loads when the class is first initialized, so every native method below can
        // be called on any instance.
        com.evrivo.jni.engine.Native.loadNativeLibrary("native_morphology", "libnative_morphology.so");
    }

    /**
     * Opens the data in path, reading length bytes from offset; the result is the native side's
     * status code.
     */
    public native int open(String path, long offset, long length);

    public native void close();

    /**
     * Flat list of pairs: base form, then the label of that form.
     */
    public native String[] getBaseForms(String word);

    /**
     * The inflection tables of the word, built as objects of the given form and item classes.
     */
    public native ArrayList<?> morphoformsGetInfo(String word, String wordToDisplay, Class<?> formClass, Class<?> itemClass);

    public native int getHeaderInt(int field);

    public native String getWord(int index);
}
