package com.torvibex.container;

import android.database.ContentObserver;

/**
 * The font settings on a screen of their own (brands whose settings keep them separate).
 */
public class SettingsFontActivity extends SettingsActivity {

    public static void registerObserver(ContentObserver observer) {
        // Observers registered here are notified on FONT_SETTING changes and not on other keys.
        registerObserver(FONT_SETTING, observer);
    }

    @Override
    protected android.support.v4.app.Fragment createFragment() {
        // Only the fragment differs from the settings screen.
        return new SettingsFontFragment();
    }
}
