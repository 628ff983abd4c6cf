package com.torvibex.container;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The colour themes a brand offers for its screens, and the one the user picked.
 */
public class ThemeHelper {

    public static class ThemeOption {
        public final String key;
        public final int titleRes;
        public final int actionBarColorRes;
        public final int backgroundColorRes;

        public ThemeOption(String key, int titleRes, int actionBarColorRes, int backgroundColorRes) {
            this.key = key;
            this.titleRes = titleRes;
            this.actionBarColorRes = actionBarColorRes;
            this.backgroundColorRes = backgroundColorRes;
        }
    }

    private final ThemeOption[] options;
    private final int defaultIndex;
    private boolean locked;

    /**
     * The options array is kept as given, and defaultIndex must be a valid index into it, since
     * getIndex falls back to it unchecked.
     */
    public ThemeHelper(int defaultIndex, ThemeOption... options) {
        this.defaultIndex = defaultIndex;
        this.options = options;
    }

    /** From now on only the default theme is used. */
    public void lockTheme() {
        // The lock is held only in this object. The stored choice stays in the preferences but is
        // ignored.
        locked = true;
    }

    public int getThemeCount() {
        return locked ? 1 : options.length;
    }

    private Context context() {
        return LaunchApplication.getInstance();
    }

    private int getIndex() {
        int index = locked ? defaultIndex : context().getSharedPreferences("theme", Context.MODE_PRIVATE)
                .getInt("theme_index", defaultIndex);
        // A stored index outside the options, for example after the list shrank, falls back to the
        // default.
        return index >= 0 && index < options.length ? index : defaultIndex;
    }

    private ThemeOption current() {
        return options[getIndex()];
    }

    /** Title of the theme in use. */
    public String getCurrentTheme() {
        return context().getString(current().titleRes);
    }

    /** The colour resource of the action bar. */
    public int getBackgroundColor() {
        return current().actionBarColorRes;
    }

    public ThemeHelper applyBackground(View view) {
        if (view != null) {
            view.setBackgroundColor(context().getResources().getColor(current().backgroundColorRes));
        }
        return this;
    }

    public ThemeHelper applyCachedBackground(boolean force, View view) {
        return applyBackground(view);
    }

    public ThemeHelper applyStyle(boolean force, WebView webView) {
        return applyBackground(webView);
    }

    public void applyToActionBar(ActionBarActivity activity) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(context().getResources().getColor(getBackgroundColor())));
        }
    }

    /** Lets the user pick a theme; onChanged runs after a new one is saved. */
    public void onThemeChanged(final ActionBarActivity activity, final Runnable onChanged) {
        String[] titles = new String[getThemeCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = activity.getString(options[i].titleRes);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_themes_title)
                .setSingleChoiceItems(titles, getIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any tap closes the dialog.
                        dialog.dismiss();
                        // Picking the theme already in use saves nothing and skips onChanged.
                        if (which != getIndex()) {
                            context().getSharedPreferences("theme", Context.MODE_PRIVATE).edit()
                                    .putInt("theme_index", which).apply();
                            applyToActionBar(activity);
                            onChanged.run();
                        }
                    }
                }).show();
    }
}
