package com.evrivo.wordlist;

/**
 * Base of the errors that the word-list readers throw.
 */
public class BaseListItem extends Exception {
}
