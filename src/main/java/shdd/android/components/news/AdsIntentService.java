/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the provider that
 * NewsManager.init stored and builds a query URL from the provider's id, mode and constants. It
 * then reads the "news" array of the JSON answer, hands it to NewsCacheProvider and posts a
 * notification when the cache reports new ids. Failures are only logged.
 */
package shdd.android.components.news;

import com.torvibex.container.util.StreamUtils;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import shdd.android.components.news.cache.NewsCacheProvider;

/**
 * Fetches the news list from the news server (address: the setting "news.server.url"), keeps it
 * in the cache and posts a notification for news not seen before.
 */
public class AdsIntentService extends IntentService {

    public AdsIntentService() {
        super("AdsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            fetch();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so a failed fetch still releases any wake lock a
            // WakefulBroadcastReceiver holds for this intent.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void fetch() throws Exception {
        final NewsConfiguration.Provider provider = NewsManager.getInstance().getProvider();
        final String server = System.getProperty("news.server.url");
        // Nothing is fetched without a provider, with the client disabled, or when the system
        // property is unset.
        if (provider == null || !provider.isEnabled() || server == null) {
            return;
        }
        final Uri.Builder uri = Uri.parse(server).buildUpon()
                .appendQueryParameter("client_id", provider.getClientId())
                .appendQueryParameter("mode", provider.getMode().name())
                .appendQueryParameter("devel", String.valueOf(provider.isDevelMode()));
        for (NewsConfiguration.Constant constant : new NewsConfiguration.Constant[]{NewsConfiguration.Constant.CATALOG_OR_PRODUCT_ID,
                NewsConfiguration.Constant.LOCALE, NewsConfiguration.Constant.HARDCODEDCONSTANTS_APPSTORE_BUILD_ADSMODIFICATIONNAME}) {
            final String value = provider.getConstant(constant);
            if (value != null) {
                // Each constant that has a value is sent under its enum name in lower case, for
                // example LOCALE as "locale"; constants without a value are left out.
                uri.appendQueryParameter(constant.name().toLowerCase(), value);
            }
        }
        if (provider.getPrcs() != null) {
            uri.appendQueryParameter("prcs", provider.getPrcs());
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        final JSONArray news;
        try {
            news = new JSONObject(StreamUtils.readText(connection.getInputStream())).getJSONArray("news");
        } finally {
            // Disconnect runs even when reading or parsing fails; the JSON error then goes up to
            // onHandleIntent.
            connection.disconnect();
        }
        final int fresh = new NewsCacheProvider(this).save(news);
        // fresh > 0 means the list holds at least one id, so news.getJSONObject(0) below exists.
        // The text shows the first entry's title.
        if (fresh > 0 && provider.isNotificationsEnabled()) {
            final String title = provider.getConstant(NewsConfiguration.Constant.ADS_NOTIFICATION_BANNER_TITLE);
            // The notification always uses id 1, so a new one replaces the previous one;
            // auto-cancel removes it when tapped.
            final NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(provider.getNotificationIcon())
                    .setContentTitle(title)
                    .setContentText(news.getJSONObject(0).optString("title"))
                    .setAutoCancel(true)
                    .setContentIntent(provider.getNotificationIntent(NewsManager.AdsType.NEWS, new Bundle()));
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification.build());
        }
    }
}
