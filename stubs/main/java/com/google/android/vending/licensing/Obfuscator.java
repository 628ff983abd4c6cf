// Stand-in for the licensing library (not served): obfuscates the kept licence answers.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
