// Stand-in for the licensing library (not served): the policy that keeps licence answers.
package com.google.android.vending.licensing;

/**
 * No methods here, unlike the library's Policy.
 */
public interface Policy {
    int NOT_LICENSED = 561;
}
