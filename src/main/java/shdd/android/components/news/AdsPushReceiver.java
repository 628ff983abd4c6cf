/*
 * When a push broadcast arrives, starts AdsIntentService while holding a wake lock, marks it with
 * "push" and passes the whole received intent as "push_intent".
 */
package shdd.android.components.news;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AdsPushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        startWakefulService (context,
                new Intent (context, AdsIntentService.class)
                        .putExtra ("push", true)
                        .putExtra ("push_intent", intent));
    }
}
