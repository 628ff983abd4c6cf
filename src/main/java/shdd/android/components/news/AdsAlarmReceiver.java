/*
 * When the alarm broadcast arrives, starts AdsIntentService while holding a wake lock and sets the
 * boolean extra "alarm" to true.
 */
package shdd.android.components.news;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AdsAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        startWakefulService (context,
                new Intent (context, AdsIntentService.class)
                        .putExtra ("alarm", true));
    }
}
