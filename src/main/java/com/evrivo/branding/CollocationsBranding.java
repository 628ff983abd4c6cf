/*
 * Configures the app for a collocations dictionary by overriding the base branding's hooks.
 * Word-list rows are built from numbered text blocks of each word item (0, 1, 3, 9, 11), and rows
 * with boundary or minimum flags get gray backgrounds. Article HTML has its %FONT_SIZE_…% tokens
 * replaced by point sizes scaled from fontSizePlaceholders. Link taps go through getLinkCondition,
 * which either lets the caller queue the word or handles the tap itself with a purchase dialog or
 * a nested translation. prepare imports a favourites XML asset on a background thread held in
 * favouritesThread, which stopFavouritesLoading and isFavouritesLoading then check.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.TranslationFragment;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.dialog.BuyDictionaryCollocationDialog;
import com.evrivo.branding.drawer.AboutDrawerMenu;
import com.evrivo.branding.favourites.FavouritesImporter;
import com.evrivo.branding.favourites.FavouritesWordLoader;
import com.evrivo.branding.wordsfragments.WordsFragmentCollocations;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.Language;
import com.evrivo.core.LookupManager;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.WordSpanRenderer;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.GogglesInput;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.jni.engine.SearchConstants;
import com.evrivo.preferences.Preferences;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.OffsetBlock;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Branding that is responsible for COLLOCATIONS
 */
public class CollocationsBranding extends AppBranding {
    /**
     * Opaque light gray shown by getItemBackground for boundary rows while they are not pressed.
     */
    public static final int normalColor = Color.rgb(235,235,235);
    /**
     * Slightly darker gray shown by getItemBackground while a boundary row is pressed.
     */
    public static final int pressedColor = Color.rgb(220,220,220);
    /**
     * Gray used for both the pressed and the idle state of unselected minimum-flag rows, so
     * pressing them gives no visual change.
     */
    public static final int disabledColor = Color.rgb(170,170,170);
    /**
     * Bold, fully opaque black style that getItemText uses to draw the two section header rows,
     * "Headwords" and "More Collocations"; it is filled in by the static block below.
     */
    public static final SldStyleInfo headerStyle = new SldStyleInfo();
    /**
     * Theme's preferred list row height in pixels, computed once at class load; bindDetails gives
     * rows this height or half of it.
     */
    public static int listItemHeight2;
    /**
     * Background thread of the favourites import started by prepare; it is null before the first
     * import and after stopFavouritesLoading.
     */
    private Thread favouritesThread;
    /**
     * Maps each font-size token in HTML templates to its base point size; scaledFontSizes
     * multiplies these by a text scale before substitution.
     */
    private HashMap<String, Integer> fontSizePlaceholders = new HashMap<>();

    static {
        // Runs when the class loads and reads the application context, so LaunchApplication must
        // already have an instance at that point.
        headerStyle.setBold(1);
        headerStyle.setColor(0xff000000);
        headerStyle.setColorAlpha(255);
        TypedValue tv = new TypedValue();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Context context = LaunchApplication.getInstance().getApplicationContext();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        // getDimension turns the theme's dimension into pixels with the display metrics, e.g. 48dp
        // at density 3.0 gives 144.
        listItemHeight2 = (int) tv.getDimension(displaymetrics);
    }

    /**
     * Fills the token table, e.g. at scale 1.5 the H1 token becomes 24 and the menu token 13 (9 ×
     * 1.5 = 13.5, truncated).
     */
    public CollocationsBranding() {
        fontSizePlaceholders.put("%FONT_SIZE_H1_PT%", 16);
        fontSizePlaceholders.put("%FONT_SIZE_H2_PT%", 14);
        fontSizePlaceholders.put("%FONT_SIZE_H3_PT%", 12);
        fontSizePlaceholders.put("%FONT_SIZE_NORMAL_PT%", 10);
        fontSizePlaceholders.put("%FONT_SIZE_MENU_PT%", 9);
    }

    @Override
    public int getBodyFontSize() {
        return 14;
    }

    @Override
    public int getBaseFontSize() {
        return DeviceUtils2.isTablet() ? 122 : 114;
    }

    @Override
    public int getSubFontPercent() {
        return 50;
    }

    @Override
    public int getSuperFontPercent() {
        return 200;
    }

    @Override
    public int getTitleFontSize() {
        return DeviceUtils2.isTablet() ? 16 : 15;
    }

    @Override
    public float getSubFontSize() {
        // 14 × (50 / 100) = 7.0.
        return getBodyFontSize() * (getSubFontPercent() / 100.0f);
    }

    @Override
    public float getSuperFontSize() {
        // The super percent is divided by 110 here, so 14 × 200 / 110 ≈ 25.45.
        return getBodyFontSize() * (getSuperFontPercent() / 110.0f);
    }

    @Override
    public float getTextScale(boolean allowZoom, int textScale) {
        // allowZoom is ignored; a percent of 120 gives 1.2.
        return (textScale / 100.0f);
    }

    @Override
    public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName fontName, boolean isBold, boolean isItalic, boolean isUnderlined) {
        // Only the one matching font name uses its own family; every other font name falls back to
        // the sans family, keeping the bold, italic and underline flags.
        return fontName == SldStyleInfo.FontName.eFontName_Augean
                ? FontManager.resolveFont(FontManager.FontFamily.AUGEAN.fontName, isBold, isItalic, isUnderlined)
                : FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, isBold, isItalic, isUnderlined);
    }

    @Override
    public boolean showsCatalogMenu() {
        return false;
    }

    @Override
    public boolean supportsNightMode() {
        return true;
    }

    @Override
    public boolean showsHistoryIcon() {
        return false;
    }

    @Override
    public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View drawerView) {
        return new AboutDrawerMenu(activity, drawerView);
    }

    @Override
    public boolean hasExtraMenu() {
        return false;
    }

    @Override
    public int getStartPage() {
        return 2;
    }

    @Override
    public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dictionary) {
        return new WordsFragmentCollocations();
    }

    @Override
    public Drawable getItemBackground(WordItem currentWord, Context context, Dictionary dictionary, int index, DictionaryAdapter adapter) {
        // Picks the row background from the dictionary's flags for this index, falling back to the
        // base branding for rows with no special flag.
        Drawable background = null;
        int indexType = dictionary.getFlags(index);
        boolean isSelected = dictionary.isSelected(index);
        if (SearchConstants.FlagModes.inRange(indexType) && SearchConstants.FlagModes.isBoundary(indexType)) {
            // The pressed state is added before WILD_CARD because a StateListDrawable uses the
            // first matching entry, and the wildcard matches every state.
            StateListDrawable d = new StateListDrawable();
            background = d;
            d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
            d.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        } else if (SearchConstants.FlagModes.inRange(indexType) && SearchConstants.FlagModes.minValue == indexType && !isSelected) {
            StateListDrawable d = new StateListDrawable();
            background = d;
            d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(disabledColor));
            d.addState(StateSet.WILD_CARD, new ColorDrawable(disabledColor));
        } else {
            background = super.getItemBackground(currentWord, context, dictionary, index, adapter);
        }
        return background;
    }

    @Override
    public OpenMode getOpenMode(DrawerMenuItem item, Activity activity, boolean state, Class<?> page) {
        return (DrawerMenuItem.SETTINGS == item ? OpenMode.AS_CHILD_ACTIVITY : super.getOpenMode(item, activity, state, page));
    }

    @Override
    public WordItem getWordAt(Dictionary dictionary, String text, int articleId, int itemId) {
        // Ids inside the current word count go through the base lookup; negative ids or an item id
        // past the end instead search the text in the popup-articles list.
        if (articleId >= 0 && itemId >= 0 && itemId < dictionary.getWordCount()) {
            return super.getWordAt(dictionary, text, articleId, itemId);
        } else {
            List<Integer> wordLists = getDictionarySet().getLists(JNIEngine.eWordListType.POPUP_ARTICLES);
            // The popup lookup needs exactly one popup-article list; zero or several lists throw.
            if (wordLists.size() != 1)
                throw new IllegalStateException("Collocations base must contains ONE list with popups");
            // The snapshot is taken before selectList replaces the dictionary's current list, so
            // it records the list that was in use before the popup lookup.
            DictionarySnapshot.capture(dictionary);
            dictionary.selectList(wordLists.get(0));
            return dictionary.getWordItem(text, -1, true);
        }
    }


    @Override
    public CharSequence getItemText(WordItem item, Context anchor, Dictionary dict) {
        // Rows with a sort name are drawn from block 9, with known words optionally highlighted;
        // other rows use block 0, then the section header style, then the bare headword. A part of
        // speech, if present, is added after four spaces from block 3.
        CharSequence result = null;
        try {
            WordSpanRenderer r = new WordSpanRenderer();
            if (!TextUtils.isEmpty(item.getSortName())) {
                result = r.renderItem(item, 9);
                // Highlighting is on unless the key_highlight preference has been set to false.
                boolean isHighlight = Preferences.getBooleanWithDefault("key_highlight", true);
                HashSet<String> words = item.getSynonyms();
                // Highlighting needs a dictionary and at least one synonym; otherwise the rendered
                // block 9 text is kept as is.
                if (dict != null && words != null && !words.isEmpty() && isHighlight)
                    result = SpannableStringBuilder.valueOf(DictionaryUtils.highlightKnownWords(SpannableString.valueOf(result), words, dict));
            } else {
                result = r.renderItem(item, 0);
                if (TextUtils.isEmpty(result)) {
                    // Only these two exact headword texts are drawn as bold section headers; the
                    // same two texts get the shorter row height in bindDetails.
                    if (item.getHeadword().equals("Headwords") || item.getHeadword().equals("More Collocations")) {
                        result = r.renderWithStyle(CollocationsBranding.headerStyle, item.getHeadword());
                    } else
                        result = new SpannableStringBuilder().append(item.getHeadword());
                }
            }
            if (!TextUtils.isEmpty(item.getPartOfSpeech())) {
                SpannableStringBuilder builder = SpannableStringBuilder.valueOf(result);
                result = builder.append("    ").append(r.renderItem(item, 3));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any rendering failure is logged and the row shows empty text instead of failing the
            // list.
            result = "";
        }
        return result;
    }

    @Override
    protected CharSequence getFolderTitle(WordItem item, Dictionary dict) {
        // No folder titles are shown in this branding.
        return null;
    }

    @Override
    public String getWordText(WordItem item) {
        return item.getHeadword();
    }

    @Override
    public String getRunningHeadHtml(WordItem subItem, WordItem item, Boolean result, String align) {
        // The color depends on whether both item and result are present; the subItem argument is
        // not read.
        final String color = getTranslationColor(item != null && result != null);
        StringBuilder res = new StringBuilder();
        // Three spans share color, size and alignment: the headword in normal style, then the part
        // of speech in italics after a space, then the stem after a space, which is left out when
        // the stem is empty.
        res.append("<span style='color:").append(color).append("; font-style:normal; line-height: 105%; font-size: ").append(BrandSpecs.getInstance().getTextSizeSpec()).append("; -webkit-text-size-adjust: 100%;' align='").append(align).append("' valign='center' >").append(item.getHeadword()).append("</span>");
        res.append("<span style='color:").append(color).append("; font-style:italic; line-height: 105%; font-size: ").append(BrandSpecs.getInstance().getTextSizeSpec()).append("; -webkit-text-size-adjust: 100%;' align='").append(align).append("' valign='center' >").append(" ").append(item.getPartOfSpeech()).append("</span>");
        res.append("<span style='color:").append(color).append("; font-style:normal; line-height: 105%; font-size: ").append(BrandSpecs.getInstance().getTextSizeSpec()).append("; -webkit-text-size-adjust: 100%;' align='").append(align).append("' valign='center' >").append(!TextUtils.isEmpty(item.getStem()) ? " " + item.getStem() : "").append("</span>");
        return res.toString();
    }

    @Override
    public String getFontSampleHtml(String onResizeCallback, int fontScalePercent) {
        Resources resources = LaunchApplication.getAppResources();
        // Overwrites the inherited htmlTemplate field on each call. The page declares four faces
        // of the sans family from the app's font assets, and its script reports the content height
        // to the named JavaScript callback object on load and on each resize.
        htmlTemplate = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><style>html{-webkit-text-size-adjust:none;} body,div,p{margin:0;padding:0;offset:0;outline:0;}@font-face {" +
                "\tfont-family: 'Source Sans Pro';" +
                "\tsrc: url('file:///android_asset/fonts/SourceSansPro.ttf');" +
                "\tfont-weight: normal;" +
                "\tfont-style: normal;" +
                "\tfont-variant: normal;}\n" +
                "\t  @font-face {" +
                "\tfont-family: 'Source Sans Pro';" +
                "\tsrc: url('file:///android_asset/fonts/SourceSansPro-It.ttf');" +
                "\tfont-weight: normal;" +
                "\tfont-style: italic;" +
                "\tfont-variant: normal;}\n" +
                "\t  @font-face {" +
                "\tfont-family: 'Source Sans Pro';" +
                "\tsrc: url('file:///android_asset/fonts/SourceSansPro-Bold.ttf');" +
                "\tfont-weight: bold;" +
                "\tfont-style: normal;" +
                "\tfont-variant: normal;}\n" +
                "\t  @font-face {" +
                "\tfont-family: 'Source Sans Pro';" +
                "\tsrc: url('file:///android_asset/fonts/SourceSansPro-BoldIt.ttf');" +
                "\tfont-weight: bold;" +
                "\tfont-style: italic;" +
                "\tfont-variant: normal;}" +
                "body {font-size: 8pt;font-family: 'Source Sans Pro',Droid, sanserif, sans;}</style>" +
                "<script>window.onresize = function(e) { " + onResizeCallback + ".onresize(document.getElementById('c').scrollHeight); };" +
                "window.onload = window.onresize;</script>" +
                "</head><body><div id='c'><p style='font-size:%FONT_SIZE_NORMAL_PT%pt;color:" + resources.getString(R.string.colorP) + ";'>" + resources.getString(R.string.settings_example_text) + "</p></div></body></html>";
        // For this branding the scale is the percent divided by 100, e.g. 150 turns the
        // normal-size token 10 into "15", so the sample paragraph renders at 15pt.
        Map<String, String> scaledFontSizes = scaledFontSizes(BrandSpecs.getInstance().getTextScale(false, fontScalePercent));
        for (final String key : scaledFontSizes.keySet()) {
            // replaceAll takes the key as a regular expression, but '%' and the token's letters
            // and underscores have no special meaning there, so each token matches literally;
            // tokens missing from the template change nothing.
            htmlTemplate = htmlTemplate.replaceAll(key, scaledFontSizes.get(key));
        }
        return htmlTemplate;
    }

    @Override
    public Collection<? extends InputHandler> getWordListItems(WordsActivity activity, CoreController controller, PanelCallback panelCallback) {
        // Voice, pen and camera input are offered, in that order.
        List<InputHandler> list = new LinkedList<>();
        list.add(new VoiceInput(activity, controller));
        list.add(new PenReaderInput(panelCallback, activity, controller));
        list.add(new GogglesInput(activity));
        return list;
    }

    @Override
    public List<SearchType> getSearchTypes(WordsActivity activity) {
        // Headword search comes first, then full-text collocation search.
        final List<SearchType> searchTypes = new ArrayList<>(2);
        searchTypes.add(SearchType.HEADWORD);
        searchTypes.add(SearchType.COLLOCATIONS_FTS);
        return searchTypes;
    }

    @Override
    public boolean isSpellingEnabled() {
        return false;
    }

    @Override
    public boolean isTtsEnabled() {
        return true;
    }

    @Override
    public boolean showsDownloadAll() {
        return false;
    }

    @Override
    public List<Component.ComponentType> getMorphologyComponentTypes() {
        // Only word-form components count as morphology here.
        return Arrays.asList(new Component.ComponentType[]{Component.ComponentType.WORDFORM});
    }

    /**
     * Builds a token-to-text map from fontSizePlaceholders, truncating each product to an int,
     * e.g. scale 1.15 gives H1 16 × 1.15 = 18.4, stored as "18".
     */
    private Map<String, String> scaledFontSizes(float textScale) {
        Map<String, String> result = new HashMap<>();
        for (final String key : fontSizePlaceholders.keySet()) {
            final Integer value = fontSizePlaceholders.get(key);
            result.put(key, String.valueOf((int) (value * textScale)));
        }
        return result;
    }

    @Override
    public BrandCallbacks createDictionaryLoader(Context context, Dictionary dictionary) {
        // prepare gets its loader through BrandSpecs.getInstance().createDictionaryLoader, so when
        // this branding is the active instance the import runs through FavouritesImporter.
        return new FavouritesImporter(context, dictionary);
    }

    public String getDemoTitle(String wordText) {
        // The word text is ignored; every word gets the same localized demo title.
        return ResourceUtils.getStringByName("demo_dictionary_definition_title");
    }

    public boolean isCollocationsMode() {
        return true;
    }

    @Override
    public boolean loadDictionary(Dictionary dictionary, Context context, String name) {
        return false;
    }

    @Override
    public int getNewFolderTextColor() {
        return ResourceUtils.getColorByName("new_folder_edit_text_color");
    }

    @Override
    public String getBackgroundColorHex() {
        return "#f2f7fb";
    }

    @Override
    public EnumSet<SettingsFragment.SettingsFeature> getSettingsAdjustments() {
        // Highlighting is always offered; the analytics adjustment and the privacy policy entry
        // after it are added only when the SHOW_SETTINGS start action is enabled.
        EnumSet<SettingsFragment.SettingsFeature> set = EnumSet.of(SettingsFragment.SettingsFeature.HIGHLIGHT);
        if (FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_SETTINGS)) {
            set.add(SettingsFragment.SettingsFeature.GA_ADJUSTMENT);
            set.add(SettingsFragment.SettingsFeature.PRIVACY_POLICY_AFTER_GA_ADJUSTMENT);
        }
        return set;
    }

    @Override
    public String postProcessHtml(String html) {
        // Unlike getFontSampleHtml, articles use the app's default brand scale rather than a
        // caller-given percent, and all five tokens are replaced.
        Map<String, String> scaledFontSizes = scaledFontSizes(AppUtils.getDefaultBrandScale());
        for (final String key : scaledFontSizes.keySet()) {
            html = html.replaceAll(key, scaledFontSizes.get(key));
        }
        return html;
    }

    @Override
    public void bindDetails(final ItemViewHolder holder, final WordItem item) {
        // Rows with no sort name that are not one of the two section headers get the full
        // preferred height. Rows with a sort name and the two headers get half, e.g. 144 px
        // becomes 72 px, with the integer division dropping any odd pixel.
        if (TextUtils.isEmpty(item.getSortName()) && !(item.getHeadword().equals("Headwords") || item.getHeadword().equals("More Collocations"))) {
            holder.parentLayout.setMinimumHeight(listItemHeight2);
        } else {
            holder.parentLayout.setMinimumHeight(listItemHeight2 / 2);
        }
    }

    @Override
    protected void bindCaption(ItemViewHolder holder, WordItem item, Context context) {
        // Both branches set the caption's visibility, so a reused holder never keeps the state
        // from an earlier bind.
        if (TextUtils.isEmpty(item.getSecondary())) {
            holder.text1View.setVisibility(View.GONE);
        } else {
            CharSequence subtitle = null;
            WordSpanRenderer r = new WordSpanRenderer();
            // The caption is block 1; when a stem exists, block 11 is drawn in front of it with a
            // space between.
            SpannableStringBuilder result = r.renderItem(item, 1);
            if (TextUtils.isEmpty(item.getStem())) {
                subtitle = result;
            } else {
                SpannableStringBuilder stem = r.renderItem(item, 11);
                subtitle = stem.append(" ").append(result);
            }
            holder.text1View.setText(subtitle);
            holder.text1View.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateTranslationView(CoreController controller, TranslationFragment translationFragment, WordItem websterHeadwordItem, WordItem senseListItem) {
        // Items whose sense entry has a word form are always queued. Other items are queued only
        // if the link condition passes, since a failing check has already shown a dialog or opened
        // the word elsewhere.
        if (senseListItem.hasWordForm()) {
            controller.queueWord(websterHeadwordItem);
        } else {
            if (getLinkCondition(translationFragment , websterHeadwordItem).check()) {
                controller.queueWord(websterHeadwordItem);
            }
        }
    }

    @Override
    public void display(CoreController controller, WordItem item, boolean closeDictionaries) {
        // closeDictionaries is ignored; the word is always queued on the controller.
        controller.queueWord(item);
    }

    @Override
    protected DefaultHandler createXmlHandler(BrandCallbacks loader, Dictionary dictionary) {
        // SAX handler that prepare's background thread feeds the favourites XML into.
        return new FavouritesWordLoader(loader, dictionary);
    }

    /**
     * Block ids 0, 1, 3, 9 and 11, the same ids getItemText and bindCaption render;
     * getHiddenBlocks returns this set. A TreeSet keeps them in ascending order.
     */
    Set<Integer> visibleWordListTypes;

    {
        visibleWordListTypes = new TreeSet<>();
        visibleWordListTypes.add(0);
        visibleWordListTypes.add(3);
        visibleWordListTypes.add(11);
        visibleWordListTypes.add(1);
        visibleWordListTypes.add(9);
    }

    @Override
    public Set<Integer> getHiddenBlocks() {
        return visibleWordListTypes;
    }

    @Override
    public int[] getDefaultBlockIds() {
        // Only block 0 is requested by default.
        return new int[]{0};
    }

    @Override
    public void applyBlockStyle(BaseBlock block, ArticleHtmlBuilder articleHtmlBuilder) {
        // Only offset blocks whose token order is 1 get wrapped in the extra span tag pair; every
        // other block keeps the builder's default markup.
        if (block instanceof OffsetBlock) {
            final OffsetBlock offsetBlock = (OffsetBlock) block;
            if (offsetBlock.tokenOrder == 1) {
                articleHtmlBuilder.addTagPair("<span shdd-cref>", "<span>");
            }
        }
    }

    @Override
    public void clearHistory(final ActionBarActivity act, final HistoryStore store) {
        // The history is cleared only inside the dialog's Runnable, so nothing is removed unless
        // that action runs. act must be a FragmentActivity or the cast throws.
        DialogFactory.showDialog((FragmentActivity) act, ResourceUtils.getStringByName("history_clear_dialog_msg_header"),
                (CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_all"), new Runnable() {
                    @Override
                    public void run() {
                        store.clearAll();
                    }
                });
    }

    @Override
    public AppUtils.Condition getLinkCondition(final TranslationFragment fragment, final WordItem item) {
        // check returning true tells the caller to open the item in the usual way; false means the
        // check has already dealt with the tap itself.
        return new AppUtils.Condition() {
            @Override
            public boolean check() {
                boolean wasConditionChecked = true;
                // Null, negatively positioned, hidden or disabled items skip all handling and
                // return true.
                if (item != null && item.getPosition() >= 0 && !item.isHidden() && !item.isDisabled()) {
                    boolean isSecondTranslationActivity = isSecondTranslation();
                    JNIEngine.eWordListType wordListType = item.getWordListType();
                    boolean isTablet = DeviceUtils2.isTablet();
                    if (isTablet) {
                        // On tablets, a locked item shows the purchase dialog; an unlocked item
                        // from a list other than the main dictionary is loaded into the same
                        // fragment. Unlocked dictionary items pass through.
                        if (!wordListType.equals(JNIEngine.eWordListType.DICTIONARY) || item.isLocked()) {
                            if (item.isLocked()) {
                                showDemoDefinitionDialog(fragment);
                                wasConditionChecked = false;
                            } else {
                                fragment.applyArguments(AppUtils.buildItemBundle(item));
                                wasConditionChecked = false;
                            }
                        }
                    } else {
                        // On phones, a locked item shows the purchase dialog, and an unlocked
                        // non-dictionary item opens a new translation screen unless this fragment
                        // already is one. Inside such a screen the item returns true and opens
                        // normally.
                        if (item.isLocked()) {
                            showDemoDefinitionDialog(fragment);
                            wasConditionChecked = false;
                        } else {
                            if (!wordListType.equals(JNIEngine.eWordListType.DICTIONARY) && !isSecondTranslationActivity) {

                                //start new definition
                                final Bundle flags = new Bundle();
                                final Bundle args = new Bundle();
                                flags.putBoolean("flag_no_actions", true);
                                flags.putBoolean("flag_no_swipe_no_running_heads", true);
                                // Marks the new screen as the second translation, which
                                // isSecondTranslation reads, so a link tapped inside it does not
                                // start yet another screen.
                                flags.putBoolean("extra_second_translation_activity", true);
                                flags.putString("flag_title", ResourceUtils.getStringByName("demo_dictionary_definition_title"));
                                args.putBundle("flags", flags);
                                AppUtils.startTranslation(fragment.getActivity(), AppUtils.buildItemBundleWith(item.getReference(), args));

                                wasConditionChecked = false;
                            }
                        }
                    }
                }
                return wasConditionChecked;
            }

            private boolean isSecondTranslation() {
                // True only when the fragment's arguments hold a "flags" bundle whose
                // second-translation flag is set; a missing bundle counts as false.
                return fragment.arguments != null && fragment.arguments.getBundle("flags") != null && fragment.arguments.getBundle("flags").getBoolean("extra_second_translation_activity", false);
            }
        };
    }

    private void showDemoDefinitionDialog(TranslationFragment fragment) {
        CommonDialogFragment.Args args = new CommonDialogFragment.Args();
        args.setMessage(ResourceUtils.getStringByName("demo_dictionary_definition_title"));
        // The message is the demo definition title; the dialog is shown with the UNKNOWN tag and
        // no further argument.
        new BuyDictionaryCollocationDialog().showWithType(fragment.getActivity(), args, DialogTag.UNKNOWN, null);
    }

    @Override
    public boolean canOpenDictionaryLink(String wordText, String transcription, WordItem item) {
        // A link can be opened only when a transcription is present; wordText and item are not
        // consulted.
        return !TextUtils.isEmpty(transcription);
    }

    @Override
    public int findWordIndex(Dictionary dictionary, String text) {
        // Sorted lists ask the engine for the scroll index of the text within the current list;
        // unsorted lists search the engine by the text instead.
        return dictionary.isSortedList(dictionary.getCurrentListId()) ? dictionary.getEngine().getScrollIndex(dictionary.getCurrentListId(), text)
                : dictionary.getEngine().findWordByText(text, false);
    }

    @Override
    public void prepare(final Context context) {
        // An import starts only if favourites are not initialized and no import thread is alive,
        // so repeated calls during a load do not start a second thread.
        if (!isFavoritesInitialized() && !isFavouritesLoading()) {
            final Dictionary dictionary = getDefaultDictionary();
            // The dictionary and loader are created on the calling thread, and beginImport runs
            // before the worker starts.
            final BrandCallbacks loader = BrandSpecs.getInstance().createDictionaryLoader(context, dictionary);
            loader.beginImport();

            favouritesThread = new Thread() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    Context context = loader.getContext();
                    Dictionary dictionary = loader.getDictionary();
                    InputStream in = null;
                    try {
                        in = context.getAssets().open("favourites/TopicSearch.xml", AssetManager.ACCESS_STREAMING);
                        SAXParserFactory.newInstance().newSAXParser().parse(in, createXmlHandler(loader, dictionary));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After a failure the finally block still closes the dictionary and stream
                        // before this return takes effect.
                        loader.onFinished(false);
                        return;
                    } finally {
                        // The imported dictionary is closed on both paths, so it is already closed
                        // by the time onFinished runs.
                        loader.getDictionary().close();
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                /*ignore*/
                            }
                        }
                    }
                    loader.onFinished(true);
                    long endTime = System.currentTimeMillis();
                    // Integer division gives whole seconds, e.g. 2,500 ms logs as 2s.
                    long elapsedTime = (endTime - startTime) / 1000;
                    // Inside this anonymous Thread, hashCode() is the thread object's own method,
                    // so the log tags the worker, not the branding.
                    Log.d("shdd", hashCode() + "|\t" + "END load favourites elapsed:" + elapsedTime + "s");
                }
            };
            favouritesThread.start();
        }
    }

    public void stopFavouritesLoading() {
        if (isFavouritesLoading()) {
            // interrupt only raises the thread's interrupt flag and nothing waits for the thread.
            // Clearing the field makes isFavouritesLoading report false at once.
            favouritesThread.interrupt();
            favouritesThread = null;
        }
    }

    public boolean isFavouritesLoading() {
        // False before the first prepare and once the worker thread has ended.
        return favouritesThread != null && favouritesThread.isAlive();
    }

    public boolean hidesStartPage() {
        return false;
    }

    @Override
    public Dictionary getDefaultDictionary() {
        // Builds a fresh engine and Dictionary on every call; there must be an active product, or
        // it throws before anything is opened.
        if (getFirstActiveProduct() == null) {
            throw new IllegalStateException("Cant init dictionary for favourites import if ProductForEveryAutoStart unavailable ");
        }
        Product2 productUnsafe = LaunchApplication.getCurrentProduct();
        LaunchApplication app = LaunchApplication.getInstance();
        JNIEngine engine = new JNIEngine();
        try {
            if (!DictionaryLoader.openEngineFor(app, LaunchApplication.getCurrentProduct(), true, null, engine)) {
                // This exception is thrown inside the try, so the catch below wraps it together
                // with the current base name, the same as an exception from openEngineFor.
                throw new IllegalStateException();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cant open word base : " + LaunchApplication.getCurrentBase(), e);
        }

        LookupManager lookupManager = null;
        // The lookup manager is created and disabled only when lookup is available for the
        // product; otherwise the Dictionary gets null in place of its slots.
        if (DictionaryLoader.isAvailableForProduct(productUnsafe)) {
            lookupManager = new LookupManager(app, productUnsafe);
            lookupManager.disable();
        }
        return new Dictionary(app, engine, lookupManager == null ? null : lookupManager.getSlots(), null, "collocations fav");
    }

    @Override
    public JSONObject getCatalogJson() {
        // Maps the English language code to the how-to-use page; if put fails, the error is logged
        // and an empty object is returned.
        final JSONObject result = new JSONObject();
        try {
            result.put(Language.English.code, "Collocations.how_to_use.html");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
