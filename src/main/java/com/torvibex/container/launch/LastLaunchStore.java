package com.torvibex.container.launch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Remembers the screen last used and its product, so the next start reopens it.
 */
public class LastLaunchStore {

    public enum Screen {
        CATALOG, MANAGE, WORDS
    }

    private static SharedPreferences preferences() {
        return LaunchApplication.getInstance().getSharedPreferences("last_launch", Context.MODE_PRIVATE);
    }

    public static void saveLastLaunch(Screen screen, String productId) {
        // apply() writes in the background. The screen is stored by its enum name.
        preferences().edit().putString("screen", screen.name()).putString("product", productId).apply();
    }

    /** The screen and product saved last, or null before anything was saved. */
    public static Pair<Screen, String> getLastLaunch() {
        String screen = preferences().getString("screen", null);
        if (screen == null) {
            return null;
        }
        // valueOf throws on an unknown name, so renaming or removing a Screen constant breaks
        // reading saved values. The product may be null.
        return new Pair<>(Screen.valueOf(screen), preferences().getString("product", null));
    }
}
