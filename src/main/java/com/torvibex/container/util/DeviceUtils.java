/*
 * Reports device quirks from Build fields. needsKeyWorkaround combines a single-model check, a
 * list of models and a hardware-name pattern. disablePermanentMenuKey uses reflection to make
 * ViewConfiguration report no permanent menu key.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceUtils {

    /** Matches hardware names starting with "mt". */
    private static Pattern hardwarePattern = Pattern.compile("^mt.*", Pattern.CASE_INSENSITIVE);

    public static void disablePermanentMenuKey(Context ctx) {
        try {
            final ViewConfiguration config = ViewConfiguration.get(ctx);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                // The field is private, so access must be opened before it can be written. Any
                // reflection failure is only logged at debug level.
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.d("HASNOTHARDKEY", ex.getLocalizedMessage());
        }
    }

    public static boolean isLgP920() {
        return "LG-P920".equals(Build.MODEL);
    }

    public static boolean needsKeyWorkaround() {
        List<String> listOfDevicesWithStrangeKeyBehaviour = Arrays.asList("ASUS_T00I", "ASUS_T00J", "Nexus S");
        // True for LG-P920, for the three listed models (exact, case-sensitive match on
        // Build.MODEL), or for hardware names starting with "mt".
        return isLgP920() || isMtkHardware() || listOfDevicesWithStrangeKeyBehaviour.contains(Build.MODEL);
    }

    private static boolean isMtkHardware() {
        String hardware = Build.HARDWARE;
        // A null or empty hardware string counts as no match.
        return !TextUtils.isEmpty(hardware) && hardwarePattern.matcher(hardware).matches();
    }
}
