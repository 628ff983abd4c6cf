// Stand-in for the licensing library (not served): thrown when Base64 input is malformed.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
