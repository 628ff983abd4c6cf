/*
 * Resolves app resources by name or id through the LaunchApplication singleton's context and
 * package name, loads flag drawables and raw bitmaps, reads strings, colors and orientation, and
 * hands out view ids. Lookups by name go through Resources.getIdentifier, which yields 0 when
 * nothing matches; getFlagDrawableId is the only method that turns that into an exception. View
 * ids come from the platform on API 17 and later, and otherwise from one atomic counter shared by
 * all callers.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Language;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceUtils {
    /**
     * Next id for the older-API branch of generateViewId. It starts at 1, and the roll-over also
     * returns to 1, so that branch never yields 0.
     */
    private final static AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * The code passes through DictionaryUtils.swapBytes before Language.fromCode, and the
     * language's flag name is then resolved as a drawable.
     */
    public static int getFlagResourceId(Resources res, int code) {
        return getFlagDrawableId(res, Language.fromCode(DictionaryUtils.swapBytes(code)).getFlagName());
    }

    public static int getFlagDrawableId(Resources res, String markerName) {
        int resId = res.getIdentifier(markerName, "drawable", LaunchApplication.getInstance().getPackageName());
        // An unknown name becomes an IllegalArgumentException here rather than a returned 0.
        if (resId == 0) {
            throw new IllegalArgumentException("unknown flag");
        }
        return resId;
    }

    /**
     * Returns null when decoding gives no bitmap or when a RuntimeException such as
     * Resources.NotFoundException is thrown; the exception is only printed. closeInput is reached
     * with null if openRawResource itself failed.
     */
    public static BitmapDrawable loadBitmapDrawable(Resources resources, int id) {
        InputStream input = null;
        BitmapDrawable bd = null;
        try {
            input = resources.openRawResource(id);
            Bitmap b = BitmapFactory.decodeStream(input);
            if (b != null) {
                bd = new BitmapDrawable(resources, b);
            }
        } catch (RuntimeException e) {
            new RuntimeException("Can't decode bitmap '" + id + "'", e).printStackTrace();
        } finally {
            AppUtils.closeInput(input);
        }
        return bd;
    }

    public static int getLayoutId(String strName) {
        return findResourceId(strName, "layout");
    }

    public static int getDrawableId(String strName) {
        return findResourceId(strName, "drawable");
    }

    public static int getStringId(String strName) {
        return findResourceId(strName, "string");
    }

    public static int getColorId(String strName) {
        return findResourceId(strName, "color");
    }

    /**
     * An unknown name gives id 0, which getColor rejects with Resources.NotFoundException.
     */
    public static int getColorByName(String strColor) {
        Resources resources = LaunchApplication.getInstance().getResources();
        return resources.getColor(getColorId(strColor));
    }

    public static int getIdResourceId(String strName) {
        return findResourceId(strName, "id");
    }

    public static int getDimenId(String strName) {
        return findResourceId(strName, "dimen");
    }

    /**
     * Shared by the typed getters above; returns 0 when the app package has no resource of that
     * type and name.
     */
    private static int findResourceId(String strName, String type) {
        Context context = LaunchApplication.getInstance();
        Resources res = context.getResources();
        return res.getIdentifier(strName, type, context.getPackageName());
    }

    public static Drawable getDrawable(int resId) {
        Context context = LaunchApplication.getInstance();
        Resources resources = context.getResources();
        return resources.getDrawable(resId);
    }

    /**
     * As with colors, an unknown name passes id 0 to getString, which throws
     * Resources.NotFoundException.
     */
    public static String getStringByName(String str) {
        Context applicationContext = LaunchApplication.getInstance();
        return applicationContext.getString(getStringId(str));
    }

    public static String getString(int resId) {
        Context applicationContext = LaunchApplication.getInstance();
        return applicationContext.getString(resId);
    }

    public static String getFormattedStringByName(String strId, Object... formatArgs) {
        Context applicationContext = LaunchApplication.getInstance();
        return applicationContext.getString(getStringId(strId), formatArgs);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        Context applicationContext = LaunchApplication.getInstance();
        return applicationContext.getString(resId, formatArgs);
    }

    /**
     * resolveRefs is true, so references are followed and the id of the final resource is
     * returned, not necessarily the id passed in.
     */
    public static int getValueResourceId(Context context, int name) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(name, typedValue, true);
        return typedValue.resourceId;
    }

    public static int getColor(int resId) {
        Context applicationContext = LaunchApplication.getInstance();
        Resources resources = applicationContext.getResources();
        return resources.getColor(resId);
    }

    public static boolean isPortrait() {
        return LaunchApplication.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * When the configuration orientation is undefined, both this check and isPortrait return
     * false.
     */
    public static boolean isLandscape() {
        return LaunchApplication.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The name is looked up as "lang_" + str, so "de" becomes lang_de; if no such string exists,
     * defaultValue is returned unchanged.
     */
    public static CharSequence getLocalizedString(String str, String defaultValue) {
        Context applicationContext = LaunchApplication.getInstance().getApplicationContext();
        Resources resources = applicationContext.getResources();
        int strId = ResourceUtils.getLangStringId(resources, str);

        return strId != 0 ? applicationContext.getString(strId) : defaultValue;
    }

    public static int getLangStringId(Resources resources, String str) {
        return resources.getIdentifier("lang_" + str, "string", LaunchApplication.getInstance().getPackageName());
    }

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // Example: with the counter at 0x00FFFFFF, the call returns 0x00FFFFFF and stores 1.
            // If another thread changes the counter between get and compareAndSet, the swap fails
            // and the loop retries with the fresh value, so two callers never receive the same id
            // within one cycle.
            for (; ; ) {
                final int result = viewIdCounter.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (viewIdCounter.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }
}
