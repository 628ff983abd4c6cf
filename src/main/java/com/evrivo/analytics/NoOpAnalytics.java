/*
 * Analytics that accepts every tracking call and discards it; it is the default of
 * AnalyticsType.createTracker and the delegate DelegatingAnalytics falls back to.
 */
package com.evrivo.analytics;

import android.app.Application;

import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.BillingClient;

class NoOpAnalytics extends Analytics {
    protected NoOpAnalytics(Application application) {
        super(application);
    }

    /**
     * Empty, so the base constructor's setUp call starts nothing.
     */
    @Override
    protected void setUp(Application application, boolean adjusment) {
    }

    @Override
    public void trackPurchase(Product2 product2, BillingClient.PurchaseInfo purchaseInfo, String userLevel) {

    }

    @Override
    public void trackMigration(ProductInfo productInfo) {

    }

    @Override
    public void trackCommerce(ProductInfo productInfo, EventAction eventAction, String label) {

    }

    @Override
    public void trackProductEvent(ProductInfo productInfo, String eventName) {

    }

    @Override
    public void trackScreen(String screenName) {

    }

    @Override
    public void trackScreen(String screenName, ProductInfo productInfo, EventAction eventAction) {

    }

    @Override
    public void trackEvent(String category, String actionName, String label) {

    }

    /**
     * Reports false so callers can tell that events go nowhere.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
}
