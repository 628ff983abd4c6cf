package com.torvibex.container;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.core.SearchSettings;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The word list's text size (sp), kept under the article's key, which SearchSettings.loadFontSettings makes the
 * rows' scale; and the article's text size (a percentage of its styles' size levels), kept under the list's key,
 * which saveFontSettings makes the block size.
 */
public class SettingsFontFragment extends Fragment {
    /**
     * Also the slider's middle point: 18 sp sits at progress 6 of 0..18.
     */
    public static final float DEFAULT_FONT_SIZE = 18f;
    private static final String ARTICLE_KEY = "article_font_size";
    private static final String LIST_KEY = "list_text_size";
    private final FontSettingsPanel panel = new FontSettingsPanel();

    public static float getArticleFontSize(SharedPreferences preferences) {
        // Per the class comment, this key holds the list's size in sp.
        return preferences.getFloat(ARTICLE_KEY, DEFAULT_FONT_SIZE);
    }

    public static int getListTextSize(SharedPreferences preferences) {
        // The default of 100 % sits at slider progress 50.
        return preferences.getInt(LIST_KEY, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return panel.createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        panel.saveFontSettings();
    }

    /** Two sliders: text size 12..30 sp, block size 50..200 %. */
    public static class FontSettingsPanel {
        private SeekBar article;
        private SeekBar list;

        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            SharedPreferences preferences = SearchSettings.getPreferences(LaunchApplication.getInstance());
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            // Slider 0..18 plus 12 gives 12..30 sp. SeekBar clamps a stored size outside that
            // range.
            article = addRow(layout, R.string.settings_list_font_size, 18, Math.round(getArticleFontSize(preferences)) - 12);
            // Slider 0..150 plus 50 gives 50..200 %, so for example 100 % becomes progress 50.
            list = addRow(layout, R.string.settings_article_font_size, 150, getListTextSize(preferences) - 50);
            return layout;
        }

        private SeekBar addRow(LinearLayout layout, int titleRes, int max, int progress) {
            TextView title = new TextView(layout.getContext());
            title.setText(titleRes);
            layout.addView(title);
            SeekBar bar = new SeekBar(layout.getContext());
            bar.setMax(max);
            bar.setProgress(progress);
            layout.addView(bar);
            return bar;
        }

        public void saveFontSettings() {
            // Nothing is saved when the view was never created.
            if (article == null) {
                return;
            }
            // Undoes the offsets, so progress 6 is stored as 18.0 and progress 50 as 100.
            SearchSettings.getPreferences(LaunchApplication.getInstance()).edit()
                    .putFloat(ARTICLE_KEY, article.getProgress() + 12)
                    .putInt(LIST_KEY, list.getProgress() + 50)
                    .apply();
            // apply updates the in-memory preferences at once, so loadFontSettings already reads
            // the values just written. saveFontSettings then runs after it.
            SearchSettings.loadFontSettings(LaunchApplication.getInstance());
            SearchSettings.saveFontSettings(LaunchApplication.getInstance());
            // The article's styles are built once per session: built again, they take the new sizes.
            LaunchApplication.getInstance().getOrCreateSession().refreshTranslation();
            // Observers are told last, after the session has rebuilt its styles.
            SettingsActivity.notifySettingChanged(SettingsActivity.FONT_SETTING);
        }
    }
}
