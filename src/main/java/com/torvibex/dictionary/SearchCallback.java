package com.torvibex.dictionary;

/**
 * Handed by the words screen to the search handlers that BrandSpecs.createSearchHandlers makes.
 */
public interface SearchCallback {
}
