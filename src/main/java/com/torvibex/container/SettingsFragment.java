/*
 * Builds the settings screen: onCreateView inflates a fixed layout, then adds or reveals rows
 * according to the feature set, flags and theme helper that BrandSpecs reports. Each row is wired
 * to a preference, an activity or a toggle. CheckboxSetting rows write their key to the default
 * SharedPreferences as soon as they are toggled. onCreateView also snapshots the speaker,
 * highlight and ga_adjustment values, so that onPause can compare them and notify SettingsActivity
 * or restart the engine. Fields set in onCreateView are read later by onPause and by
 * onConfigurationChanged, which reapplies the device layout to every row that was built.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.SettingsHideBlocksActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.preferences.Preferences;
import shdd.android.components.news.NewsManager;

import java.util.EnumSet;

public class SettingsFragment extends Fragment {

    /**
     * Default SharedPreferences of the inflating context, assigned at the start of onCreateView
     * and passed to every CheckboxSetting built there. createKeyboardSetting and
     * createHighlightSetting read it, so they must run after that assignment.
     */
    private SharedPreferences prefs;

    /**
     * Each row is built only when its brand feature or flag is enabled and otherwise stays null,
     * which is why onConfigurationChanged skips null entries.
     */
    private CheckboxSetting highlightRow;
    private CheckboxSetting breSpeakerRow;
    private CheckboxSetting nameSpeakerRow;
    private CheckboxSetting gaAdjustmentRow;
    private SettingItem myViewRow;
    private SettingItem privacyRow;
    private CheckboxSetting keyboardRow;

    /**
     * Preference values snapshotted in onCreateView. reloadIfChanged compares them with the
     * current values on pause to decide which change notifications to send.
     */
    private boolean breSpeakerOn;
    private boolean nameSpeakerOn;
    private boolean highlightOn;
    private boolean gaAdjustmentOn;

    /**
     * Static, so every instance of this fragment tags its catalog footer with the same id, and the
     * footer callback can find the footer through the activity by that id alone.
     */
    private static final int CATALOG_VIEW_ID = ResourceUtils.generateViewId();
    private LinearLayout fontRow;
    private LinearLayout articleRow;
    private LinearLayout themeRow;
    private LinearLayout newsRow;
    private CompoundButton newsSwitch;
    /**
     * Stays null when fonts open in a separate activity. In that case onPause() has no inline font panel
     * to save.
     */
    private SettingsFontFragment.FontSettingsPanel fontPanel = null;

    /**
     * Optional parts of the screen. onCreateView checks the set returned by
     * BrandSpecs.getSettingsAdjustments before building each matching row.
     * PRIVACY_POLICY_AFTER_GA_ADJUSTMENT is only checked inside the GA_ADJUSTMENT branch, so it
     * has no effect on its own.
     */
    public static enum SettingsFeature {
        HIGHLIGHT,
        MY_VIEW,
        EXAMPLES_SPEAKERS,
        GA_ADJUSTMENT,
        PRIVACY_POLICY_AFTER_GA_ADJUSTMENT,
    }

	@Override
	public void onPause() {
		super.onPause();
        // The change checks run first and the font panel saves after them, so both happen each
        // time the screen is paused.
        reloadIfChanged();
        if (fontPanel != null){
            fontPanel.saveFontSettings();
        }
	}

    /**
     * For example, if key_speaker_bre was false when the view was built and the user turned it on,
     * the first comparison differs and SPEAKERS_SETTING is sent once, even if key_speaker_name
     * also changed. Highlight is read with a default of true, matching the default its row uses
     * when binding.
     */
    private void reloadIfChanged() {
        if ((breSpeakerOn != Preferences.getBoolean("key_speaker_bre"))
                || (nameSpeakerOn != Preferences.getBoolean("key_speaker_name"))){
            SettingsActivity.notifySettingChanged(SettingsActivity.SPEAKERS_SETTING);
        }

        if (highlightOn != Preferences.getBooleanWithDefault("key_highlight", true)){
            SettingsActivity.notifySettingChanged(SettingsActivity.HIGHLIGHT_SETTING);
        }

        // gaAdjustmentOn is snapshotted even when GA_ADJUSTMENT is absent, so only a real change
        // restarts the engine.
        if (gaAdjustmentOn != Preferences.getBooleanWithDefault("ga_adjustment", true)) {
            LaunchApplication.getInstance().getEngine().start();
        }
    }

    /**
     * Reads key_keyboard with a default of false, the same default a CheckboxSetting uses unless
     * setDefaultChecked changes it, so an untouched preference reads as off in both places.
     */
    public static boolean isKeyboardEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance()).getBoolean("key_keyboard", false);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Kept final because the news switch listener below uses it to update NewsManager.
        final Context context = inflater.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final View fragmentView = inflater.inflate(R.layout.msettings_view, null);

        SettingsFragment.ViewDecorator decorator = BrandSpecs.getInstance().getSettingsDecorator();
        // The advanced section receives the keyboard, highlight and possibly ga_adjustment rows,
        // and is hidden at the end if none of them was added.
        ViewGroup advancedRow = (ViewGroup) fragmentView.findViewById(R.id.advanced);
        LinearLayout advancedLayout = (LinearLayout) advancedRow.findViewById(R.id.advanced_children);

        createKeyboardSetting(inflater, advancedLayout, decorator);
        EnumSet<SettingsFeature> settingsFeatures = BrandSpecs.getInstance().getSettingsAdjustments();

        if (settingsFeatures.contains(SettingsFeature.HIGHLIGHT)) {
            createHighlightSetting(inflater, advancedLayout, decorator);
        }
        // Snapshotted even when the highlight row is not built, so reloadIfChanged always has a
        // value to compare.
        highlightOn = Preferences.getBooleanWithDefault("key_highlight", true);

        LinearLayout settingsRow = (LinearLayout) fragmentView.findViewById(R.id.style_category_layout_inner);
        fontRow = (LinearLayout) fragmentView.findViewById(R.id.fontc);
        // With separate font settings, the row only opens SettingsFontActivity, passing the
        // hosting SettingsActivity's mode under "w". The cast requires that host.
        if (BrandSpecs.getInstance().isFontSettingsSeparate()){
            fontRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), SettingsFontActivity.class)
                            .putExtra("w", ((SettingsActivity)getActivity()).getMode()));
                }
            });
        }
        else {
            // Otherwise the row's own children are replaced by an embedded font panel, which
            // onPause saves through fontPanel. Horizontal padding is cleared so the panel spans
            // the row.
            fontRow.removeAllViews();
            fontRow.setClickable(false);
            fontRow.setPadding(0,fontRow.getPaddingTop(), 0, fontRow.getPaddingBottom());
            fontPanel = new SettingsFontFragment.FontSettingsPanel();
            View content = fontPanel.createView(inflater, null, null);
            // If the panel has a font_settings_frame, only that frame is kept: it is detached from
            // the panel root and used as the content, so it can be added to fontRow without still
            // having another parent.
            View rip = content.findViewById(R.id.font_settings_frame);
            if (rip != null){
                rip.setPadding(0, 0, 0, 0);
                if (content instanceof ViewGroup){
                    ((ViewGroup)content).removeView(rip);
                    content = rip;
                }
            }
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fontRow.addView(content);
        }

        DeviceUtils2.applyDeviceLayout(fontRow);

        final View parent = fragmentView.findViewById(R.id.parent);
        final Activity activity = getActivity();
        // The catalog footer is added only when the layout's parent view is a ViewGroup, the host
        // is a MainNavDrawerActivity and the brand includes the SETTINGS_FRGM fragment kind.
        boolean needCatalogFooter = (parent instanceof ViewGroup)
                && activity instanceof MainNavDrawerActivity
                && BrandSpecs.getInstance().getFragmentKinds().contains(BrandSpecs.FragmentKind.SETTINGS_FRGM);

        if (needCatalogFooter) {
            ViewGroup pv = (ViewGroup)parent;
            final ActionBarActivity ab = (ActionBarActivity) activity;
            View footer = CatalogoFragment.createFooterView(ab, new Runnable() {
                @Override
                public void run() {
                    // Footer callback: if words can no longer be shown for the current product,
                    // the activity closes. Otherwise the same three conditions are checked again
                    // against the footer found by CATALOG_VIEW_ID, and that footer is removed when
                    // they no longer hold.
                    if (!WordsActivity.canShowWords(activity, LaunchApplication.getCurrentProduct())) {
                        activity.finish();
                    }
                    else {
                        View oldFooter = activity.findViewById(CATALOG_VIEW_ID);
                        ViewParent ofp = oldFooter != null ? oldFooter.getParent() : null;
                        boolean needCatalogFooter = (ofp instanceof ViewGroup)
                                && activity instanceof MainNavDrawerActivity
                                && BrandSpecs.getInstance().getFragmentKinds().contains(BrandSpecs.FragmentKind.SETTINGS_FRGM);

                        if (!needCatalogFooter && oldFooter != null) {
                            ViewGroup p = (ViewGroup)ofp;
                            p.removeView(oldFooter);
                        }
                    }
                }
            });
            // Gives the footer the shared id that the callback searches for.
            footer.setId(CATALOG_VIEW_ID);
            pv.addView(footer);
        }

        themeRow = (LinearLayout) fragmentView.findViewById(R.id.themec);
        // The theme row appears only when there is a choice of themes. After a change, the
        // callback passed to onThemeChanged refreshes both the label and the cached background.
        if (hasThemes()){
            final ThemeHelper themeHelper = BrandSpecs.getInstance().getThemeHelper();
            themeHelper.applyCachedBackground(false, fragmentView);
            final TextView theme = (TextView) themeRow.findViewById(R.id.theme);
            theme.setText(getString(R.string.settings_themes_title) + " - " + themeHelper.getCurrentTheme());
            themeRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    themeHelper.onThemeChanged((ActionBarActivity) getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            theme.setText(getString(R.string.settings_themes_title) + " - " + themeHelper.getCurrentTheme());
                            themeHelper.applyCachedBackground(false, fragmentView);
                        }
                    });
                }

            });
            DeviceUtils2.applyDeviceLayout(themeRow);
            View themeParent = fragmentView.findViewById(R.id.themep);
            themeParent.setVisibility(View.VISIBLE);
        }


        // The My View row opens SettingsMyViewActivity with the same "w" mode extra as the font
        // row.
        if (settingsFeatures.contains(SettingsFeature.MY_VIEW)) {
            Runnable myViewAction = new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getActivity(), SettingsMyViewActivity.class)
                            .putExtra("w", ((SettingsActivity) getActivity()).getMode()));
                }
            };
            myViewRow = new SettingItem(ResourceUtils.getStringByName("settings_myview_title"),
                    ResourceUtils.getStringByName("settings_myview_summary"), inflater, myViewAction).setChevronVisible(true);
            myViewRow.build().addTo(settingsRow);
        }

        // When none of the custom style entries (separate fonts, themes, My View) is present, the
        // caption and divider of that section are hidden. Each lookup is null-checked before use.
        if (!BrandSpecs.getInstance().isFontSettingsSeparate() && !hasThemes()
                && !settingsFeatures.contains(SettingsFeature.MY_VIEW)){
            View customCpt = fragmentView.findViewById(R.id.custom_style_cpt);
            if (customCpt != null) customCpt.setVisibility(View.GONE);
            View customDvd = fragmentView.findViewById(R.id.custom_style_dvd);
            if (customDvd != null) customDvd.setVisibility(View.GONE);
        }

        // Both speaker rows are added to the speakers category, which starts hidden and is shown
        // only here. They share one summary string.
        if (settingsFeatures.contains(SettingsFeature.EXAMPLES_SPEAKERS)) {
            final View catLayout = fragmentView.findViewById(R.id.speakers_category);
            catLayout.setVisibility(View.VISIBLE);

            final TextView title = (TextView) fragmentView.findViewById(R.id.speakers_category_title);
            title.setText(ResourceUtils.getStringByName("settings_speakers_category"));

            final LinearLayout settingsRow2 = (LinearLayout) fragmentView.findViewById(R.id.speakers_category_layout_inner);
            breSpeakerRow = new CheckboxSetting("key_speaker_bre", prefs,
                    ResourceUtils.getStringByName("settings_speakers_bre_title"),
                    ResourceUtils.getStringByName("settings_speakers_bre_name_summary"), inflater);
            breSpeakerRow.setDecorator(decorator);
            breSpeakerRow.bindCheckbox().addTo(settingsRow2);

            nameSpeakerRow = new CheckboxSetting("key_speaker_name", prefs,
                    ResourceUtils.getStringByName("settings_speakers_name_title"),
                    ResourceUtils.getStringByName("settings_speakers_bre_name_summary"), inflater);
            nameSpeakerRow.setDecorator(decorator);
            nameSpeakerRow.bindCheckbox().addTo(settingsRow2);
        }
        // Snapshots are taken whether or not the speaker rows exist.
        breSpeakerOn = Preferences.getBoolean("key_speaker_bre");
        nameSpeakerOn = Preferences.getBoolean("key_speaker_name");

        newsRow = (LinearLayout) fragmentView.findViewById(R.id.newsc);
        // Tapping anywhere on the row flips the switch, which then fires the listener attached
        // below.
        newsRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                newsSwitch.setChecked(!newsSwitch.isChecked());
            }
        });
        DeviceUtils2.applyDeviceLayout(newsRow);
        newsSwitch = (CompoundButton) fragmentView.findViewById(R.id.news);
        // The initial state is set before the listener is attached, so loading the stored value
        // does not count as a user change.
        newsSwitch.setChecked(SettingsActivity.isNewsEnabled());
        newsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SettingsActivity.setNewsEnabled(isChecked);
                // Each toggle is stored, tracked as an engine event and then passed to NewsManager
                // to update.
                LaunchApplication.getInstance().getEngine().trackEvent(isChecked ? "ENABLE_NEWS" : "DISABLE_NEWS", "NEWS");
                NewsManager.getInstance().update(context);
            }
        });
        gaAdjustmentOn = Preferences.getBooleanWithDefault("ga_adjustment", true);
        if (settingsFeatures.contains(SettingsFeature.GA_ADJUSTMENT)) {
            LinearLayout newsSettings;
            // A brand flag decides whether the ga_adjustment row goes into the news category or
            // into the advanced section.
            if (BrandSpecs.getInstance().isGaAdjustmentInNewsCategory()) {
                newsSettings = (LinearLayout)fragmentView.findViewById(R.id.news_category_layout_inner);
            }
            else {
                newsSettings = advancedLayout;
            }

            gaAdjustmentRow = new CheckboxSetting("ga_adjustment", prefs,
                    ResourceUtils.getString(R.string.settings_ga_adjustment),
                    ResourceUtils.getString(R.string.settings_ga_adjustment_summary), inflater);
            // The default must be set before bindCheckbox, which reads it. It matches the true
            // default of the snapshot in gaAdjustmentOn.
            gaAdjustmentRow.setDefaultChecked(true);
            gaAdjustmentRow.setDecorator(decorator);
            gaAdjustmentRow.bindCheckbox().addTo(newsSettings);

            // The privacy row is added directly after the ga_adjustment row, in the same
            // container.
            if (settingsFeatures.contains(SettingsFeature.PRIVACY_POLICY_AFTER_GA_ADJUSTMENT)) {
                Runnable onClickAction = new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.openUrl(getActivity(), "https://policies.example/privacy_policy_apps_c");
                    }
                };

                // The title is parsed as HTML. The empty summary makes SettingItem.build hide the
                // summary view.
                privacyRow = new SettingItem(Html.fromHtml(ResourceUtils.getStringByName("settings_privacy_policy")),
                        "", inflater, onClickAction).setChevronVisible(true);
                privacyRow.build().addTo(newsSettings);
            }
        }

        // The article row is looked up by resource name. Its parent is shown only when article
        // settings are not hidden, a dictionary can be opened, hide blocks are available and the
        // brand reports hidden blocks for the session's dictionaries.
        articleRow = (LinearLayout) fragmentView.findViewById(ResourceUtils.getIdResourceId("articlec"));
        if (!BrandSpecs.getInstance().isArticleSettingsHidden() && AppUtils.canOpenDictionary()
                && BrandSpecs.getInstance().isHideBlocksAvailable() && BrandSpecs.getInstance().hasHiddenBlocks(((LaunchApplication) activity.getApplication())
                                                                        .getSession(activity).getDictionaries())) {
            articleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), SettingsHideBlocksActivity.class)
                            .putExtra("w", ((SettingsActivity) getActivity()).getMode()));
                }
            });
            ((View) articleRow.getParent()).setVisibility(View.VISIBLE);
            DeviceUtils2.applyDeviceLayout(articleRow);
        }

        // Runs last, after every row that can go into the advanced section has had its chance to
        // be added.
        if (advancedLayout.getChildCount() == 0) {
            advancedRow.setVisibility(View.GONE);
        }

        return fragmentView;
	}

    /**
     * Hooks that SettingItem.build applies to the title, summary, chevron and container. This base
     * class does nothing. BrandSpecs supplies the decorator used on this screen, and rows that are
     * never given one keep a no-op instance.
     */
    static
    public class ViewDecorator {

        public void decorateView(View view) {}

        public void decorateText(TextView text) {}
        
        public void decorateContainer(View view) {}
    }

    /**
     * Setting row with a visible checkbox that mirrors one boolean preference. Tapping anywhere on
     * the row toggles the box, and every toggle is written to prefs.
     */
    public static class CheckboxSetting extends SettingItem {

        protected CompoundButton checkBox;

        private final String prefKey;
        private final SharedPreferences prefs;
        /**
         * Used only when the key has no stored value, and read only inside bindCheckbox.
         */
        private boolean defaultChecked = false;


        public CheckboxSetting(String key, SharedPreferences prefs, CharSequence title, CharSequence summary,
                LayoutInflater inflater) {
            super(title, summary, inflater, null);
            this.prefKey = key;
            this.prefs = prefs;
        }

        public CheckboxSetting bindCheckbox() {
            // Calls super.build() instead of build(): this class overrides build to call
            // bindCheckbox, so the plain call would recurse. The base build hides the checkbox, so
            // it is made visible again here.
            super.build();

            this.checkBox = (CompoundButton) itemView.findViewById(android.support.v7.appcompat.R.id.checkbox);
            this.checkBox.setVisibility(View.VISIBLE);

            boolean on = prefs.getBoolean(prefKey, defaultChecked);
            // The checked state is set before the listener is attached, so binding never writes
            // the preference.
            checkBox.setChecked(on);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    prefs.edit().putBoolean(prefKey, isChecked).apply();
                }
            });
            return this;
        }

        @Override
        protected void onItemClick(View view) {
            // setChecked fires the listener above, so a row tap is saved the same way as a direct
            // tap on the box.
            checkBox.setChecked(!checkBox.isChecked());
        }

        public void setDefaultChecked(boolean defaultChecked) {
            this.defaultChecked = defaultChecked;
        }

        @Override
        public SettingItem build() {
            return bindCheckbox();
        }
    }

    /**
     * Plain setting row. build inflates settings_checkbox_item with its checkbox hidden, fills in
     * the title and summary, and routes clicks to onItemClick. Setters return this so a row can be
     * configured, built and added in one chain. setDecorator and setChevronVisible only take
     * effect if they are called before build.
     */
    public static class SettingItem {

        protected LinearLayout itemView;
        private final LayoutInflater inflater;
        private CharSequence title;
        private CharSequence summary;
        protected ViewDecorator decorator = new ViewDecorator();
        private boolean chevronVisible = false;
        protected Runnable clickAction;

        public SettingItem(CharSequence title, CharSequence summary,
                LayoutInflater inflater, Runnable onClickAction) {
            this.title = title;
            this.summary = summary;
            this.inflater = inflater;
            this.clickAction = onClickAction;
        }

        public SettingItem setDecorator(ViewDecorator decorator) {
            this.decorator = decorator;
            return this;
        }

        protected void onItemClick(View view) {
            if (clickAction != null) {
                clickAction.run();
            }
        }

        /**
         * build must have run first, because itemView is only created there.
         */
        public void addTo(LinearLayout parent) {
            parent.addView(this.itemView, createLayoutParams());
        }

        public SettingItem build() {
            itemView = (LinearLayout) inflater.inflate(R.layout.settings_checkbox_item, null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view);
                }
            });
            final TextView title0 = (TextView) itemView.findViewById(R.id.title);
            title0.setText(this.title);

            final TextView summary0 = (TextView) itemView.findViewById(R.id.summary);
            // A null or empty summary hides the summary view, so the title stands alone.
            if (TextUtils.isEmpty(this.summary)) {
                summary0.setVisibility(View.GONE);
            } else {
                summary0.setText(this.summary);
            }

            itemView.findViewById(android.support.v7.appcompat.R.id.checkbox).setVisibility(View.GONE);

            View chevron = itemView.findViewById(R.id.chevron);
            chevron.setVisibility(chevronVisible ? View.VISIBLE : View.GONE);

            DeviceUtils2.applyDeviceLayout(itemView);

            // Decoration runs after the device layout is applied, so the decorator's styling is
            // applied last.
            decorator.decorateText(title0);
            decorator.decorateText(summary0);
            decorator.decorateView(chevron);
            decorator.decorateContainer(itemView);

            return this;
        }


        public SettingItem setChevronVisible(boolean visible) {
            chevronVisible = visible;
            return this;
        }

        protected LinearLayout.LayoutParams createLayoutParams() {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Like addTo and refresh, this requires build to have created itemView.
         */
        public void setItemEnabled(boolean enabled) {
            this.itemView.setEnabled(enabled);
        }

        public void refresh() {
            DeviceUtils2.applyDeviceLayout(itemView);
        }
    }

    /**
     * Requires a theme helper offering at least two themes; with one theme there is nothing to
     * choose.
     */
    public boolean hasThemes() {
        ThemeHelper themeHelper = BrandSpecs.getInstance().getThemeHelper();
        return (themeHelper != null && themeHelper.getThemeCount() > 1);
    }

    /**
     * Invoked by the system when a device configuration change occurs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        DeviceUtils2.applyDeviceLayout(fontRow);
        DeviceUtils2.applyDeviceLayout(themeRow);
        DeviceUtils2.applyDeviceLayout(newsRow);
        // articleRow is the only fixed row that is null-checked here.
        if (articleRow != null) {
            DeviceUtils2.applyDeviceLayout(articleRow);
        }

        // Rows that were never built are null and are skipped in the loop.
        SettingItem[] items = {
                keyboardRow,
                highlightRow,
                myViewRow,
                breSpeakerRow,
                nameSpeakerRow,
                gaAdjustmentRow,
                privacyRow};

        for(SettingItem item : items){
        	if (item!=null){
        		item.refresh();
        	}
        }
    }

    private void createKeyboardSetting(LayoutInflater inflater, LinearLayout layout, ViewDecorator decorator) {
        // The keyboard row exists only when the brand enables it. It is built through build(),
        // which for a CheckboxSetting binds the checkbox.
        if (BrandSpecs.getInstance().isKeyboardSettingEnabled()) {
            keyboardRow = new CheckboxSetting("key_keyboard", prefs,
                    getString(R.string.settings_keyboard_title),
                    getString(R.string.settings_keyboard_summary), inflater);
            keyboardRow.setDecorator(decorator).build().addTo(layout);
        }
    }

    private void createHighlightSetting(LayoutInflater inflater, LinearLayout layout, ViewDecorator decorator) {
        highlightRow = new CheckboxSetting("key_highlight", prefs, ResourceUtils.getStringByName("settings_highlight_title"), "", inflater);
        highlightRow.setDecorator(decorator);
        // Set before binding, so an untouched key shows as checked, matching the true default
        // snapshotted into highlightOn.
        highlightRow.setDefaultChecked(true);
        highlightRow.bindCheckbox().addTo(layout);
    }
}
