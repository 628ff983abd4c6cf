/*
 * A process-wide singleton holds the Provider given to init. While that provider is set and
 * enabled, register sets a daily repeating alarm for AdsAlarmReceiver and starts AdsIntentService,
 * which reads the same Provider back through getProvider. register, update and requestNews do
 * nothing until init has set a provider.
 */
package shdd.android.components.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the news client: keeps the app's configuration, schedules the periodic fetch
 * and starts a fetch on request.
 */
public class NewsManager {

    public enum AdsType {
        NEWS, BANNER
    }

    private static NewsManager instance;
    private NewsConfiguration.Provider provider;

    public static synchronized NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    NewsConfiguration.Provider getProvider() {
        return provider;
    }

    public void init(Context context, NewsConfiguration.Provider provider) {
        this.provider = provider;
        register(context);
    }

    /**
     * Schedules a fetch about once a day and fetches now.
     */
    public void register(Context context) {
        if (provider == null || !provider.isEnabled()) {
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call, so a
        // repeated registration replaces the alarm instead of adding another.
        final PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AdsAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarm);
        requestNews(context);
    }

    public void update(Context context) {
        register(context);
    }

    public void requestNews(Context context) {
        if (provider != null && provider.isEnabled()) {
            context.startService(new Intent(context, AdsIntentService.class));
        }
    }
}
