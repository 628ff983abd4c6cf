/*
 * Builds BroadcastReceivers that run a given Runnable only when an incoming Intent carries a
 * matching extra set by CommonDialogFragment. The button receivers compare the integer
 * BUTTON_TYPE_KEY extra with a DialogInterface button constant, while the tagged receiver compares
 * the LISTENER_TYPE_KEY string with ON_CANCEL_ACTION; registering the receivers is up to the
 * caller.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class DialogReceivers {

    private static BroadcastReceiver createCodeReceiver(final int code, final Runnable runnable) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without the extra nothing runs; the fallback 100 equals none of the
                // DialogInterface button constants, so it never triggers the Runnable.
                if (intent.hasExtra(CommonDialogFragment.BUTTON_TYPE_KEY)) {
                    final int result = intent.getIntExtra(CommonDialogFragment.BUTTON_TYPE_KEY, 100);
                    if (result == code)
                        runnable.run();
                }
            }
        };
    }
    public static BroadcastReceiver createPositiveReceiver(final Runnable runnable) {
        return createCodeReceiver(DialogInterface.BUTTON_POSITIVE, runnable);
    }

    private static BroadcastReceiver createTaggedReceiver(final String tag, final Runnable runnable) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String callerType = intent.getStringExtra(CommonDialogFragment.LISTENER_TYPE_KEY);
                // Calling equals on the fixed tag means a missing extra (null) simply fails to
                // match.
                if (tag.equals(callerType))
                    runnable.run();
            }
        };
    }

    public static BroadcastReceiver createNeutralReceiver(final Runnable runnable) {
        return createCodeReceiver(DialogInterface.BUTTON_NEUTRAL, runnable);
    }

    public static BroadcastReceiver createNegativeReceiver(final Runnable runnable) {
        return createCodeReceiver(DialogInterface.BUTTON_NEGATIVE, runnable);
    }

    public static BroadcastReceiver createDefaultTagReceiver(final Runnable runnable) {
        return createTaggedReceiver(CommonDialogFragment.ON_CANCEL_ACTION, runnable);
    }
}
