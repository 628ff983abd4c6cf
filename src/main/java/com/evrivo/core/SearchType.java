/*
 * Kinds of search, plus an Undefined constant.
 */
package com.evrivo.core;

public enum SearchType {
  FulltextSearch,
  FuzzySearch,
  AnagramSearch,
  WildCardSearch,
  SpellingSearch,
  Undefined;
}
