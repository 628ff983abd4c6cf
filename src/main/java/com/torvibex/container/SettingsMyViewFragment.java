/*
 * Shows one checkbox per My View preference key and detects whether any of them changed while the
 * screen was open. Each key maps through THEMATIC_IDS to one or more integer ids. captureStates
 * reads every key with a default of true and records its value under each of its ids, and
 * enabledIds returns the ids whose value is true. onCreateView builds the rows and saves a first
 * capture as a baseline, and onPause compares a fresh capture with it before calling
 * SettingsMyViewActivity.notifyMyViewChanged.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.SettingsFragment.CheckboxSetting;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMyViewFragment extends Fragment {
    /**
     * The order must match the titles array in onCreateView index by index. Adding a key also
     * needs a title and a THEMATIC_IDS entry.
     */
    static final String[] PREF_KEYS = {"key_myview_pronun",
                                        "key_myview_exampl",
                                        "key_myview_crossref",
                                        "key_myview_idioms",
                                        "key_myview_phrasalv",
                                        "key_myview_synon",
                                        "key_myview_pict"};
    static final Map<String, int[]> THEMATIC_IDS = new HashMap<>();

    private CheckboxSetting[] rows = new CheckboxSetting[PREF_KEYS.length];
    private SparseArray<Boolean> savedStates;

    static {
        THEMATIC_IDS.put("key_myview_pronun", new int[]{5});
        THEMATIC_IDS.put("key_myview_exampl", new int[]{1});
        THEMATIC_IDS.put("key_myview_crossref", new int[]{10});
        THEMATIC_IDS.put("key_myview_idioms", new int[]{4});
        THEMATIC_IDS.put("key_myview_phrasalv", new int[]{3});
        // This key maps to two ids, so a capture yields eight entries from seven keys.
        THEMATIC_IDS.put("key_myview_synon", new int[]{12, 11});
        THEMATIC_IDS.put("key_myview_pict", new int[]{9});

        if (THEMATIC_IDS.keySet().size() != PREF_KEYS.length) {
            throw new IllegalStateException("MyView. All preference keys must assign with thematic");
        }
    }


    public static void showConfirmDialog(final ActionBarActivity activity) {
        DialogFactory.showDialog((FragmentActivity) activity,
               (CharSequence) ResourceUtils.getStringByName("settings_my_view_dialog_message"),
                ResourceUtils.getStringByName("settings_my_view_dialog_go"), new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(new Intent(activity, SettingsMyViewActivity.class)
                                .putExtra("w", activity.getMode()));
                    }
                });
    }

    /**
     * captureStates passes true, matching setDefaultChecked(true) on every row, so an untouched
     * key counts as enabled.
     */
    private static  boolean readPref(String key, boolean def) {
        return  PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance())
                .getBoolean(key, def);
    }

    /**
     * For example, with key_myview_synon turned off, ids 12 and 11 are both stored as false and
     * every other id as true.
     */
    public static SparseArray<Boolean> captureStates() {
        SparseArray<Boolean> states = new SparseArray<>();
        for (String pref : PREF_KEYS) {
            int[] ids = THEMATIC_IDS.get(pref);
            if (ids != null) {
                for (int id : ids) {
                    states.put(id, readPref(pref, true));
                }
            }
        }
        return states;
    }

    /**
     * SparseArray keeps its keys sorted, so the list is in ascending order. With every key on, it
     * is 1, 3, 4, 5, 9, 10, 11, 12.
     */
    public static List<Integer> enabledIds() {
        List<Integer> ids = new ArrayList<Integer>();
        SparseArray<Boolean> savedStates = captureStates();
        for (int i = 0; i < savedStates.size(); i++) {
            int key = savedStates.keyAt(i);
            if (savedStates.get(key)) ids.add(key);
        }
        return ids;
    }


    /**
     * Returns true when there is no baseline. Otherwise each current id is compared with its saved
     * value, and an id absent from the baseline yields null, which also counts as changed.
     */
    private boolean hasChanged() {
        if (savedStates != null) {
            SparseArray<Boolean> actualStates = captureStates();

            for (int i = 0; i < actualStates.size(); i++) {
                int key = actualStates.keyAt(i);
                if (!actualStates.get(key).equals(savedStates.get(key)))
                    return true;
            }
        }
        else return true;
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The brand hook runs on every pause, before and regardless of the change check.
        BrandSpecs.getInstance().onMyViewSettingsPaused();
        if (hasChanged()) {
            SettingsMyViewActivity.notifyMyViewChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        View fragmentView = inflater.inflate(R.layout.msettings_myview, container);

        final TextView title = (TextView) fragmentView.findViewById(R.id.myview_category_title);
        title.setText(ResourceUtils.getStringByName("settings_myview_summary"));
        final LinearLayout settingsRow = (LinearLayout) fragmentView.findViewById(R.id.myview_category_layout_inner);


        String[] titles = new String[] {
                ResourceUtils.getStringByName("setting_view_hide_pron"),
                ResourceUtils.getStringByName("setting_view_hide_examples"),
                ResourceUtils.getStringByName("setting_view_hide_refer"),
                ResourceUtils.getStringByName("setting_view_hide_idioms"),
                ResourceUtils.getStringByName("setting_view_hide_verbs"),
                ResourceUtils.getStringByName("setting_view_hide_synon"),
                ResourceUtils.getStringByName("setting_view_hide_pictures")
        };

        // Replaces the array from the field initializer each time the view is created, so
        // onConfigurationChanged refreshes only the current rows.
        rows = new CheckboxSetting[PREF_KEYS.length];
        for (int i=0; i < PREF_KEYS.length; i++) {
            rows[i] = new CheckboxSetting(PREF_KEYS[i], prefs, titles[i], "", inflater);
            // Set before bindCheckbox, which reads the default.
            rows[i].setDefaultChecked(true);
            rows[i].bindCheckbox().addTo(settingsRow);
        }

        // Taken after the rows are bound. Binding sets each box before attaching its listener, so
        // the baseline reflects the stored values.
        savedStates = captureStates();
        return fragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the device layout to each built row.
        for (CheckboxSetting row : rows) {
            if (row!=null) {
                row.refresh();
            }
        }
    }
}
