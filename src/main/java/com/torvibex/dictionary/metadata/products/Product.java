package com.torvibex.dictionary.metadata.products;

/**
 * An installed dictionary app that can be asked to translate a word.
 */
public interface Product {

    String getPackageName();

    /**
     * Hands the word to this dictionary app to be translated.
     */
    void send(String word);

}
