package com.evrivo.wrappers.engine;

/**
 * Reads the dictionary header's strings by language and field.
 */
public interface HeaderStringSource {
    /**
     * Returns the string stored under field for the language index.
     */
    String getHeaderString(int language, int field);
}
