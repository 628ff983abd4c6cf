package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen (a SettingsFragment in the drawer frame) and the settings it keeps.
 */
public class SettingsActivity extends ChildDrawerActivity {
    public static final String APPEARANCE_SETTINGS = "appearance";
    public static final String SPEAKERS_SETTING = "speakers";
    public static final String HIGHLIGHT_SETTING = "highlight";
    public static final String FONT_SETTING = "font";

    /**
     * Static, so an observer stays registered, and referenced, until unregisterObserver removes
     * it.
     */
    private static final List<Pair<String, ContentObserver>> observers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(root);
        // Added only on first creation. After recreation the restored fragment is kept.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, createFragment()).commitNow();
        }
        updateDrawerLock(root);
    }

    protected android.support.v4.app.Fragment createFragment() {
        return new SettingsFragment();
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.SETTINGS;
    }

    private static SharedPreferences preferences() {
        // All of these settings live in the private "settings" preferences file.
        return LaunchApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void registerObserver(String key, ContentObserver observer) {
        // Duplicates are kept: an observer registered twice is notified twice.
        observers.add(new Pair<>(key, observer));
    }

    public static void unregisterObserver(ContentObserver observer) {
        // Walks backward so that removals do not skip entries. Every registration of the observer
        // is removed, matched by identity.
        for (int i = observers.size() - 1; i >= 0; i--) {
            if (observers.get(i).second == observer) {
                observers.remove(i);
            }
        }
    }

    /** Tells the observers of this setting, and those of all appearance settings, that it changed. */
    public static void notifySettingChanged(String key) {
        // A copy is iterated, so observers can register or unregister while being notified.
        for (Pair<String, ContentObserver> entry : new ArrayList<>(observers)) {
            // Observers under APPEARANCE_SETTINGS hear of every change, whatever its key.
            if (entry.first.equals(key) || APPEARANCE_SETTINGS.equals(entry.first)) {
                entry.second.dispatchChange(false, null);
            }
        }
    }

    public static boolean isNewsEnabled() {
        return preferences().getBoolean("news_enabled", true);
    }

    public static void setNewsEnabled(boolean enabled) {
        preferences().edit().putBoolean("news_enabled", enabled).apply();
    }

    public static boolean isNewsNotificationsEnabled() {
        // Notifications need news enabled and the ads agreement given, and both default to true.
        return isNewsEnabled() && preferences().getBoolean("ads_agreement", true);
    }

    public static void setAdsAgreement(boolean agreed) {
        preferences().edit().putBoolean("ads_agreement", agreed).apply();
    }
}
