/*
 * Base for analytics trackers, with a factory that picks the implementation from the product
 * catalog. create asks ProductCatalog for an AnalyticsType and calls its createTracker, which
 * builds a no-op, GoogleAnalyticsTracker or DelegatingAnalytics instance. The constructor calls
 * the subclass setUp with the ga_adjustment preference, and start repeats that setUp later.
 * Subclasses supply the tracking calls; the short overloads here fill in defaults and forward to
 * them, and referredUri is kept for subclasses to attach to events.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;
import com.evrivo.preferences.Preferences;

public abstract class Analytics {

    public enum AnalyticsType {
        NO_ANALYTICS,
        GA {
            @Override
            public Analytics createTracker(Application application) {
                return new GoogleAnalyticsTracker(application);
            }
        },
        APPSFLYER {
            @Override
            public Analytics createTracker(Application application) {
                return new DelegatingAnalytics(application);
            }
        };

        /**
         * Matching is exact and case-sensitive: "ga" and "appsflyer" select a type, while null,
         * empty or any other key yields defaultValue; NO_ANALYTICS is reached only through the
         * default.
         */
        public static AnalyticsType parse(String key, AnalyticsType defaultValue) {
            AnalyticsType type = defaultValue;
            if (!TextUtils.isEmpty(key)) {
                switch (key) {
                    case "ga":
                        type = GA;
                        break;
                    case "appsflyer":
                        type = APPSFLYER;
                        break;
                    default:
                        break;
                }
            }
            return type;
        }

        /**
         * Used by constants without their own override, which here is NO_ANALYTICS.
         */
        public Analytics createTracker(Application application) {
            return new NoOpAnalytics(application);
        }
    }

    protected String referredUri;

    /**
     * setUp runs while the subclass is still being constructed, before its field initializers; a
     * field assigned in setUp must have no initializer, or Java overwrites it once super returns.
     */
    protected Analytics(Application application) {
        setUp(application, isAdjustmentEnabled());
    }

    public static Analytics create(Application application) {
        return ProductCatalog.getInstance().getAnalyticType().createTracker(application);
    }

    /**
     * Example: (true, true) gives IVS_AND_CODE_USER, (true, false) CODE_USER, (false, true)
     * IVS_USER, and (false, false) null.
     */
    public static String userType(boolean serialCodeUser, boolean ivsUser) {
        return serialCodeUser && ivsUser ? "IVS_AND_CODE_USER" : serialCodeUser ? "CODE_USER" : ivsUser ? "IVS_USER" : null;
    }

    protected abstract void setUp(Application application, boolean adjusment);

    public abstract void trackPurchase(Product2 product2, BillingClient.PurchaseInfo purchaseInfo, String userLevel);

    public abstract void trackMigration(ProductInfo productInfo);

    public abstract void trackCommerce(ProductInfo productInfo, EventAction eventAction, String label);

    public abstract void trackProductEvent(ProductInfo productInfo, String eventName);

    public abstract void trackScreen(String screenName);

    public abstract void trackScreen(String screenName, ProductInfo productInfo, EventAction eventAction);

    public abstract void trackEvent(String category, String actionName, String label);

    public abstract boolean isEnabled();

    /**
     * Stores the referrer as text, or null for a null Uri; subclasses add it to events only while
     * it is non-empty.
     */
    public synchronized void setReferrer(Uri uri) {
        referredUri = uri == null ? null : uri.toString();
    }

    private boolean isAdjustmentEnabled() {
        // True when the preference was never stored.
        return Preferences.getBooleanWithDefault("ga_adjustment", true);
    }

    /**
     * Maps a purchase state code to an action name: "0" purchase, "1" remove, "2" refund, anything
     * else null. code must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    public String getActionName(String code) {
        String actionName = null;
        switch (code) {
            case "0":
                actionName = "purchase";
                break;
            case "1":
                actionName = "remove";
                break;
            case "2":
                actionName = "refund";
                break;
        }
        return actionName;
    }

    /**
     * A null label lets the implementation build its own default.
     */
    public synchronized void trackCommerce(ProductInfo productInfo, EventAction eventAction) {
        trackCommerce(productInfo, eventAction, null);
    }

    public synchronized void trackEvent(String category, String actionName) {
        trackEvent(category, actionName, null);
    }

    public synchronized void trackSerialCode(ProductInfo productInfo) {
        trackProductEvent(productInfo, "Serial Code");
    }

    public synchronized void trackIvs(ProductInfo productInfo) {
        trackProductEvent(productInfo, "IVS");
    }

    /**
     * Reruns setUp with the application instance and the current preference value; in
     * DelegatingAnalytics this replaces the delegate.
     */
    public void start() {
        setUp(LaunchApplication.getInstance(), isAdjustmentEnabled());
    }

}
