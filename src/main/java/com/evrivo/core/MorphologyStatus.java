package com.evrivo.core;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Whether morphology lookups may run: the product has a component that the brand looks words up in, and the session is up.
 */
final class MorphologyStatus {

    private MorphologyStatus() {
    }

    static boolean isEnabled() {
        Product2 product = LaunchApplication.getCurrentProduct();
        // With no open product, lookups are off.
        return product != null && DictionaryLoader.isAvailableForProduct(product);
    }

    static boolean isReady() {
        // Kept apart from isEnabled: a product can allow morphology before the session is up.
        return LaunchApplication.getInstance().isSessionActive();
    }
}
