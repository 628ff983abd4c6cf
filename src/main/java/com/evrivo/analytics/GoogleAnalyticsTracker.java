/*
 * Sends Google Analytics hits for purchases, commerce steps, product events, screens and generic
 * actions. setUp must run first: it creates the Tracker only when debug is true and an xml
 * resource named app_tracker exists, and every tracking method sends nothing while tracker is
 * null. Each hit builds a Product from ProductInfo, adds it to a hit builder, attaches campaign
 * parameters from the inherited referredUri when it is not empty, and sends.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;

public class GoogleAnalyticsTracker extends Analytics {
    /**
     * Written by setUp and read by the synchronized tracking methods; sendPurchase receives it as
     * an argument.
     */
    private Tracker tracker;

    enum TrackerType {
        APP("app_tracker");

        private String xmlName;

        TrackerType(String xmlName) {
            this.xmlName = xmlName;
        }

        /**
         * Returns null instead of throwing when the resource is missing.
         */
        private Tracker newTracker(Application app, GoogleAnalytics analytics) {
            int resId = findXmlResId(app);
            if (resId > 0) {
                return analytics.newTracker(resId);
            }
            return null;
        }

        private int findXmlResId(Application app) {
            // getIdentifier yields 0 when no xml resource of that name exists in the app's
            // package.
            return app.getResources().getIdentifier(xmlName, "xml", app.getPackageName());
        }
    }

    protected GoogleAnalyticsTracker(Application application) {
        super(application);
    }

    @Override
    public void setUp(Application application, boolean debug) {
        GoogleAnalytics instance = GoogleAnalytics.getInstance(application);
        // With debug false the tracker is cleared, which also disables a tracker from an earlier
        // call.
        if (debug) {
            tracker = TrackerType.APP.newTracker(application, instance);
        } else {
            tracker = null;
        }
        if (tracker != null) {
            // Activity screen reports start only once a tracker exists.
            instance.enableAutoActivityReports(application);
            Log.i("shdd", "ga");
        }
    }

    /**
     * Uses the tracker passed in rather than the field, so a null argument sends nothing;
     * logPurchase passes the field.
     */
    public void sendPurchase(Tracker tracker, ProductInfo productInfo, String action, String opt_label) {
        if (tracker != null) {
            Product product = new Product()
                    .setId(productInfo.productId)
                    .setName(productInfo.productName)
                    .setCategory("IAP")
                    .setBrand(productInfo.brandName)
                    .setQuantity(1);
            // Prices of 0.1 or less, e.g. 0 for a free item, are left off the product.
            if (productInfo.price > 0.1)
                product.setPrice(productInfo.price);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .addProduct(product);
            if (!TextUtils.isEmpty(opt_label)) {
                eventBuilder.setLabel(opt_label);
            }
            // When getActionName yields an empty name the hit carries no product action and so no
            // transaction id.
            String productAction = getActionName(action);
            if (!TextUtils.isEmpty(productAction)) {
                eventBuilder.setProductAction(new ProductAction(productAction).setTransactionId(productInfo.receiptId));
            }
            if (!TextUtils.isEmpty(referredUri)) {
                eventBuilder.setCampaignParamsFromUrl(referredUri);
            }
            if (!TextUtils.isEmpty(productInfo.currency)) {
                // Set on the tracker, so the currency also applies to hits it sends later.
                tracker.set("&cu", productInfo.currency);
            }
            tracker.send(eventBuilder.build());
        }

    }

    /**
     * Takes the base prices, lets an enabled backend adjust them, and logs the purchase with the
     * purchase state as the action.
     */
    @Override
    public void trackPurchase(Product2 product2, BillingClient.PurchaseInfo purchaseInfo, String opt_label) {
        ProductInfo productInfo = new ProductInfo(product2);
        PurchaseType.PriceDiscount priceDiscount = PurchaseType.getPrices(product2);
        if (product2.isBackendEnabled()) {
            priceDiscount = product2.getBackend().withPrice(priceDiscount);
        }
        productInfo.price = priceDiscount.price.amount;
        productInfo.currency = priceDiscount.price.currency;
        // The billing order id becomes the transaction id of the product action.
        productInfo.receiptId = purchaseInfo.orderId;
        logPurchase(productInfo, purchaseInfo.purchaseState, opt_label);
    }

    /**
     * Same shape as a purchase hit but in category Migration, with no price, action or currency.
     */
    @Override
    public synchronized void trackMigration(ProductInfo productInfo) {
        if (tracker != null) {
            Product product = new Product()
                    .setId(productInfo.productId)
                    .setName(productInfo.productName)
                    .setCategory("Migration")
                    .setBrand(productInfo.brandName)
                    .setQuantity(1);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .addProduct(product);
            if (!TextUtils.isEmpty(referredUri)) {
                eventBuilder.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(eventBuilder.build());
        }
    }

    @Override
    public synchronized void trackCommerce(ProductInfo productInfo, EventAction eventAction, String opt_product) {
        if (tracker != null) {
            // Without opt_product the label is the id and the name with HTML stripped, e.g. p1 and
            // <b>Pro</b> give p1, Pro; eventAction.value becomes the checkout step.
            HitBuilders.EventBuilder commerceBuilder = new HitBuilders.EventBuilder()
                    .setCategory("Commerce")
                    .setAction(eventAction.toString())
                    .setLabel(opt_product != null ? opt_product : String.format("%s, %s", productInfo.productId, Html.fromHtml(productInfo.productName).toString()))
                    .setProductAction(new ProductAction(eventAction.label).setCheckoutStep(eventAction.value))
                    .addProduct(new Product()
                                    .setId(productInfo.productId)
                                    .setName(productInfo.productName)
                                    .setBrand(productInfo.brandName)
                                    .setQuantity(1)
                    );
            if (!TextUtils.isEmpty(referredUri)) {
                commerceBuilder.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(commerceBuilder.build());
        }
    }

    /**
     * The event name becomes the product category and the product's code its coupon code.
     */
    @Override
    public synchronized void trackProductEvent(ProductInfo productInfo, String eventName) {
        if (tracker != null) {
            Product product = new Product().setId(productInfo.productId)
                    .setName(productInfo.productName)
                    .setCategory(eventName)
                    .setBrand(productInfo.brandName)
                    .setCouponCode(productInfo.code)
                    .setQuantity(1);
            HitBuilders.EventBuilder trackProductEvent = new HitBuilders.EventBuilder().addProduct(product);

            if (!TextUtils.isEmpty(referredUri))
                trackProductEvent.setCampaignParamsFromUrl(referredUri);
            tracker.send(trackProductEvent.build());
        }
    }

    public synchronized void logPurchase(ProductInfo productInfo, String action, String label) {
        // The debug line is written whether or not a tracker exists.
        sendPurchase(tracker, productInfo, action, label);
        Log.d("GA", "purchase " + productInfo.productId + " for " + productInfo.price + " " + productInfo.currency);
    }

    @Override
    public synchronized void trackScreen(String screen) {
        if (tracker != null) {
            // The screen name stays set on the tracker, so later hits from it also carry this
            // screen.
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public synchronized void trackScreen(String screen, ProductInfo productInfo, EventAction eventAction) {
        if (tracker != null) {
            tracker.setScreenName(screen);
            // Sends a screen view with a product action named by eventAction.label and the product
            // attached.
            HitBuilders.ScreenViewBuilder builderParam = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(new ProductAction(eventAction.label))
                    .addProduct(new Product().setId(productInfo.productId)
                            .setName(productInfo.productName)
                            .setBrand(productInfo.brandName)
                            .setQuantity(1));
            if (!TextUtils.isEmpty(referredUri)) {
                builderParam.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(builderParam.build());
        }
    }

    /**
     * The referredUri parameter shadows the field, so only the caller's value sets campaign data
     * here.
     */
    @Override
    public synchronized void trackEvent(String category, String action, String referredUri) {
        if (tracker != null) {
            // Category is always Action and the category argument becomes the event action, e.g.
            // trackEvent("open", "menu", null) sends Action, open, menu.
            HitBuilders.EventBuilder trackEvent = new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(category);
            if (!TextUtils.isEmpty(action))
                trackEvent.setLabel(action);
            if (!TextUtils.isEmpty(referredUri)) {
                trackEvent.setCampaignParamsFromUrl(referredUri);
            }
            tracker.send(trackEvent.build());
        }
    }

    /**
     * Only checks that the configuration resource exists; it ignores debug and whether setUp
     * created a tracker.
     */
    @Override
    public boolean isEnabled() {
        return TrackerType.APP.findXmlResId(LaunchApplication.getInstance()) > 0;
    }
}
