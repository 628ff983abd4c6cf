/*
 * Maps each preference area to a short SharedPreferences file name and opens that file with a mode
 * set by process-wide flags. The standalone and phrasebook flags start false and can only be
 * switched on, never back off.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvibex.dictionary.LaunchApplication;

public enum PreferenceGroup {
    BuyState("bs"),
    ProductState("ps"),
    Bases("b"),
    Catalog("c"),
    Flashcards("f"),
    HideBlocks("hb"),
    HistoryFavorites("hf"),
    Themes("t"),
    Spelling("s"),
    Launch("l"),
    Filter("fi");

    private static boolean standaloneEnabled;
    private static boolean phrasebookEnabled;

    PreferenceGroup(String prefsName) {
        this.prefsName = prefsName;
    }

    private String prefsName;

    public static SharedPreferences getPrefs(Context context, PreferenceGroup preferenceGroup) {
        return getPrefsWithMode(context, preferenceGroup, false);
    }

    public SharedPreferences getPreferences() {
        return getPrefs(LaunchApplication.getInstance(), this);
    }

    public static SharedPreferences getPrefsWithMode(Context context, PreferenceGroup preferenceGroup, boolean multiprocess) {
        // Once standalone is enabled, every group opens in MODE_MULTI_PROCESS. Otherwise only
        // callers passing multiprocess get that mode, and the rest get MODE_PRIVATE.
        int flag = isStandalone() || multiprocess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return context.getSharedPreferences(preferenceGroup.prefsName, flag);
    }

    public static void enableStandalone() {
        standaloneEnabled = true;
    }

    public static boolean isStandalone() {
        return standaloneEnabled;
    }

    public static void enablePhrasebook() {
        phrasebookEnabled = true;
    }

    public static boolean isPhrasebook() {
        return phrasebookEnabled;
    }
}
