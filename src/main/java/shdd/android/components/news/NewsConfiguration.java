/*
 * Holds the types the news client shares with the app. Mode and the Constant names go into the
 * fetch query. Provider is passed by the app to NewsManager.init, and AdsIntentService queries it
 * to build the request and the notification.
 */
package shdd.android.components.news;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

/**
 * What the news client asks of the app: its identity, mode, icons and notification intent.
 */
public class NewsConfiguration {

    public enum Mode {
        STANDALONE_MODE, CONTAINER_MODE
    }

    public enum Constant {
        HARDCODEDCONSTANTS_APPSTORE_BUILD_ADSMODIFICATIONNAME, CATALOG_OR_PRODUCT_ID, ADS_NOTIFICATION_BANNER_TITLE, LOCALE
    }

    /**
     * Called both by whoever calls NewsManager and on the fetch service's worker thread.
     */
    public interface Provider {
        PendingIntent getNotificationIntent(NewsManager.AdsType type, Bundle extras);

        boolean isNotificationsEnabled();

        int getNotificationIcon();

        int getAppIcon();

        String getConstant(Constant constant);

        Mode getMode();

        String getPrcs();

        boolean isEnabled();

        String getClientId();

        Context getContext();

        boolean isDevelMode();
    }
}
