/*
 * Outcome kinds attached to restore and serial activation results.
 */
package com.torvibex.container;

public enum ResultType {
	SUCCESS, ERROR, CANCELED
}
