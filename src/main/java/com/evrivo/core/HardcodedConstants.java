package com.evrivo.core;

/**
 * Build-time constants.
 */
public final class HardcodedConstants {

    /**
     * Fixed per build, so a build for another store needs this value changed and a rebuild.
     */
    public static final class AppStore {
        /** The store this build is made for. */
        public static final DictionaryVendors.Store BUILD = DictionaryVendors.Store.GOOGLE;
    }
}
