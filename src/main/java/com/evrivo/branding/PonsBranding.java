/*
 * Answers the hooks declared by BrandSpecs and IrrVerbsBranding for one brand: feature flags,
 * resource IDs looked up by name, titles, serial and license messages, list-row binding and
 * article styling. Many answers branch on the session's product type (dictionary, verb tables,
 * AEB, grammar), which getProductType derives from the product's localized text, or on isPons(),
 * which checks the first active product's code or, when no product is active, the catalog ID; the
 * remaining cases fall back to the superclass. A static initializer fills the part-of-speech
 * tables and the RGBA color string that getBlockStyle, isInflectable and getPartOfSpeechName read.
 * The only instance state is lastDictionary, which getRemoteTitle sets and getDictionaryTitle
 * reads when no product is current.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.flashcard.ui.FCMainFragment;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.StreamUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.activation.SerialResponseV5;
import com.evrivo.branding.drawer.StandardDrawerMenu;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.jni.engine.DictionaryBrands;
import com.evrivo.search.LookupEngine;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.MorphoHtmlBuilder;
import com.evrivo.translation.TranslationLookup;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.IdentifiedBlock;
import com.evrivo.wordlist.WordSource;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PonsBranding extends BrandSpecs implements IrrVerbsBranding {

    /**
     * Maps a full part-of-speech name to the abbreviations that stand for it. It is filled once in
     * the static block, getPartOfSpeechName looks it up in reverse, and isInflectable reads its
     * "verb" list.
     */
    private static final Map<String, List<String>> partOfSpeechAbbreviations = new HashMap<>();
    /**
     * Abbreviations that allPartsKnown accepts. A block whose comma-separated parts all appear
     * here is colored by getBlockStyle.
     */
    private static final Set<String> knownAbbreviations;
    /**
     * CSS color string of the form "rgba(r,g,b,a)", computed once from a color resource when the
     * class is initialized.
     */
    private static final String partOfSpeechColor;
    /**
     * Product remembered by getRemoteTitle for non-AEB types. getDictionaryTitle uses it when no
     * product is current and clears it when it picks the school title.
     */
    private Product2 lastDictionary = null;

    /**
     * Converts a packed ARGB color into a CSS rgba() string. For example, 0x80FF0000 gives r=255,
     * g=0, b=0 and alpha 128/255, so the result is "rgba(255,0,0,0.5019608)".
     */
    private static String colorToRgba(int colorResId) {
        int argb = LaunchApplication.getInstance().getResources().getColor(colorResId);
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // The alpha byte is cast to float before dividing, so 128 becomes a fraction near 0.5
        // instead of being truncated by integer division to 0.
        return "rgba(" + r + "," + g + "," + b + "," + ((float) ((argb >> 24) & 0xff)) / 255 + ")";
    }

    @Override
    public boolean hasSecondaryDictionary() {
        return true;
    }

    @Override
    public int[] getDefaultBlockIds() {
        return new int[]{0, 3, 11};
    }

    @Override
    public boolean usesOnlineSearch() {
        return false;
    }

    @Override
    public boolean hasCustomTitle() {
        return false;
    }

    @Override
    public String getNewTagText() {
        // Upper-casing with Locale.ENGLISH keeps the tag identical on every device locale. A
        // Turkish locale, for example, would otherwise turn "i" into a dotted capital.
        return ResourceUtils.getString(R.string.tag_new).toUpperCase(Locale.ENGLISH);
    }

    @Override
    public boolean isPromoEnabled() {
        return false;
    }

    public boolean hasAdBanner() {
        return true;
    }

    @Override
    public HideBlock.HideState getDefaultHideState() {
        // Readers with an Advanced or Premium subscription start with hideable blocks closed;
        // everyone else starts with them open.
        return hasAdvancedSubscription() ? HideBlock.HideState.Close : HideBlock.HideState.Open;
    }

    /**
     * Reads header field 5 of the current dictionary, keyed by the packed German four-character
     * code, and accepts "Advanced" or "Premium" in any letter case. The session is only queried
     * after isSessionActive() returns true; with no active session the result is false.
     */
    private boolean hasAdvancedSubscription() {
        boolean result = false;
        if (LaunchApplication.getInstance().isSessionActive()) {
            int langNameId = DictionaryUtils.packFourCc(Language.German.fourCc);
            String propId = LaunchApplication.getInstance()
                    .getOrCreateSession()
                    .getCurrentDictionary()
                    .getHeader()
                    .getHeaderString(langNameId, 5);
            if ("Advanced".equalsIgnoreCase(propId) || "Premium".equalsIgnoreCase(propId)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same test as isPons(). isNotSchoolEdition, isNotSchool and isRegularEdition return its
     * negation.
     */
    public boolean isSchoolEdition() {
        return isPons();
    }

    public boolean hasSubscriptionLink() {
        return false;
    }

    /**
     * Reads the product type from the session. isNotGrammarContainer, by contrast, uses
     * ProductType.detect(), so the two checks can be driven by different sources.
     */
    public boolean isGrammarMode() {
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() ==
                CoreController.ProductType.GRAMMATIK;
    }

    @Override
    public String getBackyardUrl() {
        return "https://ivs.verbum.example/application/";
    }

    @Override
    public String getSerialKeyword() {
        return "pons/serial";
    }

    @Override
    public boolean isOnlineCatalog() {
        return false;
    }

    @Override
    public String getSupportEmail() {
        return "kundenservice@verbum.example";
    }

    @Override
    public int getFlashcardSettingsLayout() {
        return R.layout.mflashcard_settings_item_details;
    }

    @Override
    public int getFlashcardInfoResId() {
        final Resources resources = LaunchApplication.getAppResources();
        return resources.getIdentifier("flashcard_dialog_info", "string",
                LaunchApplication.getInstance().getPackageName());
    }

    @Override
    public boolean isLanguageBarEnabled() {
        return true;
    }

    @Override
    public String getDefaultAlignment() {
        return "left";
    }

    @Override
    public boolean isOfflineAvailable() {
        return true;
    }

    @Override
    public boolean isNotGrammarContainer() {
        return !CoreController.ProductType.detect().equals(CoreController.ProductType.GRAMMATIK);
    }

    @Override
    public int getDownloadStringId(Context context, boolean inProgress, Product2 dictionary) {
        int id;
        switch (CoreController.ProductType.fromInfo(dictionary)) {
            case VERBTABELLEN:
                id = context.getResources().getIdentifier(inProgress ? "download_vertabellen" : "downloaded_vertabellen",
                        "string", context.getPackageName());
                break;
            case AEB:
                id = context.getResources().getIdentifier(inProgress ? "download_aeb" : "downloaded_aeb",
                        "string", context.getPackageName());
                break;
            case GRAMMATIK:
                id = context.getResources().getIdentifier(inProgress ? "download_grammatik" : "downloaded_grammatik",
                        "string", context.getPackageName());
                break;
            default:
                id = super.getDownloadStringId(context, inProgress, dictionary);
                break;
        }
        return id;
    }

    @Override
    public int getLaunchStringId(Product2 dictionary) {
        int id;
        if (Language.current() != Language.German) {
            id = super.getLaunchStringId(dictionary);
        } else {
            Context context = LaunchApplication.getInstance();
            switch (CoreController.ProductType.fromInfo(dictionary)) {
                case VERBTABELLEN:
                    id = context.getResources().getIdentifier("launch_vertabellen", "string",
                            context.getPackageName());
                    break;
                case AEB:
                    id = context.getResources().getIdentifier("launch_aeb", "string",
                            context.getPackageName());
                    break;
                case GRAMMATIK:
                    id = context.getResources().getIdentifier("launch_grammatik", "string",
                            context.getPackageName());
                    break;
                default:
                    id = context.getResources().getIdentifier("launch_worterbuch", "string",
                            context.getPackageName());
                    break;
            }
        }
        return id;
    }

    @Override
    public Drawable buildFlagSwitchDrawable(Dictionary dictionary, Resources resources) {
        // Builds the direction toggle from the flags_switch_button layer list. The flag_to layer
        // gets the badge created with true and the flag_from layer the badge created with false.
        LayerDrawable toggleDrawable = (LayerDrawable) resources.getDrawable(R.drawable.flags_switch_button);
        if (toggleDrawable == null) {
            throw new IllegalStateException("There should be LayerDrawable object");
        }
        // mutate() gives this drawable its own state, so swapping layers does not change other
        // users of the same resource.
        LayerDrawable d = (LayerDrawable) toggleDrawable.mutate();
        d.setDrawableByLayerId(R.id.flag_to, createDirectionBadge(resources, dictionary, true));
        d.setDrawableByLayerId(R.id.flag_from, createDirectionBadge(resources, dictionary, false));
        return d;
    }

    @Override
    public Pair<String, String> buildPairLabel(Context context, String name, Product2... dictionaries) {
        // With the school edition and exactly one dictionary, the pair holds null as first element
        // and the given name as second. Every other case uses the superclass label.
        if (isPons() && dictionaries.length == 1) {
            return new Pair<String, String>(null, name);
        } else {
            return super.buildPairLabel(context, name, dictionaries);
        }
    }

    @Override
    public ImageView getFlagView(ItemViewHolder holder) {
        return holder.leftIconView;
    }

    @Override
    protected WissenwertesActivity.WissenwertesItem createInfoItem(int index, Dictionary dictionary, Language currentLanguage) {
        // An entry counts as collapsed only when the dictionary has exactly one word and entry 0
        // is not a folder. The item is built with the negation as its first argument.
        boolean collapsed = dictionary.getWordCount() == 1 && !dictionary.isFolder(0);
        return new WissenwertesActivity.WissenwertesItem(!collapsed, index, getTitleFor(dictionary, currentLanguage));
    }

    @Override
    public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View optionsHeader) {
        return new StandardDrawerMenu(activity, optionsHeader);
    }

    @Override
    public ProductCatalog.Placement getPlacementFor(FilterManager.FilterKind filterKind) {
        // Verb-table, AEB and grammar filters are placed at the bottom of the catalog; every other
        // filter follows the catalog order.
        ProductCatalog.Placement result;
        switch (filterKind) {
            case VERBTABELLEN:
            case AEB:
            case GRAMMATIK:
                result = ProductCatalog.Placement.AT_THE_BOTTOM;
                break;
            default:
                result = ProductCatalog.Placement.BY_ORDER;
                break;
        }
        return result;
    }

    @Override
    public OpenMode getOpenMode(DrawerMenuItem item, Activity activity, boolean permanent, Class<?> targetActivity) {
        // History and favorites screens, including their subclasses because isAssignableFrom is
        // used, open as child activities. Every other target replaces the current activity. The
        // item, activity and permanent arguments are not read.
        OpenMode mode = OpenMode.REPLACE_CURRENT_ACTIVITY;
        if (HistoryActivity.class.isAssignableFrom(targetActivity)
                || FavoritesActivity.class.isAssignableFrom(targetActivity)) {
            mode = OpenMode.AS_CHILD_ACTIVITY;
        }
        return mode;
    }

    @Override
    public WordItem resolveWordItem(DictionarySet dictionarySet, WordItem currentItem,
                                   int tabId, CoreController core) {
        // In a grammar session the word item is re-fetched from the core; other sessions use the
        // superclass resolution.
        return (LaunchApplication.getInstance().getOrCreateSession().getProductType() == CoreController.ProductType.GRAMMATIK)
                ? core.fetchWordItem(currentItem) : super.resolveWordItem(dictionarySet, currentItem, tabId, core);
    }

    @Override
    public CharSequence getFilterLabel(Context context, FilterManager.FilterKind kind, final DrawerItem item) {
        return item.title;
    }

    @Override
    public CharSequence getItemText(WordItem wordItem, Context context, Dictionary dictionary) {
        // Grammar sessions show the bare headword as row text; other types use the superclass
        // text.
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() != CoreController.ProductType.GRAMMATIK
                ? super.getItemText(wordItem, context, dictionary)
                : wordItem.getHeadword();
    }

    @Override
    public String getDemoBuyInfo(Activity activity) {
        String info;
        // For the three special types the text has two parts. Part 1 is a format string, found by
        // name, with the in-app buy label substituted. Part 2 is a plain string, and the two are
        // joined with one space. The three cases differ only in the resource name prefix. Any
        // other type uses the superclass text.
        switch (LaunchApplication.getInstance().getSession(activity).getProductType()) {
            case VERBTABELLEN: {
                String formatId = "demo_vertabellen_buy_info_part1";
                int repId = activity.getResources().getIdentifier(formatId, "string",
                        activity.getPackageName());
                String buyText = activity.getString(R.string.in_app_buy);
                String part1 = activity.getString(repId, buyText);
                int part2Id = activity.getResources().getIdentifier("demo_vertabellen_buy_info_part2",
                        "string", activity.getPackageName());
                String part2 = activity.getString(part2Id);
                info = part1 + " " + part2;
                break;
            }
            case AEB: {
                String formatId = "demo_aeb_buy_info_part1";
                int repId = activity.getResources().getIdentifier(formatId, "string",
                        activity.getPackageName());
                String buyText = activity.getString(R.string.in_app_buy);
                String part1 = activity.getString(repId, buyText);
                int part2Id = activity.getResources().getIdentifier("demo_aeb_buy_info_part2",
                        "string", activity.getPackageName());
                String part2 = activity.getString(part2Id);
                info = part1 + " " + part2;
                break;
            }
            case GRAMMATIK: {
                String formatId = "demo_grammatik_buy_info_part1";
                int repId = activity.getResources().getIdentifier(formatId, "string",
                        activity.getPackageName());
                String buyText = activity.getString(R.string.in_app_buy);
                String part1 = activity.getString(repId, buyText);
                int part2Id = activity.getResources().getIdentifier("demo_grammatik_buy_info_part2",
                        "string", activity.getPackageName());
                String part2 = activity.getString(part2Id);
                info = part1 + " " + part2;
                break;
            }
            default:
                info = super.getDemoBuyInfo(activity);
                break;
        }
        return info;
    }

    @Override
    public String getStateTitle(Context context, FilterManager.FilterKind kind) {
        String title;
        // The ALL filter title depends on the edition; the three special filters use name-resolved
        // "state_*" strings, and any other kind uses the superclass.
        switch (kind) {
            case ALL:
                if (isPons()) {
                    int tmpTitleId = context.getResources().getIdentifier("state_wort", "string",
                            context.getPackageName());
                    title = context.getString(tmpTitleId);
                } else {
                    title = context.getString(R.string.drawer_find_dictionary);
                }
                break;
            case VERBTABELLEN:
                title = context.getString(context.getResources().getIdentifier("state_verb", "string",
                        context.getPackageName()));
                break;
            case AEB:
                title = context.getString(context.getResources().getIdentifier("state_aeb", "string",
                        context.getPackageName()));
                break;
            case GRAMMATIK:
                title = context.getString(context.getResources().getIdentifier("state_grammatik",
                        "string", context.getPackageName()));
                break;
            default:
                title = super.getStateTitle(context, kind);
        }
        return title;
    }

    @Override
    public String getSerialAcceptedMessage(Context context, Calendar license, List<Product2> dictionaries) {
        String serialAcceptedMessage;
        // The special message applies only to the school edition with exactly one product. It
        // reports the formatted byte size of that product's dictionary.
        if (isPons() && dictionaries.size() == 1) {
            Product2 dictionary = dictionaries.get(0);
            serialAcceptedMessage = ResourceUtils.getFormattedStringByName(
                "enter_serial_accepted_permanently_with_size",
                TextFormatter.formatByteSize(dictionary.getDictionary(false).getSize()));
            // A non-null license calendar marks a time-limited license, so its expiry is appended
            // as day.month.four-digit-year in German locale format.
            if (license != null) {// temporary license
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                String dateStr = format.format(license.getTime());
                serialAcceptedMessage += " " + ResourceUtils.getFormattedStringByName(
                    "enter_serial_accepted_temporary_extra", dateStr);
            }
        } else {
            serialAcceptedMessage = super.getSerialAcceptedMessage(context, license, dictionaries);
        }
        return serialAcceptedMessage;
    }

    @Override
    public String getFindOnPageLabel(Context context, boolean isDictionaryPage) {
        // The generic find-on-page label is used on dictionary pages or when the UI language is
        // not German. Only German non-dictionary pages get the name-resolved alternative.
        return context.getString(
                (isDictionaryPage || !Language.German.equals(Language.current()))
                        ? R.string.find_on_page
                        : context.getResources().getIdentifier("find_on_not_dictionary_page",
                        "string", context.getPackageName()));
    }

    @Override
    public String getRemoteTitle(ActionBarActivity activity, Product2 product) {
        String title;
        // For AEB the title is the product text with the "state_aeb" string and its trailing space
        // removed. Every other type stores the product in lastDictionary first, so
        // getDictionaryTitle can fall back to it later; AEB leaves lastDictionary unchanged.
        switch (CoreController.ProductType.detect()) {
            case AEB:
                title = product.getText(" ", true).replace(
                        ResourceUtils.getStringByName("state_aeb") + " ",
                        "");
                break;
            default:
                lastDictionary = product;
                title = super.getRemoteTitle(activity, product);
                break;
        }
        return title;
    }

    @Override
    public String getAboutHtml(WordSource wordSource) {
        // In the school edition the language comes from the word source's offset after swapByte.
        // That offset is turned into a Language whose code selects a "lang_<code>" string, and the
        // string sits inside a fixed credit line.
        if (!isPons()) {
            return super.getAboutHtml(wordSource);
        } else {
            return "Flexionsfunktion " + ResourceUtils.getStringByName("lang_" +
                    Language.fromId(DictionaryUtils.swapBytes(wordSource.getOffset())).code) +
                    "<br/>von Lexicon Soft, 2003-2017";
        }
    }

    //=============  Subtitles  ============== //

    @Override
    public String getBarSubtitle(Dictionary dictionary, ActionBarActivity context, WordItem wordItem) {
        // Chooses the action-bar subtitle from the detected product type. Verb tables and AEB read
        // header label 0x0B in the context's language. Grammar reads the "lang_<shortCode>" string
        // of the current product's default item language. The default branch passes null to the
        // superclass in place of the word item.
        String subtitle;
        switch (CoreController.ProductType.detect()) {
            case VERBTABELLEN:
            case AEB:
                subtitle = dictionary.getHeader().getLabel(
                        Language.fromContext(context), 0x0B);
                break;
            case GRAMMATIK:
                subtitle = ResourceUtils.getStringByName("lang_" +
                        Language.fromName(LaunchApplication.getCurrentProduct()
                                .getDefaultItem().getLanguage()).shortCode);
                break;
            default:
                subtitle = super.getBarSubtitle(dictionary, context, null);
                break;
        }
        return subtitle;
    }

    @Override
    public String getDictionaryTitle(Dictionary dictionary, ActionBarActivity context) {
        String title;
        switch (CoreController.ProductType.detect()) {
            case VERBTABELLEN:
                title = context.getString(context.getResources().getIdentifier("vertabellen", "string",
                        context.getPackageName())) + " " + super.getDictionaryTitle(dictionary, context);
                break;
            case AEB:
                // Each replace removes one language name together with its leading space. For
                // example, "X Englisch" becomes "X"; a name without a leading space is left in
                // place.
                title = LaunchApplication.getCurrentProduct().getLocalizedText(" ")
                        .replace(" Deutsch", "")
                        .replace(" Englisch", "")
                        .replace(" Französisch", "")
                        .replace(" Latein", "")
                        .replace(" Spanisch", "");
                break;
            case GRAMMATIK:
                title = context.getString(context.getResources().getIdentifier("grammatik", "string",
                        context.getPackageName()));
                break;
            default:
                // When no product is current, the product last remembered by getRemoteTitle is
                // used.
                Product2 current = LaunchApplication.getCurrentProduct();
                if (current == null) {
                    current = lastDictionary;
                }
                // These four codes are the same list isLiteSerial checks, so both lists must
                // change together. On a match lastDictionary is cleared, so a stale product is not
                // reused on a later call.
                if (isPons() && Arrays.asList("12151", "12152", "12153", "12154").contains(current.code)) {
                    lastDictionary = null;
                    title = ResourceUtils.getStringByName("school_dictionary");
                } else {
                    // Otherwise the title is the menu prefix, one space, then header label 0x05.
                    // When that label is empty, the dictionary's own title is used instead.
                    String lang = dictionary.getHeader().getLabel(
                            Language.fromContext(context), 0x05);
                    if (TextUtils.isEmpty(lang)) {
                        lang = dictionary.getTitle(context);
                    }
                    title = context.getString(R.string.shdd_menu_dict)
                            + " " + lang;
                }
        }
        return title;
    }

    @Override
    public String getWordText(WordItem item) {
        // Stores a word by its headword, part of speech and stem together, so entries that share a
        // headword but differ in the other two stay distinct.
        return WordListStore.encodePath(item.getHeadword(), item.getPartOfSpeech(), item.getStem());
    }

    @Override
    public String describeEngine(LookupEngine engine) {
        String translationsFrom;
        if (!isPons()) {
            translationsFrom = super.describeEngine(engine);
        } else {
            Language language = Language.fromId(DictionaryUtils.swapBytes(engine.getWordSource().getOffset()));
            translationsFrom = "Sprachausgabe " +
                    ResourceUtils.getStringByName("lang_" + language.code)
                    + "<br/>von " + (DictionaryBrands.Brand.eBrand_PONS == engine.getReader().getEngine().getBrandEnum()
                            ? "Verbum GmbH" : "Lexicon Soft");
        }
        return translationsFrom;
    }

    @Override
    public String getBlockStyle(BaseBlock block, boolean showInflections) {
        String style;
        // The block text is trimmed before the check. For example, " vt, vi " becomes "vt, vi",
        // and both parts are known, so the style is "color:" plus the RGBA string plus ";". Text
        // such as "vt, xyz" falls through to the superclass style.
        if (showInflections && allPartsKnown(block.text.trim())) {
            style = "color:" + partOfSpeechColor + ";";
        } else {
            style = super.getBlockStyle(block, showInflections);
        }
        return style;
    }

    @Override
    public String getSoundIconUrl(String text, int textOption, Context context) {
        // The same bundled asset is returned for every text, option and context.
        return "file:///android_asset/sound/sound_green.png";
    }

    @Override
    public Collection<? extends InputHandler> getWordListItems(WordsActivity activity,
                                                               CoreController core, PanelCallback panel) {
        // Only dictionary sessions get the superclass input handlers. Every other product type
        // gets exactly voice input and pen-reader input.
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() ==
                CoreController.ProductType.DICTIONARY
                ? super.getWordListItems(activity, core, panel)
                : Arrays.asList(
                        new VoiceInput(activity, core),
                        new PenReaderInput(panel, activity, core));
    }

    @Override
    public List<GameType> filterGames(final Activity activity, List<GameType> list) {
        // The game is removed unless the user holds a full school license or an Advanced German
        // license. The passed list is modified in place and returned, so callers must pass a
        // mutable list.
        if (!isFullSchoolLicense() && !hasAdvancedGermanLicense(activity)) {
            list.remove(GameType.PONS);
        }
        return list;
    }

    @Override
    public List<SearchType> getSearchTypes(WordsActivity activity) {
        // The list from the superclass is modified in place, so the superclass must return a
        // mutable list.
        List<SearchType> result = super.getSearchTypes(activity);
        if (isPons()) {
            result.remove(SearchType.ANAGRAM);
        }
        return result;
    }

    @Override
    public void clearHistory(ActionBarActivity activity, final HistoryStore store) {
        // The store is cleared only from the confirmation callback. If the dialog is dismissed,
        // the history stays.
        DialogFactory.showOptionDialog(activity,
                ResourceUtils.getStringByName("history_clear_dialog_msg_all"),
                new Runnable() {
                    @Override
                    public void run() {
                        store.clearAll();
                    }
                });
    }

    @Override
    public void createOptionsMenu(WordsActivity activity, Menu menu, CoreController core, ListNavigator navigator) {
        // The superclass builds the menu first, so the wissenwertes item exists before it is
        // relabeled for grammar and AEB products.
        super.createOptionsMenu(activity, menu, core, navigator);
        if (getProductType(LaunchApplication.getCurrentProduct()).isAnyOf(
                CoreController.ProductType.GRAMMATIK,
                CoreController.ProductType.AEB)) {
            menu.findItem(R.id.wissenwertes).setTitle("Impressum");
        }
    }

    @Override
    public void applyDictionaryDefaults(Dictionary dictionary) {
        // Only grammar sessions change the option of the dictionary's current list.
        if (isGrammarMode()) {
            dictionary.setOption(dictionary.getCurrentListId(), 22);
        }
    }

    public boolean isNotSchoolEdition() {
        return !isPons();
    }

    @Override
    public String getMyDictionariesLabel() {
        return !isPons() ? super.getMyDictionariesLabel() : ResourceUtils.getStringByName("my_apps");
    }

    @Override
    public boolean isSoundEnabled() {
        // Sound is off only for grammar sessions.
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() !=
                CoreController.ProductType.GRAMMATIK;
    }

    @Override
    public SpannableStringBuilder getEmptyFlashcardsText(Activity activity) {
        // The extra sentence is appended to the superclass builder, after one space.
        SpannableStringBuilder result = super.getEmptyFlashcardsText(activity);
        // && binds tighter than ||, so this reads (school edition and
        // isGermanWithEnglishFrenchOrSpanish) or (Advanced German license and Dutch not active).
        if (isPons() && isGermanWithEnglishFrenchOrSpanish()
                || hasAdvancedGermanLicense(activity) && !isLanguageActive(Language.Dutch)) {
            result.append(" ").append(activity.getString(
                    activity.getResources().getIdentifier("flashcard_does_not_exist_additional",
                    "string", activity.getPackageName())));
        }
        return result;
    }

    public String getFooterText(Context context) {
        return "";
    }

    @Override
    public boolean isCollapsible(WordItem item) {
        // Only the item whose headword is exactly "Impressum" stays expanded. createOptionsMenu
        // uses the same literal as a menu title.
        return !"Impressum".equals(item.getHeadword());
    }

    @Override
    public void bindWordViewHolder(ItemViewHolder holder, WordItem item, Context context,
                               CoreController core, ResultListener callback,
                               CharSequence tags, CharSequence headword) {
        // Copies the item's real list ID, group and rank into the holder, presumably for later
        // click handling, then updates visibility before any text is set.
        holder.listId = item.getRealListId();
        holder.key = item.getGroup();
        holder.position = item.getRank();
        updateVisibility(item, holder);
        // Sound is bound only when the item's group maps to a list in the loaded dictionaries;
        // otherwise the row gets no sound binding.
        boolean itemClickable = (core.getDictionaries().findListId(item.getGroup()) != null);
        if (itemClickable) {
            holder.bindSound(callback, item);
        }
        // An explicit headword argument overrides the item's own headword; a tags argument of null
        // hides the tags line.
        if (headword != null) {
            holder.textView.setText(headword);
        } else {
            holder.textView.setText(item.getHeadword());
        }
        if (tags != null) {
            holder.text1View.setVisibility(View.VISIBLE);
            holder.text1View.setText(tags);
        } else {
            holder.text1View.setVisibility(View.GONE);
        }
        holder.topIconView.setVisibility(View.GONE);
        // In grammar sessions an active item with non-empty paths shows them in the second line
        // and returns early. Every other grammar row hides that line. Non-grammar sessions leave
        // text2View as it was.
        if (LaunchApplication.getInstance().getOrCreateSession().getProductType() ==
                CoreController.ProductType.GRAMMATIK) {
            if (item.isActive()) {
                String paths = resolveItem(item).getPaths();
                if (!TextUtils.isEmpty(paths)) {
                    holder.text2View.setText(paths);
                    holder.text2View.setVisibility(View.VISIBLE);
                    return;
                }
            }
            holder.text2View.setVisibility(View.GONE);
        }
    }

    public boolean hasEnglishExtras() {
        return isPons() && isLanguageActive(Language.English);
    }

    @Override
    public List<String> getWildcardChars() {
        // Four wildcard strings share one leading character: the character alone, and the
        // character followed by "s", "r" or "m".
        return Arrays.asList("\u223c", "\u223cs", "\u223cr", "\u223cm");
    }

    public boolean isNotSchool() {
        return !isPons();
    }

    @Override
    public boolean isSplitLayout() {
        return true;
    }

    @Override
    public String getIvsMyText(Context context) {
        // Substitutes the brand name for the "%brand%" placeholder in the resource string.
        return context.getString(R.string.ivs_my).replace("%brand%", "Verbum");
    }

    public boolean hasBrandedLayout() {
        return true;
    }

    private boolean isLanguageActive(Language lang) {
        // True when the language's code equals either the source or the target language code of
        // the current product.
        Product2 product = LaunchApplication.getCurrentProduct();
        List<String> codes = Arrays.asList(product.langFrom, product.langTo);
        return codes.contains(lang.code);
    }

    private boolean isGermanWithEnglishFrenchOrSpanish() {
        // German must be one side of the pair and English, French or Spanish the other. For
        // example, de/fr gives true, while de/it and en/fr give false.
        if (!isLanguageActive(Language.German)) {
            return false;
        }
        for (Language lang : Arrays.asList(Language.English, Language.French, Language.Spanish)) {
            if (isLanguageActive(lang)) {
                return true;
            }
        }
        return false;
    }

    private String buildTermsLinks() {
        // Titles and links are paired by index, so a length mismatch throws before any HTML is
        // built. Each pair becomes one anchor followed by a line break: two anchors for lite
        // serials, one otherwise.
        String[] titles = getEulaTexts();
        String[] links = getEulaLinks();
        if (links.length != titles.length) {
            throw new IllegalStateException("Count of links not equals to count of titles");
        }
        StringBuilder termsLinks = new StringBuilder();
        for (int i = 0; i < links.length; i++) {
            termsLinks.append(String.format("<a href=\"%s\">%s</a><br/>", links[i], titles[i]));
        }
        return termsLinks.toString();
    }

    private boolean isFullSchoolLicense() {
        // A full school license needs the school edition, a current product, and a product code
        // outside the four lite serials.
        return isPons() && LaunchApplication.getCurrentProduct() != null
                && !isLiteSerial(LaunchApplication.getCurrentProduct());
    }

    private boolean isRegion865() {
        // Compares only the catalog ID; getFindDictionaryTitle uses it to pick the shop title.
        return "865".equals(ProductCatalog.getInstance().getId());
    }

    protected boolean isPons() {
        // An active product decides by its code. With no active product, the catalog ID decides,
        // which is the case getAnotherCatalogErrorMessageId singles out.
        final Product2 product = getFirstActiveProduct();
        return product == null
                ? "980".equals(ProductCatalog.getInstance().getId())
                : Arrays.asList("5194", "5256", "5257").contains(product.code);
    }

    private boolean hasAdvancedGermanLicense(Activity activity) {
        // Checked only once the active dictionary is downloaded. The match is case-sensitive and
        // accepts only "Advanced", unlike hasAdvancedSubscription, which ignores case and also
        // accepts "Premium".
        boolean result = false;
        if (AppUtils.isActiveDictionaryDownloaded()) {
            CoreController core = LaunchApplication.getInstance().getReadySession(activity);
            int langNameId = DictionaryUtils.packFourCc(Language.fromCode("de").getFourCc());
            String propId = core.getCurrentDictionary().getHeader().getHeaderString(langNameId, 5);
            result = propId.equals("Advanced");
        }
        return result;
    }

    @Override
    public CoreController.ProductType getProductType(Product2 product) {
        // The checks run in order and the first substring found wins. For example, a text
        // containing both "Verbtabellen" and "Grammatik" yields VERBTABELLEN, and a text matching
        // none defers to the superclass.
        String governingText = product.getLocalizedText(" ");
        if (governingText.contains("Verbtabellen")) {
            return CoreController.ProductType.VERBTABELLEN;
        }
        if (governingText.contains(ResourceUtils.getStringByName("state_aeb"))) {
            return CoreController.ProductType.AEB;
        }
        if (governingText.contains("Grammatik")) {
            return CoreController.ProductType.GRAMMATIK;
        }
        return super.getProductType(product);
    }

    public String getPartOfSpeechName(String partOfSpeech) {
        // Reverse lookup from abbreviation to full name, for example "vt, vi" gives "verb". An
        // unmatched value such as "pron" is returned unchanged. The lists do not overlap, so the
        // map's unspecified key order cannot change the answer.
        String result = partOfSpeech;
        for (String key : partOfSpeechAbbreviations.keySet()) {
            if (partOfSpeechAbbreviations.get(key).contains(partOfSpeech)) {
                result = key;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean hasCustomActionBarIcon(ActionBarActivity activity) {
        return true;
    }

    @Override
    public JSONObject getCatalogJson() {
        // Maps the German language code to one of two catalog pages, chosen by edition. A
        // JSONException is only logged, leaving an empty object.
        JSONObject pages = new JSONObject();
        try {
            pages.put(Language.German.code,
                    isPons() ? "PONS.container.school.html" : "PONS.container.dictionaries.html");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pages;
    }

    /**
     * Returns true on the first start, when the drawer has never been opened; otherwise may
     * show the vocabulary trainer hint once if a dictionary is installed.
     */
    @Override
    public boolean openDrawerOnStart(final Activity activity) {
        // Both preference flags default to true, so on first launch the drawer flag is read as
        // true, cleared, and the drawer opens. Every later call returns false.
        boolean openDrawer = true;
        final SharedPreferences prefs = SearchSettings.getPreferences(activity);
        if (prefs.getBoolean("WAS_DRAWER_PREVIOUSLY_OPENED", true)) {
            prefs.edit().putBoolean("WAS_DRAWER_PREVIOUSLY_OPENED", false).apply();
        } else {
            // The vocabulary-trainer hint is considered only while its flag is still true and the
            // brand reports a trainer.
            if (BrandSpecs.getInstance().hasVocabularyTrainer() && prefs.getBoolean("WAS_VT_DIALOG_WAS_SHOWN", true)) {
                new AsyncTask<Void, Void, Boolean>() {
                    private Runnable createGuideRunnable() {
                        return new Runnable() {
                            @Override
                            public void run() {
                                FCMainFragment.openUserGuide(activity);
                            }
                        };
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs off the main thread and returns true at the first catalog product
                        // whose type is DICTIONARY.
                        for (Product2 product : ProductCatalog.getProductsByType(new PurchaseType[0])) {
                            if (CoreController.ProductType.fromInfo(product) == CoreController.ProductType.DICTIONARY) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean hasDictionary) {
                        // The flag is cleared before the result is checked, so the hint is offered
                        // at most once even when no dictionary is found. The dialog is skipped if
                        // the activity is finishing, and the activity must be a FragmentActivity
                        // for the cast.
                        prefs.edit().putBoolean("WAS_VT_DIALOG_WAS_SHOWN", false).apply();
                        if (!activity.isFinishing() && hasDictionary != null && hasDictionary) {
                            DialogFactory.showDialog((FragmentActivity) activity, true, null,
                                    ResourceUtils.getStringByName("vokabeltrainer_first_launch_dialog"),
                                    ResourceUtils.getStringByName("vokabeltrainer_more_info"),
                                    DialogTag.OPEN_VT_GUIDE_TAG, createGuideRunnable());
                        }
                    }
                }.execute();
            }
            openDrawer = false;
        }
        return openDrawer;
    }

    @Override
    public JSONObject getExtraCatalogJson() {
        // Single entry keyed by the German code. A JSONException is only logged.
        JSONObject urls = new JSONObject();
        try {
            urls.put(Language.German.code, "http://catalog.lexiconsoft.example/catalog/");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urls;
    }

    @Override
    public String[] getNoNetworkMessages(Activity activity) {
        // Message first, then title; buildErrorMessage returns its pairs in the same order.
        return new String[] {
                activity.getString(R.string.enter_serial_no_network_connection),
                ResourceUtils.getStringByName("enter_serial_no_network_connection_title")
        };
    }

    public boolean isRegularEdition() {
        return !isPons();
    }

    @Override
    public boolean isSupportedCode(int code) {
        // Only code 771 is rejected. handlesDictionary treats a dictionary whose header int 12
        // equals 771 as its own.
        return code != 771;
    }

    @Override
    public boolean handlesDictionary(Context context, Dictionary dictionary) {
        return dictionary.getHeader().getHeaderInt(12) == 771 ||
                "Hide blocks help".equals(getDirectionTitle(dictionary, context));
    }

    @Override
    public boolean isTranslatable(WordItem item, CoreController core) {
        // When a translation dictionary exists for the item's language, the item is translatable
        // only if isInflectable is false and the lookup accepts it. Without one, it is
        // translatable when the morphology builder finds inflections.
        if (TranslationLookup.getInstance().hasDictionary(item.getGroup().getLanguage())) {
            return !isInflectable(item) && TranslationLookup.getInstance().isTranslatable(item);
        } else {
            return MorphoHtmlBuilder.hasInflections(core.getDictionaryFor(item), item);
        }
    }

    private boolean isInflectable(WordItem item) {
        // True for a non-empty part of speech that is neither in the verb list nor the literal
        // "vt, vi (pt, pp)". For example, "n" gives true, "vt" gives false and an empty value
        // gives false.
        return !TextUtils.isEmpty(item.getPartOfSpeech()) &&
                !partOfSpeechAbbreviations.get("verb").contains(item.getPartOfSpeech()) &&
                !"vt, vi (pt, pp)".equals(item.getPartOfSpeech());
    }

    @Override
    public boolean hasHiddenBlocks(DictionarySet dictionarySet) {
        // True when the set has at least one article hide-info list.
        return !dictionarySet.getArticlesHideInfoLists().isEmpty();
    }

    @Override
    public boolean isUiElementVisible(IdentifiedBlock block, WordItem item, CoreController core) {
        boolean visible;
        // Without loaded dictionaries the superclass decides alone.
        if (core.getDictionaries() == null) {
            visible = super.isUiElementVisible(block, item, core);
        } else {
            // A sound button is visible for any ranked item, meaning rank is not -1. A label
            // matching "wordforms_" plus at least one character follows the
            // translation-or-morphology rule of isTranslatable, but with a translation dictionary
            // only "wordforms_button" or a label whose suffix after the first underscore is "verb"
            // (for example "wordforms_verb") qualifies. In every other case the superclass can
            // still make the element visible.
            visible = ("sound_button".equals(block.label) && item.getRank() != -1)
                    || (block.label.matches("wordforms_.+")
                    && (TranslationLookup.getInstance().hasDictionary(item.getGroup().getLanguage())
                    ? ("wordforms_button".equals(block.label) ||
                    "verb".equals(block.label.substring(block.label.indexOf('_') + 1)))
                    && !isInflectable(item)
                    && TranslationLookup.getInstance().isTranslatable(item)
                    : MorphoHtmlBuilder.hasInflections(core.getDictionaryFor(item), item)))
                    || super.isUiElementVisible(block, item, core);
        }
        return visible;
    }

    @Override
    public String[] buildErrorMessage(Activity activity, SerialResponseV5 response) {
        String[] result;
        // Invalid and over-the-user-limit rejections get a brand message plus a title, in that
        // order; any other reason uses the superclass.
        switch (response.getRejectReason()) {
            case INVALID:
                result = new String[] {
                        activity.getString(R.string.enter_serial_invalid),
                        ResourceUtils.getStringByName("enter_serial_invalid_title")};
                break;
            case MAX_USERS_EXCEEDED:
                result = new String[] {
                        activity.getString(R.string.enter_serial_max_users_exceeded),
                        ResourceUtils.getStringByName("enter_serial_max_users_exceeded_title")
                };
                break;
            default:
                result = super.buildErrorMessage(activity, response);
                break;
        }
        return result;
    }

    @Override
    public String getMoreFromBrandText() {
        return ResourceUtils.getFormattedString(R.string.more_from_brand, "Verbum");
    }

    @Override
    public boolean isBranded() {
        return true;
    }

    @Override
    public boolean hasVocabularyTrainer() {
        return true;
    }

    public boolean isNotGrammarMode() {
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() != CoreController.ProductType.GRAMMATIK;
    }

    @Override
    public boolean showsSearchBar() {
        return true;
    }

    @Override
    public int getFlashcardMenuId(Activity activity) {
        // The menu resource is found by name, so a renamed resource makes getIdentifier return 0.
        return activity.getResources()
                .getIdentifier("flashcard_settings_pons", "menu", activity.getPackageName());
    }

    @Override
    public String getPassthroughString(Context context, String html) {
        // The placeholder is escaped because "$", "{" and "}" are regular-expression
        // metacharacters. Every occurrence is replaced with the terms links before the superclass
        // processes the HTML.
        String termsOfUse = html.replaceAll("\\$\\{terms_of_use\\}", buildTermsLinks());
        return super.getPassthroughString(context, termsOfUse);
    }

    @Override
    public String getFindDictionaryTitle() {
        // The school edition wins over the catalog-ID check, and the generic catalog label applies
        // only when neither matches.
        return isPons() ? ResourceUtils.getStringByName("all_apps")
                : isRegion865() ? ResourceUtils.getStringByName("shop")
                : ResourceUtils.getString(R.string.drawer_item_catalog);
    }

    public String loadHideBlocksHtml(String hideBlocksHtml) {
        InputStream inputStream;
        // Outside the school edition the given HTML is returned untouched.
        if (!isPons()) {
            return hideBlocksHtml;
        }
        try {
            // Tries three asset names in order: "hideblocks/<UI language>.<product code>.html",
            // then "hideblocks/<UI language>.html", then "hideblocks/<catalog locale>.html". The
            // first one that opens is read; if all three fail, the HTML passed in is returned.
            inputStream = LaunchApplication.getInstance().getAssets().open(
                    "hideblocks/" + Language.current().code +"." +
                            LaunchApplication.getCurrentProduct().code + ".html");
            hideBlocksHtml = StreamUtils.readText(inputStream);
        } catch (IOException ex) {
            try {
                inputStream = LaunchApplication.getInstance().getAssets().open(
                        "hideblocks/" + Language.current().code + ".html");
                hideBlocksHtml = StreamUtils.readText(inputStream);
            } catch (IOException ignored) {
                try {
                    inputStream = LaunchApplication.getInstance().getAssets().open(
                            "hideblocks/" + ProductCatalog.getInstance().getLocaleCode() + ".html");
                    hideBlocksHtml = StreamUtils.readText(inputStream);
                } catch (IOException ignored2) {
                }
            }
        }

        return hideBlocksHtml;
    }

    @Override
    public void decorateView(View rootView) {
        // Only the three non-dictionary product types get the alternative font-setting labels.
        if (getProductType(LaunchApplication.getCurrentProduct()).isAnyOf(
                CoreController.ProductType.GRAMMATIK,
                CoreController.ProductType.AEB,
                CoreController.ProductType.VERBTABELLEN
        )) {
            TextView textLabel = (TextView) rootView.findViewById(ResourceUtils.getIdResourceId("equal_text_size"));
            TextView articlesLabel = (TextView) rootView.findViewById(ResourceUtils.getIdResourceId("settings_font_articles_title"));
            TextView listLabel = (TextView) rootView.findViewById(ResourceUtils.getIdResourceId("settings_font_word_list_title"));
            // Each label is looked up by ID name and null-checked, so a layout without one of them
            // is still decorated.
            if (textLabel != null) {
                textLabel.setText(ResourceUtils.getStringByName("equal_text_size_verbt_aeb_gram"));
            }
            if (articlesLabel != null) {
                articlesLabel.setText(ResourceUtils.getStringByName("settings_font_articles_title_verbt_aeb_gram"));
            }
            if (listLabel != null) {
                listLabel.setText(ResourceUtils.getStringByName("settings_font_word_list_title_verbt_aeb_gram"));
            }
        }
    }

    @Override
    public HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> getAccentStyles() {
        // Starts from the superclass map and adds three accent entries. HashMap.put replaces any
        // superclass entry with the same key.
        HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> styles = super.getAccentStyles();
        // Each entry pairs a lower-case and an upper-case CSS class, and each rule draws a
        // replacement glyph in an absolutely positioned :after element, centered horizontally and
        // pushed below the baseline by a negative bottom percentage. Here the lower-case and
        // upper-case rules are identical.
        styles.put((char) 0x0323, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                        new Pair<>("accent_0323_replace_lc", ".accent_0323_replace_lc:after {" +
                                "content:'\u00b7';" +
                                "position:absolute;" +
                                "text-indent:0;" +
                                "left:0;right:0;bottom:-63%;text-align:center;}"),
                        new Pair<>("accent_0323_replace_uc", ".accent_0323_replace_uc:after {" +
                                "content:'\u00b7';" +
                                "position:absolute;" +
                                "text-indent:0;" +
                                "left:0;right:0;bottom:-63%;text-align:center;}")
                ));
        // Same layout with a smaller offset, plus a vertical flip through scaleY(-1), so the glyph
        // is drawn upside down.
        styles.put((char) 0x032f, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                        new Pair<>("accent_032F_replace_lc", ".accent_032F_replace_lc:after {" +
                                "content:'\u02d8';" +
                                "position:absolute;" +
                                "text-indent:0;" +
                                "left:0;right:0;bottom:-25%;" +
                                "text-align:center;" +
                                "-webkit-transform:scaleY(-1);}"),
                        new Pair<>("accent_032F_replace_uc", ".accent_032F_replace_uc:after {" +
                                "content:'\u02d8';" +
                                "position:absolute;" +
                                "text-indent:0;" +
                                "left:0;right:0;bottom:-25%;" +
                                "text-align:center;" +
                                "-webkit-transform:scaleY(-1);}")
                ));
        styles.put((char) 0x0329, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_0329_replace_lc", ".accent_0329_replace_lc:after {" +
                        "content:'\u02cc';" +
                        "position:absolute;" +
                        "text-indent:0;" +
                        "left:0;right:0;bottom:-35%;" +
                        "text-align:center;}"),
                new Pair<>("accent_0329_replace_uc", ".accent_0329_replace_uc:after {" +
                        "content:'\u02cc';" +
                        "position:absolute;" +
                        "text-indent:0;" +
                        "left:0;right:0;bottom:-35%;" +
                        "text-align:center;}")
        ));
        return styles;
    }

    @Override
    public ScopeMode getScopeMode() {
        // Grammar sessions search in ALL scope; every other type uses DEFAULT.
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() ==
                CoreController.ProductType.GRAMMATIK ? ScopeMode.ALL : ScopeMode.DEFAULT;
    }

    @Override
    public int getAnotherCatalogErrorMessageId() {
        // The school-specific error applies only when isPons() was decided by the catalog ID,
        // because there is no active product.
        return isPons() && getFirstActiveProduct() == null
                ? ResourceUtils.getStringId("flashcard_import_error_another_container_school")
                : super.getAnotherCatalogErrorMessageId();
    }

    @Override
    public int getSerialTitleRes() {
        // The school edition uses the name-resolved "enter_serial_school" title; others use the
        // superclass title.
        return isPons()
                ? LaunchApplication.getAppResources()
                .getIdentifier("enter_serial_school", "string",
                        LaunchApplication.getInstance().getPackageName())
                : super.getSerialTitleRes();
    }

    @Override
    public String getLanguageCode() {
        // The test is inverted relative to most methods: the non-school editions return the German
        // code, and the school edition defers to the superclass.
        return !isPons() ? Language.German.code : super.getLanguageCode();
    }

    @Override
    public int getEnterSerialLayout() {
        // The school edition uses a name-resolved serial-entry layout; others use the superclass
        // layout.
        return isPons()
                ? LaunchApplication.getAppResources()
                .getIdentifier("register_dialog_pons_school", "layout",
                        LaunchApplication.getInstance().getPackageName())
                : super.getEnterSerialLayout();
    }

    @Override
    public boolean hasDemoMode() {
        return false;
    }

    public boolean isGrammarSearch() {
        return LaunchApplication.getInstance().getOrCreateSession().getProductType() == CoreController.ProductType.GRAMMATIK;
    }

    @Override
    public int getMorphoformsTitleResId() {
        return isPons() && isGermanWithEnglishFrenchOrSpanish() ? ResourceUtils.getStringId("verbtables")
                : super.getMorphoformsTitleResId();
    }

    @Override
    public void bindDetails(ItemViewHolder holder, WordItem item) {
        // A lock icon replaces the details only in grammar sessions in demo mode, for locked
        // items, when the holder has a left icon. Every other case uses the superclass binding.
        if (LaunchApplication.getInstance().getOrCreateSession().getProductType() ==
                CoreController.ProductType.GRAMMATIK &&
                holder.leftIconView != null &&
                LaunchApplication.isDemoMode() && item.isLocked()) {
            holder.leftIconView.setImageResource(R.drawable.lock);
            holder.leftIconView.setVisibility(View.VISIBLE);
        } else {
            super.bindDetails(holder, item);
        }
    }

    @Override
    public void bindSmallText(ItemViewHolder holder, WordItem item,
                              ResultListener listener, Dictionary dictionary) {
        // The superclass binds first, so in grammar sessions the stem handling below overrides
        // whatever it put in the second line.
        super.bindSmallText(holder, item, listener, dictionary);
        if (LaunchApplication.getInstance().getOrCreateSession().getProductType()
                == CoreController.ProductType.GRAMMATIK) {
            // A non-empty stem is shown at 70% size. The span covers the whole stem and is
            // exclusive at both ends, so text inserted at either edge would not be shrunk. An
            // empty stem hides the line.
            if (!TextUtils.isEmpty(item.getStem())) {
                final int end = item.getStem().length();
                final Spannable smallGrammar = new SpannableString(item.getStem());
                smallGrammar.setSpan(new RelativeSizeSpan(0.7f), 0, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.text2View.setText(smallGrammar);
                holder.text2View.setVisibility(View.VISIBLE);
            } else {
                holder.text2View.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean hasSpeakButton() {
        return false;
    }

    public boolean hasCopyButton() {
        return false;
    }

    public boolean hasWordForms() {
        return true;
    }

    public boolean hasTermsFooter() {
        return true;
    }

    @Override
    public String[] getEulaTexts() {
        // Lite serials get two terms titles and every other case one. The count must match
        // getEulaLinks index by index, or buildTermsLinks throws.
        final Product2 product = LaunchApplication.getCurrentProduct();
        if (product != null && isLiteSerial(product)) {
            return new String[] {
                    ResourceUtils.getStringByName("terms_of_use_lite"),
                    ResourceUtils.getStringByName("terms_of_use_lite_extra")
            };
        }
        return new String[] { LaunchApplication.getInstance().getString(R.string.terms_of_use) };
    }

    @Override
    public String[] getEulaLinks() {
        // Mirrors getEulaTexts: two links for lite serials, one otherwise.
        final Product2 product = LaunchApplication.getCurrentProduct();
        if (product != null && isLiteSerial(product)) {
            return new String[] {
                    "http://de.verbum.example/shop/nutzungsbedingungen_de.do",
                    "http://de.verbum.example/daten/landingpages/Nutzungsbedingungen_APP_Verbum_Schuelerwoerterbuch.pdf"
            };
        }
        return new String[] { "http://de.verbum.example/shop/nutzungsbedingungen_de.do" };
    }

    public boolean isLiteSerial(Product2 product) {
        // Same four codes that getDictionaryTitle checks for the school title.
        return Arrays.asList("12151", "12152", "12153", "12154").contains(product.code);
    }

    public boolean isSortable() {
        return false;
    }

    static {
        // noun - n
        partOfSpeechAbbreviations.put(
                "verb",
                Arrays.asList("vi, vt", "vi", "vt", "vt, vi", "vt, vi, aux vb", "aux vb", "vr", "vpr"));
        // Each of the remaining parts of speech has a single abbreviation. Neither the verb list
        // nor these share an entry, which getPartOfSpeechName relies on.
        partOfSpeechAbbreviations.put("noun", Collections.singletonList("n"));
        partOfSpeechAbbreviations.put("adverb", Collections.singletonList("adv"));
        partOfSpeechAbbreviations.put("adjective", Collections.singletonList("adj"));
        partOfSpeechAbbreviations.put("interjection", Collections.singletonList("interj"));
        //noinspection unchecked
        knownAbbreviations = new HashSet<>(Arrays.asList(
                "prep", "n", "vi", "vt", "vr", "adv", "adj", "pron", "präp", "part",
                "aux vb", "vb aux", "conj"));
        // Class initialization calls colorToRgba, which reads resources through
        // LaunchApplication.getInstance().
        partOfSpeechColor = colorToRgba(R.color.part_of_speech_in_list);
    }

    /**
     * Splits on a comma followed by any number of spaces. For example, "aux vb, conj" gives {"aux
     * vb", "conj"}, both known, so the result is true. "n; adj" stays one unknown part and gives
     * false. An empty string splits to {""}, which is not known, so it gives false as well.
     */
    private boolean allPartsKnown(String abbr) {
        final Set<String> abbrs = new HashSet<>(Arrays.asList(abbr.split(",[ ]*")));
        return knownAbbreviations.containsAll(abbrs);
    }
}
