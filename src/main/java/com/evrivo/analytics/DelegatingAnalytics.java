/*
 * Analytics that forwards every tracking call to a delegate chosen in setUp. The delegate is an
 * AppsFlyerTracker when the adjustment preference is on and either the static initialized flag is
 * set or the catalog has an AppsFlyer id, and a NoOpAnalytics otherwise; start can rebuild it.
 * AppsFlyerTracker turns each call into an event map with AppsFlyer keys and either sends it
 * through AppsFlyerLib or, in log-only mode, writes it to the log. The referrer lives on the
 * delegate, so setReferrer forwards it there.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.vending.BillingClient;

import java.util.HashMap;
import java.util.Map;

class DelegatingAnalytics extends Analytics {
    /**
     * When true, a tracker is built even without an AppsFlyer id, but it runs log-only and does
     * not start the SDK.
     */
    private static boolean initialized = false;

    /**
     * Assigned in setUp during the base constructor; it has no initializer so that assignment
     * survives.
     */
    private Analytics delegate;

    protected DelegatingAnalytics(Application application) {
        super(application);
    }

    @Override
    protected void setUp(Application application, boolean adjustmentEnabled) {
        // isEnabled reads only the catalog, no field of this object, so it gives its answer even
        // though construction has not finished.
        if (adjustmentEnabled && (initialized || isEnabled())) {
            delegate = new AppsFlyerTracker(application, initialized);
        } else {
            delegate = new NoOpAnalytics(application);
        }
    }

    @Override
    public void trackPurchase(Product2 product2, BillingClient.PurchaseInfo purchaseInfo, String userLevel) {
        delegate.trackPurchase(product2, purchaseInfo, userLevel);
    }

    @Override
    public void trackMigration(ProductInfo productInfo) {
        delegate.trackMigration(productInfo);
    }

    @Override
    public void trackCommerce(ProductInfo productInfo, EventAction eventAction, String label) {
        delegate.trackCommerce(productInfo, eventAction, label);
    }

    @Override
    public void trackProductEvent(ProductInfo productInfo, String eventName) {
        delegate.trackProductEvent(productInfo, eventName);
    }

    @Override
    public void trackScreen(String screenName) {
        delegate.trackScreen(screenName);
    }

    @Override
    public void trackScreen(String screenName, ProductInfo productInfo, EventAction eventAction) {
        delegate.trackScreen(screenName, productInfo, eventAction);
    }

    @Override
    public void trackEvent(String category, String actionName, String label) {
        delegate.trackEvent(category, actionName, label);
    }

    @Override
    public boolean isEnabled() {
        return !TextUtils.isEmpty(ProductCatalog.getInstance().getAppsFlyerId());
    }

    @Override
    public synchronized void setReferrer(Uri uri) {
        // Events read the delegate's referredUri, not this object's, so the value must be stored
        // there.
        delegate.setReferrer(uri);
    }

    /**
     * Builds AppsFlyer event maps. Its setUp is empty, so the base constructor starts nothing; the
     * SDK is started in its own constructor instead.
     */
    private class AppsFlyerTracker extends Analytics {

        private final boolean logOnly;
        private final Context appContext;

        /**
         * When logOnly is false the SDK starts tracking with the catalog's AppsFlyer id; otherwise
         * nothing is started and every event only goes to the log.
         */
        private AppsFlyerTracker(Application application, boolean logOnly) {
            super(application);
            this.logOnly = logOnly;
            this.appContext = application.getApplicationContext();
            if (!logOnly) {
                AppsFlyerLib.getInstance().startTracking(application, ProductCatalog.getInstance().getAppsFlyerId());
                Log.i("shdd", "af");
            }
        }

        /**
         * Only action code "0", the purchase case of getActionName, produces an af_purchase event;
         * other codes send nothing. Revenue is added only above 0.1, so a price of 0 goes out
         * without revenue, and currency and referrer are added only when non-empty.
         */
        private void trackPurchaseEvent(ProductInfo productInfo, String actionCode, String userLevel) {
            if ("0".equals(actionCode)) {
                Map<String, Object> purchaseMap = new HashMap<>();
                if (productInfo.price > 0.1) {
                    purchaseMap.put("af_revenue", productInfo.price);
                }
                purchaseMap.put("af_content_type", "IAP");
                purchaseMap.put("af_content_id", productInfo.productId);
                purchaseMap.put("af_receipt_id", productInfo.receiptId);
                purchaseMap.put("af_quantity", 1);
                if (!TextUtils.isEmpty(productInfo.currency)) {
                    purchaseMap.put("af_currency", productInfo.currency);
                }
                purchaseMap.put("label", userLevel);
                purchaseMap.put("product_name", productInfo.productName);
                purchaseMap.put("brand_name", productInfo.brandName);
                if (!TextUtils.isEmpty(referredUri)) {
                    purchaseMap.put("referred_uri", referredUri);
                }
                sendEvent(purchaseMap, "af_purchase");
            }
        }

        /**
         * Every event passes through here, so logOnly is checked in one place.
         */
        private void sendEvent(Map<String, Object> eventValues, String eventName) {
            if (logOnly) {
                logEvent(eventValues, eventName);
            } else {
                AppsFlyerLib.getInstance().trackEvent(appContext, eventName, eventValues);
            }
        }

        private void logEvent(Map<String, Object> eventValues, String eventName) {
            Log.w("shdd", "AppsFlyer track. " + eventName + " map : " + eventValues);
        }

        @Override
        protected void setUp(Application application, boolean adjusment) {
        }

        /**
         * Price and currency come from the catalog prices, replaced by the backend's when the
         * product has a backend; the order id becomes the receipt id and purchaseState is passed
         * as the action code.
         */
        @Override
        public void trackPurchase(Product2 product2, BillingClient.PurchaseInfo purchaseInfo, String userLevel) {
            ProductInfo productInfo = new ProductInfo(product2);
            PurchaseType.PriceDiscount prices = PurchaseType.getPrices(product2);
            if (product2.isBackendEnabled()) {
                prices = product2.getBackend().withPrice(prices);
            }
            productInfo.price = prices.price.amount;
            productInfo.currency = prices.price.currency;
            productInfo.receiptId = purchaseInfo.orderId;
            trackPurchaseEvent(productInfo, purchaseInfo.purchaseState, userLevel);
        }

        @Override
        public void trackMigration(ProductInfo productInfo) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_content_id", productInfo.productId);
            eventValues.put("product_name", productInfo.productName);
            eventValues.put("brand_name", productInfo.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                eventValues.put("referred_uri", referredUri);
            }
            sendEvent(eventValues, "Migration");
        }

        @Override
        public void trackCommerce(ProductInfo productInfo, EventAction action, String label) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("action", action);
            // Without a label the default is the product id and the name with HTML markup
            // stripped; for example id P1 with name <b>Atlas</b> gives "P1, Atlas".
            eventValues.put("label", label == null ? String.format("%s, %s", productInfo.productId, Html.fromHtml(productInfo.productName).toString()) : label);
            eventValues.put("af_content_id", productInfo.productId);
            eventValues.put("product_name", productInfo.productName);
            eventValues.put("brand_name", productInfo.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                eventValues.put("referred_uri", referredUri);
            }
            sendEvent(eventValues, "Commerce");
        }

        /**
         * The event name is the caller's, such as "Serial Code" or "IVS" from the base class
         * helpers.
         */
        @Override
        public void trackProductEvent(ProductInfo productInfo, String eventName) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_content_id", productInfo.productId);
            eventValues.put("af_quantity", 1);
            eventValues.put("code", productInfo.code);
            eventValues.put("product_name", productInfo.productName);
            eventValues.put("brand_name", productInfo.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                eventValues.put("referred_uri", referredUri);
            }
            sendEvent(eventValues, eventName);
        }

        /**
         * Both trackScreen overloads send screen_open; this one carries only the screen name and
         * referrer.
         */
        @Override
        public void trackScreen(String screenName) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("screen_name", screenName);
            if (!TextUtils.isEmpty(referredUri)) {
                eventValues.put("referred_uri", referredUri);
            }
            sendEvent(eventValues, "screen_open");
        }

        @Override
        public void trackScreen(String screenName, ProductInfo productInfo, EventAction eventAction) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("screen_name", screenName);
            eventValues.put("action", eventAction);
            eventValues.put("af_content_id", productInfo.productId);
            eventValues.put("product_name", productInfo.productName);
            eventValues.put("brand_name", productInfo.brandName);
            if (!TextUtils.isEmpty(referredUri)) {
                eventValues.put("referred_uri", referredUri);
            }
            sendEvent(eventValues, "screen_open");
        }

        /**
         * category goes under action, actionName under label and label under referred_uri; an
         * empty actionName or label leaves its key out.
         */
        @Override
        public void trackEvent(String category, String actionName, String label) {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("action", category);
            if (!TextUtils.isEmpty(actionName)) {
                eventValues.put("label", actionName);
            }
            if (!TextUtils.isEmpty(label)) {
                eventValues.put("referred_uri", label);
            }
            sendEvent(eventValues, "Action");
        }

        /**
         * True because this tracker is only built once setUp has chosen tracking.
         */
        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
