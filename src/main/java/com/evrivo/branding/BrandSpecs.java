/*
 * Collects per-publisher settings and UI hooks for the app in one singleton. createBrand reads the
 * brand string from ProductCatalog, parses it into a Publisher and creates the matching subclass,
 * and getInstance keeps that object for the rest of the process. The base class supplies defaults
 * such as flags, resource ids and HTML or CSS fragments, plus shared helpers that bind word-list
 * rows into ItemViewHolder views, build action-bar titles and menus, and walk a Dictionary's lists
 * and paths to resolve WordItems. Several helpers change the selected list or path of the shared
 * Dictionary, and some of them put the previous selection back before they return. A few results
 * are cached on the singleton: the Wissenwertes list per language, the font sample template, the
 * drawer row height, the theme helper and the shortcut permission check; resetCache clears only
 * the Wissenwertes list.
 */
package com.evrivo.branding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.FontHelper;
import com.torvibex.container.HelpActivity;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.ivs.IvsManager;
import com.torvibex.container.catalog.CatalogConfig;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.catalog.ProductDiscount;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.flashcard.ui.FCMainFragment;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;
import com.torvibex.container.flashcard.ui.FlashCardMenuItem;
import com.torvibex.container.flashcard.ui.adapter.CardSettingsAdapter;
import com.torvibex.container.review.ReviewPrompt;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.container.util.WordTableSync;
import com.torvibex.dictionary.AboutActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.TranslationFragment;
import com.torvibex.dictionary.TranslationMorphoActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.torvibex.dictionary.WordsFragmentPhrasebook;
import com.torvibex.dictionary.WordsFragmentVerbtabellen;
import com.evrivo.branding.favourites.ProgressListenerGroup;
import com.evrivo.branding.wordsfragments.WordsFragmentGrammar;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchResult;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CursorWordListAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.SortedWordAdapter;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.WordItemRecord;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.core.DictionaryVendors.Publisher;
import com.evrivo.core.remote.RemoteTranslator2;
import com.evrivo.core.SearchSettings;
import com.evrivo.wordlist.WordSource;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.BufferInput;
import com.evrivo.input.handler.GogglesInput;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.activation.SerialResponseV5;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.MorphoHtmlBuilder;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.TranslationLookup;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.IdentifiedBlock;
import com.evrivo.translation.html.BaseRenderer;
import com.evrivo.translation.html.HtmlRenderer;
import com.evrivo.translation.WordPairQuery.TextPair;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.reader.DictionaryReader;
import com.evrivo.widget.Snackbar;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.wrappers.engine.WordListHeader;
import com.evrivo.search.LookupEngine;
import com.evrivo.search.sound.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandSpecs {

    /**
     * Set by getInstance. The static initializer below already calls getInstance, so the brand
     * object exists as soon as this class is initialized.
     */
    private static BrandSpecs instance;
    /**
     * Written by createBrand each time it runs, before the subclass is chosen.
     */
    private static Publisher publisher;
    /**
     * Maps an English part-of-speech name to the short labels dictionary entries carry for it. It
     * is filled once in the static block and read through getShortNames.
     */
    private static final HashMap<String, List<String>> partOfSpeechMap = new HashMap<String, List<String>>();
    /**
     * Background colour for search-hit spans in applyHighlight. It is parsed once from the
     * singleton's getHighlightColorHex, so a subclass override of that method decides the value.
     */
    static int highlightColor;
    /**
     * Lazily filled by getDefaultThemeHelper. It is package-private, so other code in this package
     * can also read or preset it.
     */
    ThemeHelper themeHelper;
    /**
     * Font sample page built on the first getFontSampleHtml call. The $fs markers are left in so
     * that each call can substitute its own size.
     */
    protected String htmlTemplate;
    /**
     * Info items cached together with the language they were built for. getWissenwertesItems
     * rebuilds them when the current language differs, and clearCache drops them.
     */
    private Pair<Language, List<WissenwertesActivity.WissenwertesItem>> cachedWissenwertes;
    /**
     * Result of the launcher shortcut permission check, asked once in createOptionsMenu. Null
     * means the check has not run yet.
     */
    private Boolean homeShortcutAllowed;
    /**
     * Copied from the session's dictionary set by setCurrentList. It decides whether
     * isSupportedProduct accepts phrasebooks.
     */
    private boolean phrasebookFlag;
    /**
     * Returned by getColorSet. Each brand object holds one instance for its whole life.
     */
    private ProgressListenerGroup colorSet = new ProgressListenerGroup();
    /**
     * Cached drawer row height in pixels. Null means it has not been computed yet, and -1 means
     * the theme gave no dimension value.
     */
    private Integer listItemHeight = null;
    /**
     * Mutable set handed out as is by getHiddenBlocks. The TreeSet keeps block ids in ascending
     * order.
     */
    private Set<Integer> hiddenBlocks = new TreeSet<Integer>();
    /**
     * Lazily created (1, 1) pair that getPagePair returns for every item.
     */
    private Pair<Integer, Integer> itemSpan = null;

    static {
        // Verb maps to eight labels, combined forms included, so getShortNames("Verb") returns all
        // of them. Each other key maps to a single label.
        partOfSpeechMap.put("Verb", Arrays.asList(new String[]{"vi, vt", "vi", "vt", "vt, vi", "vt, vi, aux vb", "aux vb", "vr", "vpr"}));
        partOfSpeechMap.put("Noun", Collections.singletonList("n"));
        partOfSpeechMap.put("Adverb", Collections.singletonList("adv"));
        partOfSpeechMap.put("Adjective", Collections.singletonList("adj"));
        partOfSpeechMap.put("Interjection", Collections.singletonList("interj"));
        // Calls getInstance during class initialization, so the singleton is created and its
        // colour parsed right here. Color.parseColor throws IllegalArgumentException on a
        // malformed hex string, and that would fail class initialization.
        highlightColor = Color.parseColor(getInstance().getHighlightColorHex());
    }

    /**
     * Reads the item's entry text in the system language. An offset of -1 means the text itself is
     * a language name; otherwise the offset is byte-swapped into a language code. The language's
     * nameKey then picks a localized template, which receives the text as its argument.
     */
    protected static CharSequence buildMorphCaption(final Context context, final WordSource morphoItem) {
        final String morph = morphoItem.getEntryText(Language.codeOf(context), 0);
        return ResourceUtils.getLocalizedString((morphoItem.getOffset() == -1 ? Language.fromName(morph)
                : Language.fromCode(DictionaryUtils.swapBytes(morphoItem.getOffset()))).nameKey, morph);
    }

    /**
     * Returns 17 copies of value. The size matches filledInts, so the flags and state arrays of a
     * BlockState line up index by index.
     */
    protected static boolean[] filledFlags(boolean value) {
        boolean[] flags = new boolean[17];
        Arrays.fill(flags, value);
        return flags;
    }

    /**
     * Array of 17 equal ints used as BlockState state values; for example, filledInts(1) gives
     * seventeen 1s.
     */
    protected static int[] filledInts(int value) {
        int[] states = new int[17];
        Arrays.fill(states, value);
        return states;
    }

    /**
     * Only the Wissenwertes cache is dropped here; the singleton and the other cached fields stay
     * as they are.
     */
    private void clearCache() {
        cachedWissenwertes = null;
    }

    /**
     * Parses the catalog's brand string into a Publisher and creates the matching subclass.
     * Several publisher values share one subclass, and any value without a case falls back to a
     * plain BrandSpecs. It is called only from getInstance, and only while no instance exists.
     */
    private static BrandSpecs createBrand() {
        // Stores the parsed publisher in the static field before the switch reads it.
        publisher = Publisher.parse(ProductCatalog.getInstance().getBrand());
        BrandSpecs mBrand;
        switch (publisher) {
            case DUDEN:
                mBrand = new DudenBranding();
                break;
            case WAHRIG:
                mBrand = new MorphologyBranding();
                break;
            case LANGENSCHEIDT:
            case BERLITZ:
            case MONDADORI:
                mBrand = new DefaultBranding2();
                break;
            case PONS:
                mBrand = new PonsBranding();
                break;
            case PONS_ST:
                mBrand = new PictureDictionaryAboutBranding();
                break;
            case PONS_GE:
                mBrand = new PonsBranding2();
                break;
            case CAMBRIDGE:
                mBrand = new CambridgeBranding();
                break;
            case CAMBRIDGE_RU_PL_TR:
                mBrand = new ThesaurusBranding();
                break;
            case REDHOUSE:
                mBrand = new WordLookupBranding();
                break;
            case OLDAE:
                mBrand = new AppBranding();
                break;
            case DROFA:
            case ZORKO_CANESTRI:
                mBrand = new SerialKeyBranding();
                break;
            case OLT:
                mBrand = new FavouritesBranding();
                break;
            case VAN_DALE:
                mBrand = new DvdBranding();
                break;
            case OXFORD_GRAMMAR:
                mBrand = new OxfordBranding();
                break;
            case KUZNETSOV:
                mBrand = new NullHintBranding();
                break;
            case EVRIVO:
                mBrand = new EastTableBranding();
                break;
            case EVRIVO_PHRASEBOOK:
                mBrand = new PhrasebookBranding();
                break;
            case INSIGHT_GUIDES:
                mBrand = new PhrasebookBranding2();
                break;
            case MYJMK:
                mBrand = new OrangeBranding();
                break;
            case OALD9:
                mBrand = new OaldBranding();
                break;
            case KOSCIUSZKO:
                mBrand = new FlagSwitchBranding();
                break;
            case PONS_PICTURE_DICTIONARY:
                mBrand = new PictureDictionaryBranding();
                break;
            case ECOVIT_KIADO:
                mBrand = new DefaultBranding();
                break;
            case LANGENSCHEIDT_PICTURE_TALK:
                mBrand = new SplashBranding();
                break;
            case LANGENSCHEIDT_PHRASEBOOKS:
                mBrand = new PhrasebookBranding3();
                break;
            case VAN_DALE_GROTE:
                mBrand = new DictionaryBranding();
                break;
            case SLOVARI_XXI_VEKA:
                mBrand = new GrammarBranding();
                break;
            case COLLOCATIONS:
                mBrand = new CollocationsBranding();
                break;
            case MALAYIN:
                mBrand = new PaddedBranding();
                break;
            case LIBRAIRIE_ORIENTALE:
                mBrand = new ArabicFontBranding();
                break;
            case KDICTIONARIES:
                mBrand = new ChineseBranding();
                break;
            case BERLITZ_PHRASEBOOKS:
                mBrand = new DirectionMenuBranding();
                break;
            case VAN_DALE_PD:
                mBrand = new BasicBranding();
                break;
            case ZANICHELLI:
                mBrand = new AccentStylesBranding();
                break;
            // Unlisted publishers get the base defaults defined in this class.
            default:
                mBrand = new BrandSpecs();
                break;
        }
        return mBrand;
    }

    /**
     * Does nothing before the singleton exists. Afterwards it drops only the Wissenwertes cache,
     * so the next getWissenwertesItems call rebuilds the list.
     */
    public static void resetCache() {
        if (instance != null) {
            instance.clearCache();
        }
    }

    /**
     * Creates the brand through createBrand on the first call and returns that same object on
     * every later call. resetCache does not replace it.
     */
    public static BrandSpecs getInstance() {
        if (instance == null) {
            instance = createBrand();
        }
        return instance;
    }

    /**
     * True in two cases: a single-product catalog with an active session, or an ActionBarActivity
     * that is not in CONTAINER mode while a current product is set. Any other context gives false.
     * getAboutIntent uses this to choose the about screen.
     */
    private boolean isBrandActivity(Context context) {
        if (ProductCatalog.getInstance().hasSingleProduct() && LaunchApplication.getInstance().isSessionActive()) {
            return true;
        }
        if (context instanceof ActionBarActivity) {
            ActionBarActivity activity = (ActionBarActivity) context;
            return activity.getMode() != ActionBarActivity.ActivityMode.CONTAINER && LaunchApplication.getCurrentProduct() != null;
        }
        return false;
    }

    /**
     * When true, bindListItem shows a per-language flag image instead of the group name text for
     * grouped items in editable lists.
     */
    public boolean isFlagIconMode() {
        return false;
    }

    /**
     * Ids of the blocks getBlockText can decode, in the order of their encoded parts. The base
     * list is the single id 0, which makes getBlockText return the text unchanged for hashcode 0.
     */
    public int[] getDefaultBlockIds() {
        return new int[] { 0 };
    }

    public boolean isDefaultEnabled() {
        return true;
    }

    public boolean isBookmarkEnabled() {
        return true;
    }

    public boolean isShareEnabled() {
        return true;
    }

    public String getNewTagText() {
        // Label text for the new tag. isNewTagShown decides whether the tag appears at all.
        return ResourceUtils.getString(R.string.tag_new);
    }

    public boolean isNewTagShown() { return true; }

    public boolean isOfflineOnly() {
        return false;
    }

    public HideBlock.HideState getDefaultHideState() {
        // Hide blocks start closed unless a brand overrides this.
        return HideBlock.HideState.Close;
    }

    public boolean isEditAllowed() {
        return false;
    }

    public boolean isTranslationEnabled() {
        return true;
    }

    public boolean isHighlightEnabled() {
        return true;
    }

    public boolean hasExtraMenu() {
        return false;
    }

    public String getBackyardUrl() {
        return "https://backyard.example/application/";
    }

    public String getSerialKeyword() {
        return "serial";
    }

    public boolean isSerialEnabled() {
        return true;
    }

    public String getProductFileName() {
        return "psg.shdd";
    }

    public String getSupportEmail() {
        // The support address comes from the product catalog, not from a fixed value.
        return ProductCatalog.getInstance().getSupport();
    }

    public int getFlashcardSettingsLayout() {
        return R.layout.mflashcard_settings_item;
    }

    public int getFlashcardInfoResId() {
        return R.string.translation_select_flashcard_info;
    }

    public boolean isLanguageBarEnabled() {
        return false;
    }

    public String getDefaultAlignment() {
        return "center";
    }

    public boolean isOfflineAvailable() {
        return false;
    }

    public boolean isNotGrammarContainer() {
        return false;
    }

    public String getFooterText() {
        return "";
    }

    public boolean hasFooterText() {
        // True only when the footer has non-blank text. The base footer is empty, so this is false
        // unless getFooterText is overridden.
        return !TextUtils.isEmpty(getFooterText().trim());
    }

    /**
     * Scales a base size against getBaseFontSize and adds 20% in landscape. With the base 124,
     * baseSize 124 gives 1.0 in portrait and 1.2 in landscape, and baseSize 62 gives 0.5 in
     * portrait.
     */
    public float getTextScale(boolean landscape, int baseSize) {
        return (landscape ? 1.2f : 1f) * baseSize / getBaseFontSize();
    }

    public int getItemHeight(Context context, WordItem item, final BitmapFactory.Options options) {
        // Every item gets the platform app icon size in pixels. The item and the bitmap options
        // are ignored here.
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public int getDownloadStringId(Context context, boolean available, Product2 product) {
        // available selects the download label; otherwise the downloaded label is used. Context
        // and product are not read.
        return available ? R.string.download_dictionary : R.string.downloaded_dictionary;
    }

    public int getSnackbarActionColor(final Resources resources) {
        // Also supplies the action colour inside getSnackbarStyle.
        return resources.getColor(R.color.brand_color_primary);
    }

    public int getIconResId(final Resources resources, final String resPackage, final String iconId) {
        // Looks up the drawable 'product_' + iconId in resPackage. Resources.getIdentifier returns
        // 0 when no such drawable exists, so callers must handle 0.
        return resources.getIdentifier("product_" + iconId, "drawable", resPackage);
    }

    public int getLaunchStringId(Product2 product) {
        return R.string.launch_app;
    }

    /**
     * Caps result list length by search type: 200 for headword, contents and full-text searches,
     * and 300 for every other type.
     */
    public int getListLimit(final WordsActivity activity, final SearchType searchType) {
        switch (searchType) {
            case HEADWORD:
                return 200;
            case CONTENTS:
                return 200;
            case FULLTEXT:
                return 200;
            default:
                return 300;
        }
    }

    /**
     * With a valid current list index, the dictionary's own findIndex runs first, and the lookup
     * engine's findFirst runs only when findIndex gives a negative index. With an invalid list
     * index, only findFirst runs.
     */
    public int findWordIndex(Dictionary dictionary, final String word) {
        int index;
        if (dictionary.isValidIndex(dictionary.getCurrentListId())) {
            index = dictionary.findIndex(word);
            if (index < 0) {
                index = dictionary.getLookupEngine().findFirst(word);
            }
        } else {
            index = dictionary.getLookupEngine().findFirst(word);
        }
        return index;
    }

    public int getSelectedIndex(final String listName, WordItem wordItem) {
        return 0;
    }

    /**
     * Index of the last item. An empty list gives -1.
     */
    public int getLastIndex(ArrayList<WissenwertesActivity.WissenwertesItem> infoItems) {
        return infoItems.size() - 1;
    }

    /**
     * A brand activity gets the dictionary-side about screen unless the current product holds only
     * games. Otherwise the container's about screen is used; it shares the simple name
     * AboutActivity, so it is named by its full package.
     */
    public Intent getAboutIntent(Context context, int versionCode) {
        if (isBrandActivity(context) && (LaunchApplication.getCurrentProduct() == null || !LaunchApplication.getCurrentProduct().hasOnlyGames())) {
            return new Intent(context, AboutActivity.class);
        }
        return new Intent(context, com.torvibex.container.AboutActivity.class);
    }

    public Intent getMailIntent(Context context, final String mailAddress) {
        // The address is parsed as given and no mailto scheme is added, so it must already be a
        // full URI for ACTION_SENDTO.
        Uri uri = Uri.parse(mailAddress);
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    public ColorStateList getTextColors(WordItem item, Context context) {
        // Null tells the row binders to fall back to getAccentColor.
        return null;
    }

    /**
     * Picks the flag for the first or second language of the dictionary header. The header ints go
     * straight to ResourceUtils.getFlagResourceId.
     */
    protected Drawable createDirectionBadge(Resources res, Dictionary dictionary, boolean firstLanguage) {
        WordListHeader wordListHeader = dictionary.getHeader();
        return res.getDrawable(ResourceUtils.getFlagResourceId(res,
                firstLanguage ? wordListHeader.getDefaultHeaderInt() : wordListHeader.getSecondHeaderInt()));
    }

    /**
     * Returns the action bar logo declared by the theme.
     * @param activity base activity
     * @return logo drawable or null if no logo available
     */
    public Drawable createLogoDrawable(ActionBarActivity activity) {
        TypedValue value = new TypedValue();
        activity.getResources().getValue(R.drawable.action_bar_logo, value, true);
        // getValue with resolveRefs true follows references to the final value. Data 0 means the
        // theme defines no logo, so null is returned and applyDrawerBranding falls back to the app
        // icon.
        if (value.data != 0) {
            return activity.getResources().getDrawable(value.resourceId);
        }
        return null;
    }

    /**
     * Builds the direction-switch menu icon from a layer drawable. Its two layers are replaced
     * with the source flag and the target flag of the dictionary.
     */
    public Drawable buildFlagSwitchDrawable(final Dictionary dictionary, final Resources res) {
        LayerDrawable switchDrawable = (LayerDrawable) res.getDrawable(R.drawable.flags_switch_button);
        if (switchDrawable == null) {
            throw new IllegalStateException("There should be LayerDrawable object");
        }
        // mutate gives this drawable its own state, so replacing layers does not change other
        // drawables loaded from the same resource.
        switchDrawable = (LayerDrawable) switchDrawable.mutate();
        switchDrawable.setDrawableByLayerId(R.id.flag_from, createDirectionBadge(res, dictionary, true));
        switchDrawable.setDrawableByLayerId(R.id.flag_to, createDirectionBadge(res, dictionary, false));
        return switchDrawable;
    }

    @SuppressWarnings("deprecation")
    public Drawable getItemBackground(WordItem wordItem, final Context context, final Dictionary dictionary, final int toolbarHeight, final DictionaryAdapter adapter) {
        // StateListDrawable picks the first state that matches. That means pressed wins over
        // activated, half selection must come before plain activated, and the wildcard entry at
        // the end gives every other state a transparent background. Reordering these lines changes
        // which drawable is shown.
        StateListDrawable normalState = new StateListDrawable();
        normalState.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.list_item_interactive));
        normalState.addState(new int[]{android.R.attr.state_activated, R.attr.state_half_selection}, context.getResources().getDrawable(R.color.list_item_sel_half));
        normalState.addState(new int[]{android.R.attr.state_activated}, context.getResources().getDrawable(R.color.list_item_sel_full));
        normalState.addState(StateSet.WILD_CARD, new ColorDrawable(0));
        return normalState;
    }

    public Spannable buildPriceSpan(Context context, PurchaseType.PriceDiscount priceDiscount) {
        // A price of Price.EMPTY shows the generic buy label; any other price shows its display
        // text, without styling.
        final String label = priceDiscount.price == PurchaseType.Price.EMPTY ? context.getString(R.string.in_app_buy) : priceDiscount.price.display;
        return new SpannableString(label);
    }

    protected Spannable formatPartOfSpeech(final Context context, final CharSequence itemText, final String subTitle) {
        // Appends the stem with no separator as a smaller superscript in the part-of-speech
        // colour. For example, 'house' plus 'n' gives 'housen', with all three spans on the final
        // 'n'.
        return appendStyledSuffix(itemText, subTitle, "", new ForegroundColorSpan(context.getResources().getColor(R.color.part_of_speech_in_list)), new RelativeSizeSpan(0.7f), new SuperscriptSpan());
    }

    protected Spannable appendSuffix(final CharSequence itemText, final String subTitle, final String separator) {
        // Plain concatenation in the order text, separator, subtitle. Spans already on itemText
        // are kept in the result.
        return new SpannableStringBuilder(itemText).append(separator).append(subTitle);
    }

    protected Spannable appendStyledSuffix(final CharSequence itemText, final String subTitle, final String separator,
                                           CharacterStyle... spans) {
        Spannable result = appendSuffix(itemText, subTitle, separator);
        // The subtitle occupies the last subTitle.length() characters of the result, so start -
        // length up to start covers only the subtitle. With 'house', ' ' and 'note ', the result
        // has 11 characters and the spans cover 6 to 11.
        int start = result.length();
        int length = subTitle.length();
        for (CharacterStyle span: spans) {
            result.setSpan(span, start - length, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    public Pair<String, String> buildPairLabel(Context context, final String dictionaryName, Product2... components) {
        // The default label is the dictionary name alone, with no second part. The components are
        // ignored.
        return new Pair<String, String>(dictionaryName, null);
    }

    /**
     * Returns a group header view, re-using <code>view</code> when it already is one.
     * @param inflater inflater
     * @param view view to re-use
     * @param container container
     * @param drawerItem item from the drawer which is represented by this view
     * @return view which can be re-used for <code>drawerItem</code>
     */
    public View getStudyGroupView(LayoutInflater inflater, View view, ViewGroup container, DrawerItem drawerItem) {
        View headerView = view;
        // A recycled view is reused only when its id marks it as a group header. A null view or a
        // row of another kind causes a fresh inflation, not attached to the container.
        boolean isGroupStub = headerView == null || headerView.getId() != R.id.mdrawer_list_item_group;
        if (isGroupStub) {
            headerView = inflater.inflate(R.layout.mdrawer_list_item_group, container, false);
        }
        return headerView;
    }

    public ImageView getFlagView(ItemViewHolder holder) {
        return holder.rightIconView;
    }

    protected WissenwertesActivity.WissenwertesItem createInfoItem(final int dictionaryId, final Dictionary dictionary, final Language systemLanguage) {
        // An info list counts as default when it has version 1 and no article at index 0. Such a
        // list is not a folder and takes the dictionary's first title. Every other list is a
        // folder titled from its header in the system language.
        boolean isDefault = dictionary.getVersion() == 1 && !dictionary.hasArticle(0);
        return new WissenwertesActivity.WissenwertesItem(!isDefault, dictionaryId, isDefault ? dictionary.getTitleAt(0) : getTitleFor(dictionary, systemLanguage));
    }

    public AppUtils.Condition getLinkCondition(final TranslationFragment fragment, WordItem item) {
        return null;
    }

    public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View drawerContainer) {
        return NavDrawerController.create(activity, drawerContainer);
    }

    public CardBox.CardBoxType getCardBoxType(List<FlashCardLinkBlock> parts) {
        // Any non-empty list of link blocks means many cards per article; null or empty means one
        // card.
        return parts != null && !parts.isEmpty() ? CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE
                : CardBox.CardBoxType.ONE_CARD_FOR_ARTICLE;
    }

    public ProductCatalog.Placement getPlacementFor(FilterManager.FilterKind filterKind) {
        return ProductCatalog.Placement.ON_THE_TOP;
    }

    public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName style, boolean bold, boolean italic, boolean underline) {
        // Every style maps to the same font family. Only bold, italic and underline select the
        // variant.
        return FontManager.resolveFont(FontManager.FontFamily.DEJA_VU_SANS.fontName, bold, italic, underline);
    }

    public ReviewPrompt createReviewPrompt(Context context, ReviewPrompt.Callback callback) {
        // Passes the application context, so the prompt keeps no reference to the calling
        // activity.
        return new ReviewPrompt(context.getApplicationContext(), callback);
    }

    /**
     * Chooses the fragment from the detected product type. VERBTABELLEN and AEB share one
     * fragment, and any type without a case gets the dictionary fragment.
     */
    public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dictionary) {
        WordsFragment fragment;
        switch (CoreController.ProductType.detect()) {
            case VERBTABELLEN:
            case AEB:
                fragment = new WordsFragmentVerbtabellen();
                break;
            case GRAMMATIK:
                fragment = new WordsFragmentGrammar();
                break;
            case PHRASEBOOK:
                fragment = new WordsFragmentPhrasebook();
                break;
            default:
                fragment = new WordsFragmentDictionary();
                break;
        }
        return fragment;
    }

    // Expands blocks whose state equals the given one, otherwise collapses them; disabled when there is nothing to switch
    protected BlockState buildSwitchBlock(final JSONObject jsonObject, final int state, final int otherState) {
        // The switch applies when either the blocks array or the controls array has an entry. An
        // entry whose state equals state selects the expand variant, whose state values are all
        // otherState; otherwise the collapse variant is filled with state.
        final JSONArray[] arrays = { jsonObject.optJSONArray("blocks"), jsonObject.optJSONArray("controls") };
        boolean empty = true;
        for (JSONArray array : arrays) {
            if (array.length() > 0) {
                empty = false;
                break;
            }
        }
        // Traced with parseSwitchBlocks (state 0, other state 1): entries with states 1 and 0 give
        // the expand icon and seventeen 1s. Entries that all have state 1 give the collapse icon
        // and seventeen 0s. Two empty arrays give a BlockState whose first field is false, with
        // zero ids and null arrays.
        if (!empty) {
            for (JSONArray array : arrays) {
                for (int i = 0; i < array.length(); i++) {
                    // The first matching entry ends the search, so later entries are not examined.
                    if (array.optJSONObject(i).optInt("state") == state) {
                        return new BlockState(true, R.drawable.icn_hideblock_expand, R.id.switchblock_expand, filledInts(otherState), getDefaultBlockFlags());
                    }
                }
            }
            return new BlockState(true, R.drawable.icn_hideblock_collapse, R.id.switchblock_collapse, filledInts(state), getDefaultBlockFlags());
        }
        return new BlockState(false, 0, 0, null, null);
    }

    /**
     * Word screens and the spelling game opened as a product replace the current activity. Every
     * other target class opens on top as a child. The activity and b are not read.
     */
    public OpenMode getOpenMode(final DrawerMenuItem kind, final Activity activity, final boolean b, final Class<?> clazz) {
        OpenMode openMode;
        if (WordsActivity.class.isAssignableFrom(clazz) || kind == DrawerMenuItem.SPELLING_GAME_AS_PRODUCT) {
            openMode = OpenMode.REPLACE_CURRENT_ACTIVITY;
        }
        else {
            openMode = OpenMode.AS_CHILD_ACTIVITY;
        }
        return openMode;
    }

    public WordItem fillMissingFields(Dictionary dictionary, WordItem wordItem) {
        return wordItem;
    }

    public WordItem getWordAt(final Dictionary dictionary, final String headword, final int position,
                              final int dictionaryIndex) {
        // Leaves dictionaryIndex selected after returning. Callers that need the previous list
        // must restore it themselves.
        dictionary.selectList(dictionaryIndex);
        return dictionary.getWordItem(headword, position, true);
    }

    /**
     * Searches each list registered for the byte-swapped catalog hash for an exact match on
     * headword, secondary text and stem. The dictionary's current list is saved first and selected
     * again on both the found path and the not-found path, because selectList changes the list
     * that other callers of this Dictionary read. Returns null when no list contains the word.
     */
    public WordItem resolveWordItem(final DictionarySet dictionarySet, final WordItem wordItem,
                                    final int hashcode, final CoreController controller) {
        final Dictionary dictionary = dictionarySet.getSecondDictionary();
        final int currentIndex = dictionary.getCurrentListId();
        final LinkedList<Integer> dictionaryIndexList = new LinkedList<Integer>(dictionarySet.getListsForCatalog(DictionaryUtils.swapBytes(hashcode)));
        do {
            // Lists are tried in the order getListsForCatalog returns them, and the first hit
            // wins.
            dictionary.selectList(dictionaryIndexList.remove());
            final int findIndex = dictionary.findIndex(wordItem.getHeadword(),
                    wordItem.getSecondary(), wordItem.getStem(), true);
            // A findIndex result of -1 marks a miss.
            if (findIndex != -1) {
                final WordItem item = dictionary.getWordItem(wordItem.getHeadword(), findIndex, true);
                dictionary.selectList(currentIndex);
                return item;
            }
        }
        while (!dictionaryIndexList.isEmpty());
        dictionary.selectList(currentIndex);
        return null;
    }

    public SortedWordAdapter createSortedAdapter(final ActionBarActivity activity,
                                                 final Dictionary dictionary, final Cursor cursor,
                                                 final FavoritesActivity.SortOrder order) {
        return new SortedWordAdapter(activity, dictionary, cursor, order);
    }

    public ListNavigator createListNavigator(ActionBarActivity activity, DictionarySet dictionarySet) {
        return null;
    }

    /**
     * The secondary text is kept only when both items share the headword. For example, original
     * 'bank' and translation 'bank' with secondary 'river' give ('bank', 'river'). A different
     * headword or an empty secondary gives an empty second part. reflow is not read here.
     */
    public TextPair buildAdjustedTranslation(WordItem originalItem, WordItem translationItem, Boolean reflow) {
        String subWord = translationItem.getSecondary();
        boolean isAdjusted = originalItem.getHeadword().equals(translationItem.getHeadword()) && !TextUtils.isEmpty(subWord);
        return new TextPair(translationItem.getHeadword(), isAdjusted ? subWord : "");
    }

    public CharSequence getFilterLabel(Context context, FilterManager.FilterKind kind, DrawerItem activeDrawerItem) {
        // The ALL filter has no label; any other filter shows the active drawer item's title.
        return kind == FilterManager.FilterKind.ALL ? null : activeDrawerItem.title;
    }

    public CharSequence getNoMatchText(final WordsActivity activity, final SearchType type, final String title) {
        return activity.getString(R.string.no_match);
    }

    public CharSequence getItemText(WordItem wordItem, Context context, Dictionary dictionary) {
        // Ignores the dictionary and formats the item as a non-selected item.
        return getItemText(wordItem, context, false);
    }

    /**
     * Starts from the headword. Part of speech and note are appended only for items without an
     * entry or for the selected item. For example, headword 'run' with stem 'v' and secondary
     * 'race' gives 'runv race ', with 'v' as a superscript and 'race ' in italics.
     */
    public CharSequence getItemText(WordItem wordItem, Context context, final boolean isSelectedItem) {
        Spannable itemText = new SpannableStringBuilder(wordItem.getHeadword());
        if (!wordItem.hasEntry() || isSelectedItem) {
            if (!TextUtils.isEmpty(wordItem.getStem())) {
                itemText = formatPartOfSpeech(context, itemText, wordItem.getStem());
            }

            if (!TextUtils.isEmpty(wordItem.getSecondary())) {
                itemText = buildNoteSpan(context, itemText, wordItem.getSecondary() + " ");
            }
        }
        return itemText;
    }

    /**
     * For phrasebook products with an opened engine, dictionary lists show the dictionary label,
     * plus the direction name for a reverse list of a non-single dictionary. Phrase lists show the
     * phrasebook label, with the item's paths in parentheses when present. Any other product shows
     * the raw paths.
     */
    protected CharSequence getFolderTitle(WordItem wordItem, Dictionary dictionary) {
        String folderTitle;
        if (CoreController.ProductType.detect() == CoreController.ProductType.PHRASEBOOK && dictionary.getEngine().isOpened()) {
            if (wordItem.getWordListType() == JNIEngine.eWordListType.DICTIONARY) {
                folderTitle = ResourceUtils.getString(R.string.shdd_menu_dict);
                if (dictionary.isReverse() && !dictionary.isSingle()) {
                    folderTitle += " " + dictionary.getDirectionName(Language.codeOf(LaunchApplication.getInstance()));
                }
            } else {
                folderTitle = ResourceUtils.getString(R.string.shdd_menu_phrasebook);
                if (!TextUtils.isEmpty(wordItem.getPaths())) {
                    folderTitle += " (" + wordItem.getPaths() + ")";
                }
            }
        } else {
            folderTitle = wordItem.getPaths();
        }
        return folderTitle;
    }

    public Integer getSearchMode(CoreController coreController, Product2 currentProduct) {
        return null;
    }

    public String getBlockText(final int hashcode, final String encodedText) {
        int[] blockIds = getDefaultBlockIds();
        // Fast path for the base ids {0}: hashcode 0 returns the stored text unchanged.
        if (0 == hashcode && blockIds.length == 1 && blockIds[0] == 0) {
            return encodedText;
        }
        // Otherwise the position of hashcode among the ids picks the part. Position 0 uses
        // decodeFirst and position n uses decodePart(text, n); for example, ids {7, 9} with
        // hashcode 9 decode part 1. An id that is not in the list gives null.
        for (int blockIndex = 0; blockIndex < blockIds.length; blockIndex++) {
            if (blockIds[blockIndex] == hashcode) {
                if (blockIndex == 0) {
                    return WordListStore.decodeFirst(encodedText);
                } else {
                    return WordListStore.decodePart(encodedText, blockIndex);
                }
            }
        }
        return null;
    }

    @SuppressLint("StringFormatInvalid")
    public String getDemoBuyInfo(final Activity activity) {
        // Joins the first part, formatted with the buy label, and the second part with a single
        // space.
        return activity.getString(R.string.demo_entry_buy_info_part1, activity.getString(R.string.in_app_buy)) + " " + activity.getString(R.string.demo_entry_buy_info_part2);
    }

    public String getStateTitle(Context context, FilterManager.FilterKind stateFilter) {
        // Looks up the string 'state_' + the filter key by name. If no such string exists,
        // getIdentifier gives 0 and getString throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier("state_" + stateFilter.key, "string", context.getPackageName()));
    }

    public String getMorphTitle(final Context context, final WordSource morphoItem) {
        // Wraps buildMorphCaption in the morph title template.
        return context.getString(R.string.shdd_translate_morph_title, buildMorphCaption(context, morphoItem));
    }

    public String getSerialAcceptedMessage(final Context context, final Calendar validUntil, final List<Product2> products) {
        // A null validUntil selects the permanent message; otherwise the date is formatted as
        // month name, day and year.
        if (validUntil == null) {
            return context.getString(R.string.enter_serial_accepted_permanently);
        }
        // Calendar.MONTH is zero-based, so it indexes the month array directly: month 0 picks the
        // array's first name. The result always follows the pattern '%s %d, %d', whatever the
        // locale.
        final String formattedDate = String.format("%s %d, %d", context.getResources().getStringArray(R.array.month)[validUntil.get(Calendar.MONTH)], validUntil.get(Calendar.DAY_OF_MONTH), validUntil.get(Calendar.YEAR));
        return context.getString(R.string.enter_serial_accepted_temporary, formattedDate);
    }

    public String getFindOnPageLabel(final Context context, final boolean inDescription) {
        return context.getString(R.string.find_on_page);
    }

    public String getSearchHint(final Resources resources, final SearchType searchType) {
        // Headword searches get the dictionary hint; every other search type gets the generic
        // hint.
        return resources.getString(searchType == SearchType.HEADWORD ? R.string.search_dict_hint : R.string.search_hint);
    }

    public String getRemoteTitle(final ActionBarActivity activity, final Product2 product) {
        // Opens the product's remote dictionary only to read its titles, then closes it again.
        // When it cannot be opened (null), the product's own text joined with spaces is used.
        final Dictionary remoteDictionary = RemoteTranslator2.openRemoteDictionary(activity, product, null);
        if (remoteDictionary != null) {
            String s = getDictionaryTitle(remoteDictionary, activity);
            // The subtitle is appended after a space only when it is non-empty. The item argument
            // is passed as null.
            final String itemSubtitle = getBarSubtitle(remoteDictionary, activity, null);
            if (!TextUtils.isEmpty(itemSubtitle)) {
                s = s + " " + itemSubtitle;
            }
            // Closed before returning, so no remote dictionary stays open after this call.
            remoteDictionary.close();
            return s;
        }
        return product.getText(" ", true);
    }

    public String formatFlashcardHeader(final QuizCard quizCard, final Dictionary dictionary) {
        // The headword is inserted into the HTML as is.
        return "<h2 align=\"center\">" + quizCard.getBox().getHeadword() + "</h2>";
    }

    public String getLanguageLabel(final Component component) {
        final Resources appResources = LaunchApplication.getAppResources();
        // Turns the component's language name into its localized display name through the
        // language's nameKey.
        return appResources.getString(ResourceUtils.getLangStringId(appResources, Language.fromName(component.getLanguage()).nameKey));
    }

    public String getAboutHtml(final WordSource morphoItem) {
        return getMorphTitle(LaunchApplication.getInstance(), morphoItem) + "<br/>\u00a9 Lexicon Works, 2017";
    }

    public String getDirectionTitle(Dictionary dictionary, final Context context) {
        // Reads header string 2 for the system language code.
        int code = Language.codeOf(context);
        return dictionary.getHeader().getHeaderString(code, 2);
    }

    /**
     * Single-product apps always show the full app name. Otherwise header string 5 in the system
     * language is used, falling back to the dictionary's own title when that string is empty.
     */
    public String getDictionaryTitle(Dictionary dictionary, final ActionBarActivity context) {
        String title;
        if (ProductCatalog.getInstance().hasSingleProduct()) {
            title = context.getString(R.string.mapp_name_full);
        } else {
            title = dictionary.getHeader().getHeaderString(Language.codeOf(context), 5);
            if (TextUtils.isEmpty(title)) {
                title = dictionary.getTitle(context);
            }
        }
        return title;
    }

    public String getBarSubtitle(Dictionary dictionary, final ActionBarActivity context, WordItem item) {
        final int code = Language.codeOf(context);
        // A forward single dictionary uses header string 10; any reverse or non-single dictionary
        // uses header string 4. The item is not read.
        return !dictionary.isReverse() && dictionary.isSingle() ? dictionary.getHeader().getHeaderString(code, 10)
                : dictionary.getHeader().getHeaderString(code, 4);
    }

    protected String getTitleFor(Dictionary dictionary, Language language) {
        // The language id is byte-swapped before the lookup, the same conversion this class
        // applies to header language codes elsewhere.
        return dictionary.getHeader().getHeaderString(DictionaryUtils.swapBytes(language.getId()), 2);
    }

    public String getResultWord(final Dictionary dictionary, final SearchResult searchResult) {
        return searchResult.word;
    }

    public String getWordText(WordItem wordItem) {
        return wordItem.getHeadword();
    }

    public String getRunningHeadHtml(final WordItem originalItem, final WordItem translationItem, final Boolean reflow, final String alignment) {
        // Calls go through getInstance rather than this, so the singleton's overrides decide the
        // text, the colour and the font size.
        final TextPair textPair = getInstance().buildAdjustedTranslation(originalItem, translationItem, reflow);
        // The colour flag is true only when a translation item and a reflow value are both
        // present.
        final String color = getInstance().getTranslationColor(translationItem != null && reflow != null);
        final StringBuilder sb = new StringBuilder();
        // The headword span is upright. alignment is written into the align attribute unescaped.
        sb.append("<span style='color:").append(color).append("; font-style:normal; line-height: 105%; font-size: ")
                .append(getInstance().getFontSizeCss()).append("; -webkit-text-size-adjust: 100%;' align='").append(alignment)
                .append("' valign='center' >").append(textPair.first).append("</span>");
        // A second, italic line is added only when buildAdjustedTranslation kept a secondary text.
        if (!TextUtils.isEmpty(textPair.second)) {
            sb.append("<br>\n<span style='color:").append(color)
                    .append("; font-style:italic; line-height: 105%; font-size: ").append(getInstance().getFontSizeCss())
                    .append("; -webkit-text-size-adjust: 100%;' align='").append(alignment).append("' valign='center'>")
                    .append(textPair.second).append("</span>");
        }
        return sb.toString();
    }

    public String getEngineKey(final Language language, final String defaultName) {
        // Only the language name is used; defaultName is ignored.
        return language.getName();
    }

    public String getCopyrightHtml(final Dictionary info) {
        return info.getHeader().getHeaderString(Language.current().getId(), 0) + "<br/>\u00a9 Lexicon Works, 2017";
    }

    public String getBlockStyle(final BaseBlock block, final boolean enabled) {
        return "";
    }

    protected String toHtml(final CharSequence text) {
        // Spanned text keeps its styling through Html.toHtml; any other CharSequence becomes plain
        // text.
        return text instanceof Spanned ? Html.toHtml((Spanned) text) : text.toString();
    }

    public String getFontSampleHtml(final String proxyName, final int fontSize) {
        Resources resources = LaunchApplication.getAppResources();
        // The template is built on the first call only. The body font size and the proxyName of
        // that call stay in it, and later calls change only the $fs placeholders.
        if (htmlTemplate == null) {
            htmlTemplate = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style>html{-webkit-text-size-adjust:none;}body,div{margin:0;padding:0;offset:0;outline:0;}body{font-size:"
                    + getBodyFontSize()
                    + "px;}@font-face {font-family:'DejaVu Sans'; src:url('file:///android_asset/fonts/DejaVuSans.ttf'); font-weight:normal; font-style:normal; font-variant:normal;}body{font-size:"
                    + getBodyFontSize() + "px;font-family:'DejaVu Sans';}</style><script>window.onresize = function(e) { " + proxyName
                    + ".onresize(document.getElementById('c').scrollHeight); };window.onload = window.onresize;</script></head><body><div id='c'><h1 style='font-size:$fs%;color:"
                    + resources.getString(R.string.colorH) + ";'>"
                    + resources.getString(R.string.settings_example_header) + "</h1><div style='font-size:$fs%;color:"
                    + resources.getString(R.string.colorP) + ";'>" + resources.getString(R.string.settings_example_text)
                    + "</div></div></body></html>";
        }
        // Both $fs markers become the percentage; for example, fontSize 120 gives font-size:120%
        // for both the header and the text.
        return htmlTemplate.replaceAll("\\$fs", "" + fontSize);
    }

    public String getSoundIconUrl(final String word, final int index, final Context context) {
        return "file:///android_asset/sound/sound.png";
    }

    public String adjustQuery(final String query, final String language) {
        return query;
    }

    public String getTranslationColor(final boolean hasTranslation) {
        return "#000000";
    }

    public String getFontPath(final boolean bold, final boolean italic) {
        // Null when FontManager finds no variant matching the requested bold and italic.
        final FontManager.FontInfo resolveFont = FontManager.resolveFont(FontManager.FontFamily.DEJA_VU_SANS.fontName, bold, italic, false);
        return (resolveFont != null) ? resolveFont.fileName : null;
    }

    /**
     * Adds start, settings and delete-all rows to the layout, with a divider after each of the
     * first two; only the first two rows show a chevron. Each row reports its FlashCardMenuItem to
     * the listener, and the returned list keeps the same order.
     */
    public ArrayList<SettingsFragment.SettingItem> buildFlashcardMenu(Context context, LinearLayout layout, final FCMainFragment.ButtonListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        SettingsFragment.SettingItem startItem = new SettingsFragment.SettingItem(ResourceUtils.getString(R.string.flashcard_main_start),
                ResourceUtils.getString(R.string.flashcard_main_start_description), inflater, new Runnable() {
            @Override
            public void run() {
                listener.onButtonPressed(FlashCardMenuItem.BUTTON_START_TEST);
            }
        });
        startItem.setChevronVisible(true).build().addTo(layout);
        inflater.inflate(R.layout.divider_settings, layout);
        SettingsFragment.SettingItem settingsItem = new SettingsFragment.SettingItem(ResourceUtils.getString(R.string.flashcard_main_settings),
                ResourceUtils.getString(R.string.flashcard_main_settings_description), inflater, new Runnable() {
            @Override
            public void run() {
                listener.onButtonPressed(FlashCardMenuItem.BUTTON_OPEN_SETTINGS);
            }
        });
        settingsItem.setChevronVisible(true).build().addTo(layout);
        inflater.inflate(R.layout.divider_settings, layout);
        SettingsFragment.SettingItem deleteItem = new SettingsFragment.SettingItem(ResourceUtils.getString(R.string.flashcard_main_delete_all),
                ResourceUtils.getString(R.string.flashcard_main_delete_all_description), inflater, new Runnable() {
            @Override
            public void run() {
                listener.onButtonPressed(FlashCardMenuItem.BUTTON_DELETE_ALL);
            }
        });
        deleteItem.build().addTo(layout);
        ArrayList<SettingsFragment.SettingItem> list = new ArrayList<SettingsFragment.SettingItem>();
        list.add(startItem);
        list.add(settingsItem);
        list.add(deleteItem);
        return list;
    }

    public Collection<? extends InputHandler> getWordListItems(WordsActivity activity, CoreController coreController,
                                                               PanelCallback callback) {
        // The order is voice, pen reader, buffer, goggles. The raw LinkedList is returned as a
        // collection of InputHandler.
        LinkedList list = new LinkedList<>();
        list.add(new VoiceInput(activity, coreController));
        list.add(new PenReaderInput(callback, activity, coreController));
        list.add(new BufferInput(activity));
        list.add(new GogglesInput(activity));
        return list;
    }

    /**
     * Keeps visible products that are available locally and whose type is among types, in catalog
     * order.
     */
    protected LinkedList<Product2> getProductsOfType(CoreController.ProductType... types) {
        LinkedList<Product2> list = new LinkedList<Product2>();
        for (Product2 product : ProductCatalog.getInstance().getVisibleProducts()) {
            if (product.isAvailableLocally()
                    && CoreController.ProductType.fromInfo(product).isAnyOf(types)) {
                list.add(product);
            }
        }
        return list;
    }

    public List<GameType> filterGames(Activity activity, List<GameType> list) {
        return list;
    }

    public List<SearchType> getSearchTypes(WordsActivity activity) {
        // Five types in menu order; the initial capacity matches that count.
        List<SearchType> list = new ArrayList<SearchType>(5);
        list.add(SearchType.HEADWORD);
        list.add(SearchType.FULLTEXT);
        list.add(SearchType.WILDCARD);
        list.add(SearchType.SIMILAR);
        list.add(SearchType.ANAGRAM);
        return list;
    }

    /**
     * Moves the dictionary to the item's list and path for the duration of the call and reads up
     * to count following positions. It stops at the first item whose trimmed headword does not
     * compare equal. The returned list starts with the item itself, so it holds between 1 and
     * count + 1 entries.
     */
    public List<WordItem> getFollowingItems(Dictionary dictionary, WordItem item, int count) {
        int currentIndex = dictionary.getCurrentListId();
        // Saved so the caller's path can be put back after navigating.
        LinkedList<Integer> path = dictionary.getWordPath();
        dictionary.toRoot();
        dictionary.selectList(item.getRealListId());
        dictionary.setPath(item.getPathIds());
        List<WordItem> items = new ArrayList<WordItem>();
        items.add(item);
        int start = item.getPosition() + 1;
        for (int i = start; i < start + count; i++) {
            WordItem next = dictionary.getWordItem(null, i, false);
            // A null next item also ends the loop, because isSameHeadword rejects nulls.
            if (!isSameHeadword(dictionary, item, next)) {
                break;
            }
            items.add(next);
        }
        // Restores the previous state in the order: select the list, go to root, set the saved
        // path.
        dictionary.selectList(currentIndex);
        dictionary.toRoot();
        dictionary.setPath(path);
        return items;
    }

    /**
     * Cached per current language. A second call in the same language returns the same
     * unmodifiable list; a language change or resetCache makes the next call rebuild it from the
     * dictionary set's additional info lists.
     */
    public List<WissenwertesActivity.WissenwertesItem> getWissenwertesItems(final CoreController coreController) {
        final Language language = Language.current();
        // Languages are compared by identity, which holds for enum constants.
        if (cachedWissenwertes != null && cachedWissenwertes.first == language) {
            return cachedWissenwertes.second;
        }
        final LinkedList<WissenwertesActivity.WissenwertesItem> list = new LinkedList<WissenwertesActivity.WissenwertesItem>();
        // Each additional info list id becomes one item, in the order the dictionary set returns
        // the ids.
        for (Integer id : coreController.getDictionaries().getAdditionalInfoLists()) {
            final int intValue = id;
            list.add(createInfoItem(intValue, coreController.getDictionaryById(intValue), language));
        }
        // Stored unmodifiable, so callers cannot change the cached list.
        cachedWissenwertes = new Pair<Language, List<WissenwertesActivity.WissenwertesItem>>(language,
                Collections.<WissenwertesActivity.WissenwertesItem>unmodifiableList(list));
        return cachedWissenwertes.second;
    }

    public List<String> getShortNames(String name) {
        // Null for names not in the map. For example, 'Noun' gives ['n'] and 'Pronoun' gives null.
        return partOfSpeechMap.get(name);
    }

    public List<BlockState> parseSwitchBlocks(final JSONObject jsonObject) {
        // The base brand has one switch block, driven by state 0 with 1 as the other state.
        final BlockState switchBlock = buildSwitchBlock(jsonObject, 0, 1);
        final List<BlockState> list = new ArrayList<BlockState>(1);
        list.add(switchBlock);
        return list;
    }

    public Map<Character, String> getAccentMap(final BaseRenderer baseRenderer) {
        return Collections.emptyMap();
    }

    public void showWordDetails(final Activity activity, final WordItem wordItem, final String s) {
        // The extra string argument is not used.
        AppUtils.openTranslation(activity, wordItem);
    }

    public void onSelectionHostAttached(final Activity activity, final SelectionHost selectionHost) {
    }

    public void confirmDelete(final Activity activity, final Runnable runnable) {
        // The base brand asks for no confirmation: the action runs at once, on the calling thread.
        runnable.run();
    }

    public void initFonts(Context context) {
        if (FontHelper.isFontSupported()) {
            // Fonts are initialized only when FontHelper reports support for them.
            FontHelper.init(context);
        }
    }

    public void bindCardItem(final Context context, final CardSettingsAdapter.CardItemHolder cardItemHolder,
                             final CardBox cardBox, final Dictionary dictionary,
                             final FCSettingsFragment.SelectionMode selectionMode,
                             final int position, final View.OnClickListener onActionClick) {
        // From KitKat on, the headword is shown as stored; older versions pass it through
        // wrapStressMarks first. The same choice applies to the second title.
        cardItemHolder.textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? cardBox.getHeadword() : TextFormatter.wrapStressMarks(cardBox.getHeadword(), false));
        // An empty second title hides the second line, so recycled holders do not keep stale text.
        if (TextUtils.isEmpty(cardBox.getSecondTitle())) {
            cardItemHolder.text1View.setVisibility(View.GONE);
        } else {
            cardItemHolder.text1View.setVisibility(View.VISIBLE);
            cardItemHolder.text1View.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? cardBox.getSecondTitle() : TextFormatter.wrapStressMarks(cardBox.getSecondTitle(), false));
        }
        cardItemHolder.updateTextSizes();
        // The selection icon shows only outside NORMAL mode. The marker shows only in NORMAL mode,
        // and only for boxes with refresh enabled.
        cardItemHolder.selectionIcon.setVisibility(selectionMode == FCSettingsFragment.SelectionMode.NORMAL ? View.INVISIBLE : View.VISIBLE);
        cardItemHolder.markerIcon.setVisibility(cardBox.refreshEnabled() && selectionMode == FCSettingsFragment.SelectionMode.NORMAL ? View.VISIBLE : View.INVISIBLE);
        cardItemHolder.percentageText.setTextColor(AppUtils.ScoreColors.getScoreColor(cardItemHolder.itemView.getContext(), cardBox.getPercentage()));
        cardItemHolder.percentageText.setText(cardBox.getPercentageText());
        // Only many-cards holders get a details icon: visible, tagged with the adapter position
        // for onActionClick, in NORMAL mode, and invisible otherwise. Other holder types leave the
        // icon untouched.
        if (CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE.equals(cardItemHolder.type)) {
            if (selectionMode == FCSettingsFragment.SelectionMode.NORMAL) {
                cardItemHolder.detailsIcon.setVisibility(View.VISIBLE);
                cardItemHolder.detailsIcon.setTag(position);
                cardItemHolder.detailsIcon.setOnClickListener(onActionClick);
            }
            else {
                cardItemHolder.detailsIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onHistoryAttached(FragmentActivity activity, SelectionHost selectionHost, HistoryStore historyStore) {
    }

    public void applyHighlight(final SpannableString spannableString, final int start, final int end) {
        // Uses the colour parsed once in the static initializer. EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge unhighlighted.
        spannableString.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void fillDemoMessages(final View container) {
        final Typeface typeface = FontManager.getDefaultTypeface(container.getContext());
        final Context context = container.getContext();
        // The view id is looked up by name in the app package. A result of 0 means the layout has
        // no such id, and then nothing is changed.
        final int messageId = LaunchApplication.getAppResources().getIdentifier("message3", "id", LaunchApplication.getInstance().getPackageName());
        if (messageId != 0) {
            final View messageView = container.findViewById(messageId);
            if (messageView instanceof TextView) {
                ((TextView) messageView).setText(context.getString(R.string.demo_entry_buy_info_part3, AppUtils.getRestorePurchasesLabel(context)));
                FontHelper.TypefaceApplier.applyTypeface((TextView) messageView, typeface);
            }
        }
    }

    public void applyDrawerBranding(View mToolbar, ActionBarActivity activity) {
        // With a themed logo, the bar shows only the logo, with title and subtitle cleared.
        // Without one, it shows the app icon and the full app name.
        final Drawable logoDrawable = createLogoDrawable(activity);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        if (logoDrawable != null) {
            activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
            activity.getSupportActionBar().setLogo(logoDrawable);
            activity.getSupportActionBar().setTitle((CharSequence) null);
            activity.getSupportActionBar().setSubtitle((CharSequence) null);
        } else {
            activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
            activity.getSupportActionBar().setLogo(R.drawable.icon);
            activity.getSupportActionBar().setTitle(activity.getString(R.string.mapp_name_full));
            activity.getSupportActionBar().setSubtitle((CharSequence) null);
        }
    }

    public void onNavDrawerAttached(final View navDrawer, final NavDrawerActivity navDrawerActivity) {
    }

    // Puts the article into a framed paper view
    public void applyArticleFrame(View contentView, boolean landscapeMode) {
        // Applies only when the brand enables frames, and then only in landscape or on phones, so
        // tablets in portrait keep the plain layout. The bottom margin is left as the layout sets
        // it.
        if (hasArticleFrame() && (landscapeMode || !DeviceUtils2.isTablet())) {
            contentView.findViewById(R.id.paper_container).setBackgroundResource(R.color.empty_space_fill_color);
            final View paperView = contentView.findViewById(R.id.paper_view);
            paperView.setBackgroundResource(R.drawable.article_frame_background);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) paperView.getLayoutParams();
            // 6 dp converted to pixels for the current display.
            final int dp = DeviceUtils2.dpToPx(6);
            layoutParams.rightMargin = dp;
            layoutParams.leftMargin = dp;
            layoutParams.topMargin = dp;
        }
    }

    public void styleButton(final Button button) {
    }

    public void styleText(final TextView textView) {
    }

    public void showQuitTestDialog(final ActionBarActivity activity, final DialogTag dialogTag) {
        DialogFactory.showOptionDialog(activity, ResourceUtils.getString(R.string.flashcard_main_quit_test_dialog), dialogTag);
    }

    public void clearHistory(final ActionBarActivity activity, final HistoryStore historyStore) {
        historyStore.clearAll();
    }

    public void showConfirmDialog(final ActionBarActivity activity, final String captionText, final Runnable confirmAction) {
        DialogFactory.showOptionDialog(activity, captionText, confirmAction);
    }

    public void setupActionBar(final NavDrawerActivity navDrawerActivity, final CharSequence titleText, final CharSequence subtitleText, final Product2 actionBarProduct) {
        // Title and subtitle change only when the product passed in is the same object as the
        // current product. The logo is turned off whenever the bar exists.
        final ActionBar supportActionBar = navDrawerActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayUseLogoEnabled(false);
            if (actionBarProduct == LaunchApplication.getCurrentProduct()) {
                supportActionBar.setTitle(titleText);
                supportActionBar.setSubtitle(subtitleText);
            }
        }
    }

    public void prepareCatalogMenu(final CatalogoFragment.Mode mode, final Menu menu) {
        final MenuItem item = menu.findItem(R.id.delete_all);
        if (item != null) {
            // Delete-all is visible only when the brand allows it and some base files exist. The
            // icon is set in either case.
            item.setVisible(isDeleteAllEnabled() && BaseDownloadManager.getInstance().hasAnyBaseFiles())
                    .setIcon(ResourceUtils.loadBitmapDrawable(LaunchApplication.getAppResources(), R.drawable.action_mode_delete));
        }
    }

    /**
     * Requires the activity to be an FCMainActivity; any other activity throws ClassCastException.
     * It hides the flashcard menu content and then rebuilds the options menu.
     */
    public void refreshOptionsMenu(final FCMainFragment.ButtonListener buttonListener, final Activity activity) {
        ((FCMainActivity) activity).flashcardMenuFragment.setContentVisible(false);
        activity.invalidateOptionsMenu();
    }

    public void startSoundDownload(final Product2 product2, final Component component) {
        // Downloads start only for non-demo dictionary or sound components of a dictionary
        // product.
        if (CoreController.ProductType.fromInfo(product2) == CoreController.ProductType.DICTIONARY && !component.isDemo()
                && component.isType(Component.ComponentType.DICT, Component.ComponentType.SOUND)) {
            PenReaderInput.startDownloads(product2);
        }
    }

    public void setupMorphoActionBar(final TranslationMorphoActivity translationMorphoActivity) {
    }

    @TargetApi(19)
    public void createOptionsMenu(final WordsActivity activity, final Menu menu,
                                   final CoreController coreController, final ListNavigator listNavigator) {
        final Resources resources = activity.getResources();
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, so phones in portrait get
        // R.menu.words, and tablets or landscape screens get R.menu.words_always.
        activity.getMenuInflater().inflate(resources.getConfiguration().orientation != 2 && !DeviceUtils2.isTablet() ? R.menu.words : R.menu.words_always, menu);
        // Each item is adjusted by its id. Items without a case, and cases whose conditions fail
        // without hiding the item, keep the visibility from the menu resource.
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                // Visible only for brands whose canShowDictionary is true, which is false in the
                // base brand.
                case R.id.dictionary: {
                    item.setVisible(canShowDictionary(activity));
                    break;
                }
                case R.id.direction: {
                    // The direction switch needs a bidirectional product and a valid current list.
                    // Its flag icon is built only for brands that have direction icons.
                    if (coreController.getProductType().isBidirectional() && listNavigator.isCurrentValid()) {
                        item.setVisible(true);
                        if (hasDirectionIcons()) {
                            item.setIcon(buildFlagSwitchDrawable(listNavigator.getCurrentDictionary(), activity.getResources()));
                        }
                        break;
                    }
                    item.setVisible(false);
                    break;
                }
                case R.id.favorites: {
                    item.setVisible(true);
                    break;
                }
                case R.id.home_screen_shortcut:
                    if (!ProductCatalog.getInstance().hasSingleProduct()) {
                        // The permission check runs once per brand object. A result of 0 is
                        // PackageManager.PERMISSION_GRANTED.
                        if (homeShortcutAllowed == null) {
                            homeShortcutAllowed = ContextCompat.checkSelfPermission(activity, "com.android.launcher.permission.INSTALL_SHORTCUT") == 0;
                        }
                        // Shown only in multi-product apps, with the permission granted and
                        // shortcut pinning supported.
                        if (homeShortcutAllowed && AppUtils.canPinShortcut(activity)) {
                            item.setVisible(true);
                        }
                    }
                    break;
                case R.id.history: {
                    item.setVisible(true);
                    break;
                }
                case R.id.hide_settings:
                    // The base hasHiddenBlocks returns false, so only a subclass reaches this
                    // branch. The title string is looked up by name.
                    if (isHideBlocksAvailable() && hasHiddenBlocks(coreController.getDictionaries())) {
                        item.setVisible(true).setTitle(activity.getString(resources.getIdentifier("hide_blocks_settings", "string", activity.getPackageName())));
                    }
                    break;
                case R.id.wissenwertes: {
                    final List<WissenwertesActivity.WissenwertesItem> wissenwertesItems = getWissenwertesItems(coreController);
                    if (hasWissenwertesMenu() && !wissenwertesItems.isEmpty()) {
                        // A single non-folder item lends its own title to the menu entry; several
                        // items, or a folder, use the generic Wissenwertes label.
                        item.setVisible(true).setTitle(wissenwertesItems.size() == 1 && !wissenwertesItems.get(0).isFolder ? wissenwertesItems.get(0).title : activity.getString(R.string.wissenwertes));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void applyDictionaryDefaults(final Dictionary dictionary) {
    }

    public void setupBar(final Dictionary dictionary, final ActionBar actionBar, final ActionBarActivity activity) {
        // Single-product apps show the app name only for forward dictionaries. Reverse
        // dictionaries and multi-product apps use the dictionary title and subtitle.
        if (ProductCatalog.getInstance().hasSingleProduct() && !dictionary.isReverse()) {
            actionBar.setTitle(R.string.mapp_name_full);
            actionBar.setSubtitle((CharSequence) null);
        }
        else {
            actionBar.setTitle(getDictionaryTitle(dictionary, activity));
            actionBar.setSubtitle(getBarSubtitle(dictionary, activity, (WordItem) null));
        }
    }

    /**
     * Hides the top icon first, so a recycled holder never keeps it. The icon becomes visible
     * again only for ranked items without an entry whose linked entry sits in a list that is
     * neither additional info nor unknown.
     */
    public void updateVisibility(WordItem item, ItemViewHolder holder) {
        if (holder.topIconView != null) {
            holder.topIconView.setVisibility(View.GONE);
        }
        // A null entry here means the row itself has no entry. The session's default dictionary is
        // then searched for a linked entry.
        if (item.getRank() != -1 && isSearchEnabledFlag() && item.getEntry() == null) {
            Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary();
            JNIEngine.RealIndexPair pair = CoreController.findLinkedEntry(dictionary, item);
            // No linked entry counts as UNKNOWN, which keeps the icon hidden.
            JNIEngine.eWordListType type = pair == null ? JNIEngine.eWordListType.UNKNOWN : dictionary.getWordListHeader(pair.realIndex).getListType();
            if (holder.topIconView != null) {
                holder.topIconView.setVisibility(type == JNIEngine.eWordListType.ADDITIONAL_INFO
                        || type == JNIEngine.eWordListType.UNKNOWN ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void attachAdapter(final DictionaryAdapter dictionaryAdapter) {
    }

    public void bindDetails(final ItemViewHolder itemViewHolder, final WordItem wordItem) {
    }

    protected void bindExtraLine(final ItemViewHolder itemHolder, final WordItem wordItem, final Context context) {
    }

    /**
     * Shows hlText when it is given, else the headword. The sound button is bound only when the
     * item's group maps to a known list. A null caption hides the first extra line, and the second
     * extra line is hidden in every case.
     */
    public void bindWordViewHolder(ItemViewHolder holder, WordItem item, Context context, CoreController coreController, ResultListener resultListener, CharSequence captionText, CharSequence hlText) {
        holder.listId = item.getRealListId();
        holder.key = item.getGroup();
        holder.textView.setText(hlText == null ? item.getHeadword() : hlText);
        holder.position = item.getRank();
        updateVisibility(item, holder);
        if (coreController.getDictionaries().findListId(item.getGroup()) != null) {
            holder.bindSound(resultListener, item);
        }
        if (captionText != null) {
            holder.text1View.setVisibility(View.VISIBLE);
            holder.text1View.setText(captionText);
        } else {
            holder.text1View.setVisibility(View.GONE);
        }
        holder.text2View.setVisibility(View.GONE);
    }

    protected void bindLogo(ItemViewHolder holder, WordItem item, Dictionary dictionary) {
        // Items with an entry show the morpho icon on the left, in place of a picture.
        holder.leftIconView.setImageDrawable(LaunchApplication.getAppResources().getDrawable(R.drawable.morpho));
        holder.leftIconView.setVisibility(View.VISIBLE);
    }

    public void bindListItem(ItemViewHolder holder, WordItem wordItem, CursorWordListAdapter adapter) {
        // Word rows hide the folder view, and show the path line only when the folder title is
        // non-empty. The text colour comes from getTextColors, or from the accent colour when that
        // is null.
        if (!WordItem.isAccessor((Object) wordItem)) {
            holder.folderView.setVisibility(View.GONE);
            CharSequence title = getFolderTitle(wordItem, adapter.getDictionary());
            holder.pathView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (holder.pathView.getVisibility() == View.VISIBLE) {
                holder.pathView.setText(title);
            }
            Context context = LaunchApplication.getInstance().getApplicationContext();
            ColorStateList colors = getTextColors(wordItem, context);
            if (colors != null) {
                holder.textView.setTextColor(colors);
            } else {
                holder.textView.setTextColor(getAccentColor(wordItem, context));
            }
            // The null cast selects the Dictionary overload, which formats the item as a
            // non-selected item.
            holder.textView.setText(getItemText(wordItem, context, (Dictionary) null));
            holder.textView.setVisibility(View.VISIBLE);
            bindCaption(holder, wordItem, context);
            holder.text3View.setVisibility(View.GONE);
            bindExtraLine(holder, wordItem, context);
            holder.rightIconView.setVisibility(View.GONE);
            holder.leftIconView.setAdjustViewBounds(false);
            bindImageIcon(holder, wordItem, adapter.getDictionary());
            // Editable adapters mark each grouped item with its group: as a flag image in
            // flag-icon mode, or as the group label in text3View. Both carry the group name as
            // content description.
            if (adapter.canEdit && wordItem.getGroup() != null) {
                if (isFlagIconMode()) {
                    ImageView arrowView = getFlagView(holder);
                    // The flag drawable is looked up by name from the group's language code. A
                    // missing drawable gives id 0.
                    arrowView.setImageResource(LaunchApplication.getAppResources().getIdentifier("flag_history_" + wordItem.getGroup().getLanguage().code, "drawable", LaunchApplication.getInstance().getPackageName()));
                    arrowView.setContentDescription(wordItem.getGroup().getName());
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    holder.text3View.setText(getGroupLabel(wordItem));
                    holder.text3View.setContentDescription(wordItem.getGroup().getName());
                    holder.text3View.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // Folder rows show the headword in folderView with a grey folder icon. The word text,
            // path, label, caption and right icon are hidden.
            holder.folderView.setText(wordItem.getHeadword());
            holder.folderView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageResource(R.drawable.icn_gray_folder);
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.pathView.setVisibility(View.GONE);
            holder.text3View.setVisibility(View.GONE);
            holder.text1View.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Left icon precedence: the item's picture first, then a lock for playable items in promo
     * mode, then a folder icon. When none applies, the icon stays hidden.
     */
    public void bindSmallText(ItemViewHolder holder, WordItem wordItem, ResultListener resultListener, Dictionary dictionary) {
        holder.listId = wordItem.getRealListId();
        holder.key = wordItem.getGroup();
        holder.position = wordItem.getRank();
        updateVisibility(wordItem, holder);
        holder.bindSound(resultListener, wordItem);
        holder.leftIconView.setVisibility(View.GONE);
        if (wordItem.getImageIndex() != -1) {
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageBitmap(dictionary.getPicture(wordItem));
        } else if (LaunchApplication.isPromoMode() && wordItem.isPlayable()) {
            holder.leftIconView.setImageResource(R.drawable.lock);
            holder.leftIconView.setVisibility(View.VISIBLE);
        } else if (wordItem.isFolder()) {
            holder.leftIconView.setImageResource(R.drawable.folder);
            holder.leftIconView.setVisibility(View.VISIBLE);
        }
        holder.textView.setText(wordItem.getHeadword());
    }

    public void onFavoriteClicked(SelectionHost selectionHost, int pageOffset) {}

    public void updateTranslationView(final CoreController coreController, final TranslationFragment translationFragment, final WordItem currentWordItem, final WordItem prevWordItem) {
        // Only queues the new word; the fragment and prevWordItem are not used here.
        coreController.queueWord(currentWordItem);
    }

    public void display(final CoreController coreController, final WordItem wordItem, final boolean isSystemAction) {
        // Wraps the item in an article link and hands it straight to the controller's listener.
        // isSystemAction is not read.
        final ArticleHtmlBuilder.ArticleLinks.ArticleLink link = new ArticleHtmlBuilder.ArticleLinks.ArticleLink(wordItem);
        coreController.getListener().onTranslationResult(link);
    }

    public void applyBlockStyle(final BaseBlock baseBlock, final ArticleHtmlBuilder articleHtmlBuilder) {
    }

    public void setCategoryId(final Integer n) {
    }

    public void adjustLanguages(final LinkedList<String> list) {
    }

    public boolean isVisibleSplit() {
        return false;
    }

    public boolean isSupportedCode(final int n) {
        return true;
    }

    public boolean handlesDictionary(final Context context, final Dictionary dictionary) {
        return false;
    }

    public boolean shouldRefresh(final SharedPreferences sharedPreferences, final Product2 product, final String s) {
        return false;
    }

    public boolean isMenuLayout(final Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean handleMenuItem(final MenuItem menuItem) {
        // The base brand reports every menu item as handled.
        return true;
    }

    public boolean canShowWords(final ActionBarActivity actionBarActivity, final CoreController coreController) {
        // True only for phrasebook products on tablets, when the activity is a WordsActivity using
        // drawer navigation.
        return coreController.getProductType() == CoreController.ProductType.PHRASEBOOK && DeviceUtils2.isTablet()
                && actionBarActivity instanceof WordsActivity && WordsFragmentPhrasebook.isDrawerNavigation((WordsActivity) actionBarActivity);
    }

    public boolean canOpenOnStart(final ActionBarActivity actionBarActivity, final boolean b) {
        return true;
    }

    /**
     * When the session has no flagged cards, it shows a dialog and returns false. The dialog is
     * the only side effect.
     */
    public boolean canStartQuiz(final FCMainActivity fcMainActivity) {
        boolean hasAnyCard;
        if (!LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().hasFlaggedCards()) {
            DialogFactory.showDialog(fcMainActivity, ResourceUtils.getString(R.string.flashcard_main_all_quiz_cards_disabled), DialogTag.TAG_FLASHCARDS_DIALOG_CANT_START_QUIZ);
            hasAnyCard = false;
        } else {
            hasAnyCard = true;
        }
        return hasAnyCard;
    }

    public boolean canAccessProduct(final Product2 product2, final ActionBarActivity actionBarActivity) {
        return false;
    }

    /**
     * Opens the word list store, syncs the word table inside one database transaction, then
     * releases the store. It returns true whenever it completes.
     */
    public boolean loadDictionary(final Dictionary dictionary, final Context context, final String mappId) {
        final WordListStore wordListStore = new WordListStore(context, mappId).open();
        wordListStore.getDatabase().beginTransaction();
        WordTableSync.syncWordTable(dictionary, wordListStore, mappId);
        // The transaction is marked successful only after syncWordTable has returned.
        wordListStore.getDatabase().setTransactionSuccessful();
        wordListStore.getDatabase().endTransaction();
        wordListStore.release();
        return true;
    }

    protected boolean isSameHeadword(final Dictionary dictionary, final WordItem wordItem, final WordItem wordItem2) {
        // Null items or null headwords never match. Otherwise the trimmed headwords are compared
        // with dictionary.compare, and they count as equal when it returns 0.
        return wordItem != null && wordItem2 != null && wordItem.getHeadword() != null && wordItem2.getHeadword() != null
                && dictionary.compare(wordItem.getHeadword().trim(), wordItem2.getHeadword().trim()) == 0;
    }

    public boolean isRecordRestorable(final Dictionary dictionary, final WordItemRecord wordItemRecord) {
        // Needs a record id and a non-negative result from the engine's history check.
        return wordItemRecord.getId() != null && dictionary.getEngine().checkHistoryElement(wordItemRecord.getEngine()) >= 0;
    }

    public boolean isWordSearchable(final Dictionary dictionary, final String s, final WordItem wordItem) {
        return false;
    }

    public boolean shouldShowRunningHeads(final WordItem wordItem, final Pair<WordItem, WordItem> pair, final CoreController coreController) {
        // isAddFavoriteEnabled is false in the base class, so this returns false unless a subclass
        // enables it. Then every other condition must also hold, including at least one item in
        // the pair and a listener that is absent or set to autoplay.
        return isAddFavoriteEnabled() && pair != null && (pair.first != null || pair.second != null)
                && (coreController.getListener() == null || coreController.getListener().isAutoPlay())
                && coreController.isInSecondaryLists(wordItem.getRealListId()) && !wordItem.isEditable() && !wordItem.isDeleted()
                && !wordItem.isRecent && wordItem.getState().isComplete() && wordItem.getState().isValid();
    }

    public boolean isMatchingItem(final WordItem wordItem, final WordItem wordItem2) {
        return true;
    }

    public boolean isTranslatable(final WordItem wordItem, final CoreController coreController) {
        // When a translation dictionary exists for the item's language, that dictionary decides.
        // Otherwise the item counts as translatable if morphology has inflections for it.
        return TranslationLookup.getInstance().hasDictionary(wordItem.getGroup().getLanguage())
                ? TranslationLookup.getInstance().isTranslatable(wordItem)
                : MorphoHtmlBuilder.hasInflections(coreController.getDictionaryFor(wordItem), wordItem);
    }

    public boolean hasHiddenBlocks(final DictionarySet dictionarySet) {
        return false;
    }

    public boolean hasHiddenList(final DictionarySet dictionarySet, final int listIndex) {
        return false;
    }

    public boolean isSupportedProduct(final CoreController.ProductType productType) {
        // Dictionaries are always supported, phrasebooks only after setCurrentList saw a
        // phrasebook set, and any other type never.
        return CoreController.ProductType.DICTIONARY == productType ? true
                : CoreController.ProductType.PHRASEBOOK == productType ? phrasebookFlag : false;
    }

    public boolean acceptsItem(final CoreController coreController, final WordItem wordItem) {
        return WordItem.isValidItem(wordItem);
    }

    public boolean isUiElementVisible(final IdentifiedBlock identifiedBlock, final WordItem wordItem, final CoreController coreController) {
        // Visibility follows whether HtmlRenderer counts the block's label as an in-app label.
        return HtmlRenderer.isInApp(identifiedBlock.label);
    }

    public boolean matchesEntry(final String s, final Component.ComponentType entryType) {
        return false;
    }

    public boolean canOpenDictionaryLink(final String languageId, final String form, final WordItem wordItem) {
        final String headword = wordItem.getHeadword() == null ? null : wordItem.getHeadword().trim();
        // A link opens when form is non-empty and either differs from the trimmed headword or
        // belongs to another language id. For example, form 'went' on headword 'go' opens, while
        // form 'go' on 'go' in the same language does not. languageId is parsed as an int only
        // when form equals the headword.
        return !TextUtils.isEmpty(form) && (!form.trim().equals(headword) || wordItem.getGroup().getLanguage().id != Integer.parseInt(languageId));
    }

    public String[] buildErrorMessage(final Activity activity, final SerialResponseV5 serialResponseV5) {
        // Each listed reject reason maps to one message line, with the date argument for the two
        // expiry cases. Any other reason throws IllegalArgumentException.
        switch (serialResponseV5.getRejectReason()) {
            case INVALID: {
                return new String[] { activity.getString(R.string.enter_serial_invalid) };
            }
            case ACTIVATION_PERIOD_EXPIRED: {
                return new String[] { activity.getString(R.string.enter_serial_activation_period_expired, serialResponseV5.getActivateNotAfter()) };
            }
            case USAGE_PERIOD_EXPIRED: {
                return new String[] { activity.getString(R.string.enter_serial_usage_period_expired, serialResponseV5.getValidUntil()) };
            }
            case MAX_USERS_EXCEEDED: {
                return new String[] { activity.getString(R.string.enter_serial_max_users_exceeded) };
            }
            case BLOCKED: {
                return new String[] { activity.getString(R.string.enter_serial_blocked) };
            }
            case PLATFORM_NOT_ALLOWED: {
                return new String[] { activity.getString(R.string.enter_serial_platform_not_allowed) };
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    public String[] getFreeUntilLines(final Resources resources, final Calendar calendar) {
        String string;
        try {
            string = resources.getString(R.string.free_until, calendar.get(Calendar.DAY_OF_MONTH), resources.getStringArray(R.array.month)[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR));
        } catch (MissingFormatArgumentException e) {
            string = resources.getString(R.string.free_until, calendar.get(Calendar.DAY_OF_MONTH), resources.getStringArray(R.array.month)[calendar.get(Calendar.MONTH)]);
        }
        return string.split("\n");
    }

    public String getMoreFromBrandText() {
        // Logs an error and returns empty text for brands that do not override this method.
        Log.e("shdd", "Add implementation for concrete brand BrandSpecs.getStrMoreFromBrand()");
        return "";
    }

    public boolean isPaidSupported() {
        return false;
    }

    public boolean isOnlineCatalog() {
        return false;
    }

    public boolean hasAdditionalLinks() {
        return false;
    }

    public boolean isFavoritesInitialized() {
        return false;
    }

    public boolean isRestorePurchaseVisible() {
        return false;
    }

    public AccountManager2 createStatsProvider() {
        // Each call creates a new IvsManager.
        return new IvsManager();
    }

    public String getCustomHeaderTitle() {
        return null;
    }

    public InfoKind getInfoKind() {
        // Dictionary products get the additional info kind; all other products get catalogs.
        return CoreController.ProductType.detect().isDictionary() ? InfoKind.ADDITIONAL_INFO : InfoKind.CATALOGS;
    }

    // Opens the product screen when the only product has a downloaded game, dictionary or sound component
    public EnumSet<FragmentKind> getFragmentKinds() {
        // Returns an empty set in multi-product apps, or when getProductsByType does not yield
        // exactly one product. The first qualifying component ends the scan.
        EnumSet<FragmentKind> set = EnumSet.noneOf(FragmentKind.class);
        if (getSingleProduct() != null) {
            List<Product2> list = ProductCatalog.getProductsByType(new PurchaseType[0]);
            if (list.size() == 1) {
                Product2 product = list.get(0);
                for (Component component : product.getItems()) {
                    if ((component.getType() == Component.ComponentType.GAME || component.getType() == Component.ComponentType.DICT
                            || component.getType() == Component.ComponentType.SOUND)
                            && BaseDownloadManager.DownloadState.DOWNLOADED == BaseDownloadManager.getInstance().getStatus(product, component)) {
                        return EnumSet.of(FragmentKind.PRODUCT_FRGM);
                    }
                }
            }
        }
        return set;
    }

    public boolean isCatalogHidden() {
        return false;
    }

    public boolean showsCatalogMenu() {
        return true;
    }

    public boolean showsSettings() {
        return true;
    }

    public boolean supportsSingleProductMode() {
        return getSingleProduct() != null;
    }

    public boolean showDictionaryDescriptions() {
        return ProductCatalog.getInstance().hasDescriptions();
    }

    public boolean showsHelp() {
        return true;
    }

    public boolean showsNews() {
        return false;
    }

    public boolean isRateEnabled() {
        return false;
    }

    public boolean showsAbout() {
        return true;
    }

    public int getMaxCruiseImages() {
        return 2;
    }

    public int getNewFolderTextColor() {
        return -1;
    }

    public boolean isSoundEnabled() {
        return false;
    }

    public boolean isSoundPreviewEnabled() {
        // Follows isSoundEnabled unless a brand overrides it separately.
        return isSoundEnabled();
    }

    public boolean isAutoPlayEnabled() {
        return false;
    }

    public boolean showsTranscription() {
        return true;
    }

    public int getBodyFontSize() {
        // Also the base of getSubFontSize and getSuperFontSize, and the body size in the font
        // sample template.
        return 16;
    }

    public Map<String, String> getReplacements() {
        return Collections.emptyMap();
    }

    public boolean isAddFavoriteEnabled() {
        return false;
    }

    public String getFontSizeCss() {
        return "12pt";
    }

    public String getBackgroundColorHex() {
        return "#ffffff";
    }

    public boolean usesActivityBackground() {
        return false;
    }

    public boolean showsFlags() {
        return true;
    }

    public CatalogoFragment.Mode getCatalogMode() {
        return null;
    }

    public boolean isMultiProduct() {
        // The exact inverse of supportsSingleProductMode.
        return getSingleProduct() == null;
    }

    public boolean showsDrawer() {
        return true;
    }

    public boolean isLegacyFlag() {
        return false;
    }

    public boolean showsSearch() {
        return true;
    }

    public EnumSet<SettingsFragment.SettingsFeature> getSettingsAdjustments() {
        // Adds the GA adjustment setting only when SHOW_SETTINGS is among the enabled start
        // actions.
        return FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_SETTINGS)
                ? EnumSet.of(SettingsFragment.SettingsFeature.GA_ADJUSTMENT) : EnumSet.noneOf(SettingsFragment.SettingsFeature.class);
    }

    public JNIEngine.eWordListType getWordListType() {
        return CoreController.ProductType.detect().toWordListType();
    }

    public boolean usesOnlineSearch() {
        return false;
    }

    public boolean isPremium() {
        return false;
    }

    public boolean hasVocabularyTrainer() {
        return true;
    }

    protected String getRecallLabel() {
        return LaunchApplication.getInstance().getResources().getString(R.string.flashcard_quiz_recall_translation);
    }

    public FlashCardMenuItem getFlashcardButton() {
        return FlashCardMenuItem.BUTTON_OPEN_SETTINGS;
    }

    public boolean hasFlashcards() {
        return true;
    }

    public boolean isSpeechEnabled() {
        return true;
    }

    public String getEmptyIconUrl() {
        return "";
    }

    public int getMenuToggleId() {
        return R.drawable.ic_drawer;
    }

    public boolean isBackToggleEnabled() {
        return true;
    }

    public SettingsFragment.ViewDecorator getSettingsDecorator() {
        return new SettingsFragment.ViewDecorator();
    }

    public boolean showsMoreApps() {
        return false;
    }

    public boolean isPromoEnabled() {
        // The brands without promotions (Dvd, Pons, picture dictionaries) turn it off.
        return true;
    }

    public Class<?> getHelpClass() {
        return HelpActivity.class;
    }

    public int getFlashcardMenuId(final Activity activity) {
        return R.menu.flashcard_settings;
    }

    public int getAccentColor(WordItem item, final Context context) {
        return context.getResources().getColor(R.color.words_list_label_color);
    }

    protected Spannable buildNoteSpan(final Context context, final CharSequence sourceText, String mNoteText) {
        if (sourceText == null || mNoteText == null) {
            return new SpannableString("");
        }
        // A null source or a null note gives an empty string, which discards the other part. The
        // note follows a space and gets the part-of-speech colour, an italic typeface span and an
        // italic style span.
        return appendStyledSuffix(sourceText, mNoteText, " ", new ForegroundColorSpan(context.getResources().getColor(R.color.part_of_speech_in_list)), new FontManager.FontSpan(FontManager.getTypeface(context, false, true)), new StyleSpan(Typeface.ITALIC));
    }

    public FontManager.FontInfo getBaseFontInfo(boolean bold, boolean italic) {
        return null;
    }

    protected BrandCallbacks createDictionaryLoader(final Context context, Dictionary dictionary) {
        return null;
    }

    public WordItem resolveWithDictionary(final WordItem wordItem, final Dictionary dictionary) {
        return wordItem;
    }

    public String getFindDictionaryTitle() {
        return ResourceUtils.getString(R.string.drawer_find_dictionary);
    }

    public String getTitleAt(final int n, final String s) {
        // A null title falls back to the Wissenwertes label; n is not read.
        return s == null ? ResourceUtils.getString(R.string.wissenwertes) : s;
    }

    public String getSoftwareLabel(final Context context) {
        return context.getString(R.string.drawer_software_info);
    }

    public String getPassthroughString(final Context context, final String s) {
        return s;
    }

    @SuppressLint("StringFormatMatches")
    public String getFreeUntilSpec(Resources resources, Calendar currentDate) {
        String freeUntilDate;
        try {
            freeUntilDate = resources.getString(R.string.free_until_spec,
                    currentDate.get(Calendar.DAY_OF_MONTH),
                    resources.getStringArray(R.array.month)[currentDate.get(Calendar.MONTH)],
                    currentDate.get(Calendar.YEAR));
        } catch (MissingFormatArgumentException e) {
            freeUntilDate = resources.getString(R.string.free_until_spec,
                    currentDate.get(Calendar.DAY_OF_MONTH),
                    resources.getStringArray(R.array.month)[currentDate.get(Calendar.MONTH)]);
        }
        return freeUntilDate;
    }

    public String getMappTitle(final ActionBarActivity activity) {
        return activity.getString(R.string.mapp_name_full);
    }

    /**
     * Builds a self-contained card front page: centred headings, zero paragraph margins, then the
     * brand font style, the header, an optional second title and the recall prompt.
     */
    public String buildQuizHtml(final QuizCard quizCard, final Dictionary dictionary) {
        final StringBuilder sb = new StringBuilder("<html>");
        sb.append("<head>\n");
        sb.append("<style type=\"text/css\">\n");
        sb.append("h2,h3 { text-align:center; }\n");
        sb.append("p { margin-top: 0px; margin-bottom: 0px; }");
        // A configured front-body text style wins. Otherwise font-face rules are generated for all
        // fonts, and every closing brace gets a font-family declaration before it; for example,
        // '@font-face{src:x}' becomes '@font-face{src:x\tfont-family: customFont;}\n'.
        if (FontHelper.hasStyle(FontHelper.TextStyle.FLASHCARDS_FRONT_BODY)) {
            sb.append(FontHelper.getStyleValue(FontHelper.TextStyle.FLASHCARDS_FRONT_BODY)).append(FontHelper.getStyleCss(FontHelper.TextStyle.FLASHCARDS_FRONT_BODY)).append("\n");
        }
        else {
            sb.append(FontManager.buildFontFaceStyles(SldStyleInfo.FontName.values()).replace("}", "\tfont-family: customFont;}\n"));
            sb.append("h2,h3 { font-family:customFont; }\n");
        }
        sb.append("</style>\n");
        sb.append("</head>");
        sb.append("<body>");
        sb.append(formatFlashcardHeader(quizCard, dictionary));
        if (!TextUtils.isEmpty(quizCard.getBox().getSecondTitle())) {
            sb.append("<h3 align=\"center\">");
            sb.append(quizCard.getBox().getSecondTitle());
            sb.append("</h3>");
        }
        return sb.append("<p>").append(getRecallLabel()).append("</p>").append("</body></html>").toString();
    }

    // Right-to-left scripts need wrapping rules in the article CSS
    public String getHighlightStyle(final DictionarySet dictionarySet) {
        // Scans every dictionary list header of the first dictionary. If either language of any
        // list is in this set, the wrapping CSS is returned at once; otherwise the result is an
        // empty string.
        EnumSet<Language> rtlLanguages = EnumSet.of(Language.Arabic, Language.Hebrew, Language.Urdu,
                Language.Persian, Language.Persian2);
        for (Integer listIndex : dictionarySet.getLists(JNIEngine.eWordListType.DICTIONARY)) {
            WordListHeader header = dictionarySet.getFirstDictionary().getWordListHeader(listIndex.intValue());
            // Header language ints are byte-swapped before Language.fromCode.
            if (rtlLanguages.contains(Language.fromCode(DictionaryUtils.swapBytes(header.getDefaultHeaderInt())))) {
                return "\twhite-space: pre-wrap;\n\tword-wrap: break-word;\n";
            }
            if (rtlLanguages.contains(Language.fromCode(DictionaryUtils.swapBytes(header.getSecondHeaderInt())))) {
                return "\twhite-space: pre-wrap;\n\tword-wrap: break-word;\n";
            }
        }
        return "";
    }

    public String getDictionaryCode(final CoreController coreController) {
        // Reads the group language code of the current article, so an article must be open.
        return coreController.getCurrentArticle().getGroup().getLanguage().getCode();
    }

    /**
     * The language typed or spoken into the search field: the source language of the active
     * dictionary, the one VoiceInput.isAvailable checks.
     */
    public String getInputLanguage(final CoreController coreController) {
        return DictionaryUtils.getActiveDictionary(coreController).getDirection().getFirst().code;
    }

    public String prepareSearchText(final String s) {
        return s;
    }

    protected String getDistinct(final String base, final String value) {
        // Empty when value is null or equals base. For example, base 'Verbs' with value 'Verbs'
        // gives '', and value 'Regular' gives 'Regular'.
        return value == null || TextUtils.equals(base, value) ? "" : value;
    }

    public List<Component> filterComponents(final List<Component> list) {
        return list;
    }

    public void notifyFolderSaved(final Context context, final boolean b) {
    }

    public void decorateView(final View view) {
    }

    public void showDeleteAllDialog(final ActionBarActivity activity, final DialogTag dialogTag) {
        DialogFactory.showOptionDialog(activity, ResourceUtils.getString(R.string.flashcard_main_delete_all_dialog), dialogTag);
    }

    public void prepareDictionary(final Dictionary dictionary) {
    }

    public void onWordSelected(final WordItem wordItem) {
    }

    protected void bindChevron(final ItemViewHolder itemHolder, final WordItem wordItem) {
        // Holders without a right icon view are skipped. Folders get a right chevron, and other
        // rows hide the icon.
        if (itemHolder.rightIconView != null) {
            if (wordItem.isFolder()) {
                itemHolder.rightIconView.setImageResource(R.drawable.ic_chevron_right_grey600_36dp);
                itemHolder.rightIconView.setVisibility(View.VISIBLE);
            }
            else {
                itemHolder.rightIconView.setVisibility(View.GONE);
            }
        }
    }

    protected void bindCaption(final ItemViewHolder itemHolder, final WordItem wordItem, final Context context) {
        if (itemHolder.text1View != null) {
            // Hides the caption when getItemLabel gives empty or null text, so recycled rows lose
            // old captions.
            CharSequence label = getItemLabel(wordItem, context);
            if (!TextUtils.isEmpty(label)) {
                itemHolder.text1View.setText(label);
                itemHolder.text1View.setVisibility(View.VISIBLE);
            } else {
                itemHolder.text1View.setVisibility(View.GONE);
            }
        }
    }

    protected void bindImageIcon(final ItemViewHolder itemHolder, final WordItem wordItem, final Dictionary dictionary) {
        // An image index of -1 means the item has no picture.
        if (wordItem.getImageIndex() != -1) {
            itemHolder.leftIconView.setVisibility(View.VISIBLE);
            itemHolder.leftIconView.setImageBitmap(dictionary.getPicture(wordItem));
            if (limitImageHeight()) {
                itemHolder.leftIconView.setAdjustViewBounds(true);
                // With limitImageHeight, the picture is capped at 1.1 times the text size, rounded
                // down: a 40 px text gives at most 44 px.
                itemHolder.leftIconView.setMaxHeight((int) Math.floor(itemHolder.textView.getTextSize() * 1.1));
            }
        } else {
            itemHolder.leftIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Entries get the morpho logo and their bare headword, with caption and third line hidden.
     * Items without an entry get a picture, their formatted text, an extra line and a caption.
     * Views missing from the holder are skipped.
     */
    public void bindItemView(final ItemViewHolder itemViewHolder, final WordItem wordItem, final ResultListener resultListener, final Dictionary dictionary) {
        itemViewHolder.listId = wordItem.getRealListId();
        itemViewHolder.key = wordItem.getGroup();
        itemViewHolder.position = wordItem.getRank();
        updateVisibility(wordItem, itemViewHolder);
        itemViewHolder.bindSound(resultListener, wordItem);
        bindDetails(itemViewHolder, wordItem);
        // Both icons are reset before use, so recycled holders start hidden and without
        // view-bounds adjustment.
        if (itemViewHolder.topIconView != null) {
            itemViewHolder.topIconView.setVisibility(View.GONE);
            itemViewHolder.topIconView.setAdjustViewBounds(false);
        }
        if (itemViewHolder.leftIconView != null) {
            itemViewHolder.leftIconView.setVisibility(View.GONE);
            itemViewHolder.leftIconView.setAdjustViewBounds(false);
            if (wordItem.hasEntry()) {
                bindLogo(itemViewHolder, wordItem, dictionary);
            } else {
                bindImageIcon(itemViewHolder, wordItem, dictionary);
            }
        }
        // The application context is used for colours and text, so this binder needs no activity.
        final Context context = LaunchApplication.getInstance().getApplicationContext();
        if (itemViewHolder.textView != null) {
            final ColorStateList textColors = getTextColors(wordItem, context);
            if (textColors != null) {
                itemViewHolder.textView.setTextColor(textColors);
            } else {
                itemViewHolder.textView.setTextColor(getAccentColor(wordItem, context));
            }
        }
        if (!wordItem.hasEntry()) {
            if (itemViewHolder.textView != null) {
                itemViewHolder.textView.setText(getItemText(wordItem, context, dictionary));
            }
            bindExtraLine(itemViewHolder, wordItem, context);
            bindCaption(itemViewHolder, wordItem, context);
        }
        else {
            if (itemViewHolder.textView != null) {
                itemViewHolder.textView.setText(getItemText(wordItem, context, dictionary));
            }
            if (itemViewHolder.text3View != null) {
                itemViewHolder.text3View.setVisibility(View.GONE);
            }
            if (itemViewHolder.text1View != null) {
                itemViewHolder.text1View.setVisibility(View.GONE);
            }
        }
        bindChevron(itemViewHolder, wordItem);
    }

    public boolean isHiddenFlag(final int n) {
        return false;
    }

    public boolean canOpenQuizSettings(final FCMainActivity activity) {
        return true;
    }

    public boolean canChangeDictionary(final Product2 product) {
        // True only in single-product apps, in full mode, for a product of known purchase type
        // whose dictionary is in assets or downloaded. It is false when the downloaded copy sits
        // in an update location.
        boolean result = true;
        if (getSingleProduct() != null) {
            boolean knownPurchase = PurchaseType.typeOf(product) != PurchaseType.UNKNOWN;
            // The dictionary component's download status, fetched once and reused for both checks.
            BaseDownloadManager.DownloadState status = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(false));
            boolean isUpdate = status == BaseDownloadManager.DownloadState.DOWNLOADED
                    && BaseDownloadManager.getInstance().getLocation(product.getDictionary(false)).type == BaseDownloadManager.StorageInfo.LocationType.UPDATE;
            if (isUpdate || !LaunchApplication.isFullMode() || !knownPurchase
                    || status != BaseDownloadManager.DownloadState.ASSETS && status != BaseDownloadManager.DownloadState.DOWNLOADED) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean canShowDictionary(final WordsActivity wordsActivity) {
        return false;
    }

    public void clearSwitchStates() {
    }

    public void clearHiddenStates() {
    }

    public HtmlRenderer.ElementFilter getTranslationStyle() {
        return HtmlRenderer.ACCEPT_ALL;
    }

    public boolean isPrintEnabled() {
        return false;
    }

    public String getEmptyHtml() {
        return "";
    }

    public boolean supportsTopicSearch() {
        return getSingleProduct() != null;
    }

    public ListStyle getListStyle() {
        return ListStyle.AsHtmlList;
    }

    public int getHeaderOffset() {
        return 0;
    }

    protected boolean isExtraIconEnabled() {
        return false;
    }

    public boolean supportsZoom() {
        return false;
    }

    public boolean isCommentHighlighted() {
        return false;
    }

    public Boolean isWordListEnabled() {
        return true;
    }

    public boolean isHideBlocksAvailable() {
        return true;
    }

    public boolean hasWissenwertesMenu() {
        return true;
    }

    public boolean isFirstMyViewShow() {
        return false;
    }

    public boolean showsSearchBar() {
        return false;
    }

    public String[] getExcludedLists() {
        return new String[0];
    }

    public String[] getEulaTexts() {
        return new String[0];
    }

    public TextAlignment getTextAlign() {
        return TextAlignment.LEFT;
    }

    public boolean isSearchAllowed() {
        return true;
    }

    public boolean showsSoundIcon() {
        return true;
    }

    public Product2 getSingleProduct() {
        // The first product when hasSingleProduct is true, and null otherwise.
        // supportsSingleProductMode, isMultiProduct, supportsTopicSearch, canChangeDictionary and
        // getFragmentKinds all depend on this.
        return ProductCatalog.getInstance().hasSingleProduct()
                ? ProductCatalog.getInstance().getProducts2().get(0) : null;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return null;
    }

    public boolean isCorsSupported() {
        return true;
    }

    public String getMyDictionariesLabel() {
        return ResourceUtils.getString(R.string.drawer_my_dictionaries);
    }

    public boolean isSoundEnabledFlag() {
        return false;
    }

    public int getBaseFontSize() {
        // The divisor in getTextScale.
        return 124;
    }

    public int getSubFontPercent() {
        return 45;
    }

    public int getSuperFontPercent() {
        return 200;
    }

    public int getMaxSuggestions() {
        return 22;
    }

    public float getSubFontSize() {
        // Body size times the percentage: 16 × 45% = 7.2 with the base values.
        return getBodyFontSize() * (getSubFontPercent() / 100.0f);
    }

    public float getSuperFontSize() {
        // 16 × 200% = 32 with the base values.
        return getBodyFontSize() * (getSuperFontPercent() / 100.0f);
    }

    public int getHistorySize() {
        return 2;
    }

    public boolean isAutoScaleImages() {
        return false;
    }

    public ProgressListenerGroup getColorSet() {
        return colorSet;
    }

    protected Dictionary getDefaultDictionary() {
        return null;
    }

    public boolean isHeadwordLinkEnabled() {
        return true;
    }

    public String getImageStyle() {
        return "";
    }

    public String getImageCss() {
        return "\tvertical-align: super;\n";
    }

    public boolean supportsSwipe() {
        return false;
    }

    public boolean usesCompactLayout() {
        return false;
    }

    public boolean isRecordingEnabled() {
        return false;
    }

    public boolean isTtsEnabled() {
        return false;
    }

    public boolean isMainScreenDefault() {
        return true;
    }

    public boolean canUseSearch() {
        return true;
    }

    public DrawerMenuItem getDefaultDrawerItem() {
        return DrawerMenuItem.INFO_SOFTWARE;
    }

    public boolean supportsNightMode() {
        return true;
    }

    public boolean isSearchAvailable() {
        return true;
    }

    public boolean hasPurchaseAction() {
        return false;
    }

    public boolean hasCustomTitle() {
        return false;
    }

    public Pair<NavDrawerController.PendingAction, String> getCatalogHeader() {
        return null;
    }

    public void toggleSwitchState() {
    }

    public int getDictionaryLayout(Dictionary dictionary) {
        // Tablets use the two-pane layout. The dictionary is not read.
        return DeviceUtils2.isTablet() ? R.layout.words_activity_twopanes : R.layout.words_activity;
    }

    public SpannableStringBuilder getEmptyFlashcardsText(final Activity activity) {
        // The '%icon%' marker in the message is replaced with the add-card image.
        return TextFormatter.replaceWithImageSpans(activity, activity.getString(R.string.flashcard_does_not_exist), 0,
                new Pair<String, Integer>("%icon%", Integer.valueOf(R.drawable.empty_flashcards_add_icn)));
    }

    public View getEmptyView(final ActionBarActivity activity) {
        // Expects a TextView with id empty in the activity's layout. The default typeface is
        // applied on each call.
        TextView view = (TextView) activity.findViewById(R.id.empty);
        FontHelper.TypefaceApplier.applyTypeface(view, FontManager.getDefaultTypeface(activity));
        return view;
    }

    public BlockLayout getBlockLayout(final View anchorView) {
        // 300 by 150 dp converted to pixels. anchorView is not read.
        return new BlockLayout(true, DeviceUtils2.dpToPx(300), DeviceUtils2.dpToPx(150));
    }

    public CharSequence getItemLabel(final WordItem wordItem, final Context context) {
        return wordItem.getSecondary();
    }

    public String getWebFontCss() {
        // Replaces each '$BREAK_LINE$' marker in the app name with an HTML line break.
        return ProductCatalog.getInstance().getAppName().replaceAll("\\$BREAK_LINE\\$", "<br>");
    }

    public String getDownloadingLabel(final Context context) {
        return context.getString(R.string.downloading);
    }

    public String postProcessHtml(final String s) {
        return s;
    }

    public void initDictionary(final Context context, final Dictionary dictionary) {
    }

    /**
     * Binds a row that shows its picture when present, the path line when extra icons are enabled,
     * and text, extra line, caption and chevron. Unlike bindItemView, it gives entries no logo.
     */
    public void bindLargeText(final ItemViewHolder itemViewHolder, final WordItem wordItem, final ResultListener resultListener, final Dictionary dictionary) {
        itemViewHolder.listId = wordItem.getRealListId();
        itemViewHolder.key = wordItem.getGroup();
        itemViewHolder.position = wordItem.getRank();
        updateVisibility(wordItem, itemViewHolder);
        itemViewHolder.bindSound(resultListener, wordItem);
        bindImageIcon(itemViewHolder, wordItem, dictionary);
        final Context context = LaunchApplication.getInstance().getApplicationContext();
        // The path line is updated only when extra icons are enabled; otherwise its recycled state
        // stays.
        if (isExtraIconEnabled()) {
            final String paths = wordItem.getPaths();
            itemViewHolder.pathView.setVisibility(TextUtils.isEmpty(paths) ? View.GONE : View.VISIBLE);
            if (itemViewHolder.pathView.getVisibility() == View.VISIBLE) {
                itemViewHolder.pathView.setText(paths);
            }
        }
        final ColorStateList textColors = getTextColors(wordItem, context);
        if (textColors != null) {
            itemViewHolder.textView.setTextColor(textColors);
        }
        else {
            itemViewHolder.textView.setTextColor(getAccentColor(wordItem, context));
        }
        itemViewHolder.textView.setText(getItemText(wordItem, context, dictionary));
        bindExtraLine(itemViewHolder, wordItem, context);
        bindCaption(itemViewHolder, wordItem, context);
        bindChevron(itemViewHolder, wordItem);
    }

    public void setCurrentList(final CoreController coreController) {
        // Refreshes the phrasebook flag that isSupportedProduct reads.
        phrasebookFlag = coreController.getDictionaries().isPhrasebook();
    }

    public boolean isListVisible(final int n) {
        return true;
    }

    public boolean isLiteSerial(final Product2 product2) {
        return false;
    }

    public boolean isNotLocked(final WordItem wordItem) {
        return true;
    }

    public boolean isSplitLayout() {
        return true;
    }

    public boolean isLanguageAvailable() {
        return false;
    }

    public boolean isFavoritesSupported() {
        return true;
    }

    public boolean isAutoSearchEnabled() {
        return false;
    }

    public boolean isHistoryDisabled() {
        return false;
    }

    public boolean allowsManageSelection() {
        return true;
    }

    public FontHelper getFontHelper() {
        return null;
    }

    public boolean hasSearchSuggestions() {
        return false;
    }

    public Product2 getCurrentProduct() {
        return LaunchApplication.getCurrentProduct();
    }

    public boolean hasArticleFrame() {
        return false;
    }

    public List<Component.ComponentType> getMorphologyComponentTypes() {
        // Fixed-size list holding the single MORPHO type.
        return Arrays.asList(new Component.ComponentType[]{Component.ComponentType.MORPHO});
    }

    public boolean showsPartOfSpeech() {
        return true;
    }

    public int getTitleFontSize() {
        return 18;
    }

    // CSS replacements for combining diacritics, separate for lower and upper case letters
    public HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> getAccentStyles() {
        // Each combining mark maps to a pair of CSS classes, one for lower case and one for upper
        // case. Marks drawn above use top offsets, with the upper-case variant raised to -20%;
        // marks drawn below use the same bottom offsets for both cases. A new map is built on
        // every call.
        HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> map = new HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair>();
        map.put('\u0300',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0300_replace_lc",
                ".accent_0300_replace_lc:before {content:'`';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<String, String>("accent_0300_replace_uc",
                ".accent_0300_replace_uc:before {content:'`';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0301',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0301_replace_lc",
                ".accent_0301_replace_lc:after {content:'\u00b4';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<String, String>("accent_0301_replace_uc",
                ".accent_0301_replace_uc:after {content:'\u00b4';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0302',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0302_replace_lc",
                ".accent_0302_replace_lc:after {content:'\u02c6';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<String, String>("accent_0302_replace_uc",
                ".accent_0302_replace_uc:after {content:'\u02c6';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0303',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0303_replace_lc",
                ".accent_0303_replace_lc:after {content:'\u02dc';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<String, String>("accent_0303_replace_uc",
                ".accent_0303_replace_uc:after {content:'\u02dc';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0323',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0323_replace_lc",
                ".accent_0323_replace_lc:after {content:'\u00b7';position:absolute;text-indent:0;left:0;right:0;bottom:-43%;text-align:center;}"),
                new Pair<String, String>("accent_0323_replace_uc",
                ".accent_0323_replace_uc:after {content:'\u00b7';position:absolute;text-indent:0;left:0;right:0;bottom:-43%;text-align:center;}")));
        map.put('\u0324',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0324_replace_lc",
                ".accent_0324_replace_lc:after {content:'\u00a8';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}"),
                new Pair<String, String>("accent_0324_replace_uc",
                ".accent_0324_replace_uc:after {content:'\u00a8';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}")));
        map.put('\u0329',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0329_replace_lc",
                ".accent_0329_replace_lc:after {content:'\u02cc';position:absolute;text-indent:0;left:0;right:0;bottom:-15%;text-align:center;}"),
                new Pair<String, String>("accent_0329_replace_uc",
                ".accent_0329_replace_uc:after {content:'\u02cc';position:absolute;text-indent:0;left:0;right:0;bottom:-15%;text-align:center;}")));
        map.put('\u0331',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0331_replace_lc",
                ".accent_0331_replace_lc:after {content:'\u02cd';position:absolute;text-indent:0;left:0;right:0;text-align:center;}"),
                new Pair<String, String>("accent_0331_replace_uc",
                ".accent_0331_replace_uc:after {content:'\u02cd';position:absolute;text-indent:0;left:0;right:0;text-align:center;}")));
        map.put('\u032c',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_032C_replace_lc",
                ".accent_032C_replace_lc:after {content:'\u02c7';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}"),
                new Pair<String, String>("accent_032C_replace_uc",
                ".accent_032C_replace_uc:after {content:'\u02c7';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}")));
        map.put('\u032f',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_032F_replace_lc",
                ".accent_032F_replace_lc:after {content:'\u02d8';position:absolute;text-indent:0;left:0;right:0;bottom:-10%;text-align:center;-webkit-transform:scaleY(-1);}"),
                new Pair<String, String>("accent_032F_replace_uc",
                ".accent_032F_replace_uc:after {content:'\u02d8';position:absolute;text-indent:0;left:0;right:0;bottom:-10%;text-align:center;-webkit-transform:scaleY(-1);}")));
        map.put('\u0342',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0342_replace_lc",
                ".accent_0342_replace_lc:after {content:'\u1fc0';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<String, String>("accent_0342_replace_uc",
                ".accent_0342_replace_uc:after {content:'\u1fc0';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u035c',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_035C_replace_lc",
                ".accent_035C_replace_lc:after {content:'\u25e1';position:absolute;text-indent:0;left:0;right:0;bottom:-30%;text-align:left;-webkit-transform:scaleY(0.5);}"),
                new Pair<String, String>("accent_035C_replace_uc",
                ".accent_035C_replace_uc:after {content:'\u25e1';position:absolute;text-indent:0;left:0;right:0;bottom:-30%;text-align:left;-webkit-transform:scaleY(0.5);}")));
        map.put('\u0360',
                new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<String, String>("accent_0360_replace_lc",
                ".accent_0360_replace_lc:after {content:'~';position:absolute;text-indent:0;left:40%;right:0;top:-50%;}"),
                new Pair<String, String>("accent_0360_replace_uc",
                ".accent_0360_replace_uc:after {content:'~';position:absolute;text-indent:0;left:40%;right:0;top:-50%;}")));
        return map;
    }

    public String getDotlessOffset() {
        return "0%";
    }

    public ScopeMode getScopeMode() {
        return ScopeMode.DEFAULT;
    }

    public Dictionary.Config getDictionaryConfig() {
        return null;
    }

    public boolean isTranslationContainerVisible() {
        return true;
    }

    public boolean hasDemoMode() {
        return false;
    }

    public boolean showsArticleToolbar() {
        return true;
    }

    public boolean showsSwitchButton() {
        return true;
    }

    public SearchSettings.SearchState createSearchState() {
        // Names the saved fields for the search word, the active search type and the active
        // full-text list.
        return new SearchSettings.FieldSearchState("SearchWord", "activeSearchType", "activeFTSListName");
    }

    public int getAnotherCatalogErrorMessageId() {
        return R.string.flashcard_import_error_another_container;
    }

    public boolean isRevisitEnabled() {
        return false;
    }

    public LinkedList<Product2> getDictionaryProducts() {
        // Only locally available dictionary products.
        return getProductsOfType(new CoreController.ProductType[]{CoreController.ProductType.DICTIONARY});
    }

    public SoundPlayer.SoundCallback getSoundListener() {
        return null;
    }

    public SearchType getDefaultSearchType() {
        return SearchType.HEADWORD;
    }

    public ReflowMode getReflowMode() {
        return ReflowMode.OFF;
    }

    public Comparator<? super CardBox> getCardComparator() {
        // Orders boxes by ascending percentage, lowest scores first.
        return new Comparator<CardBox>() {
            @Override
            public int compare(CardBox first, CardBox second) {
                return first.getPercentage() - second.getPercentage();
            }
        };
    }

    public String getHighlightColorHex() {
        // Read only once, in the static initializer, so applyHighlight keeps the colour from that
        // moment.
        return "#FFDE18";
    }

    public boolean isSearchHistoryEnabled() {
        return true;
    }

    public int getSerialTitleRes() {
        return R.string.enter_serial;
    }

    public String getSerialHint() {
        return null;
    }

    public boolean isSerialRequired() {
        return false;
    }

    public int getEnterSerialLayout() {
        return R.layout.register_dialog;
    }

    public boolean showsSerialLink() {
        return true;
    }

    public int getMorphoformsTitleResId() {
        return R.string.shdd_morphoforms;
    }

    protected boolean[] getDefaultBlockFlags() {
        // All seventeen flags are true.
        return filledFlags(true);
    }

    public ManageMode getManageMode() {
        return ManageMode.NO;
    }

    public boolean showsFavoritesCounter() {
        return false;
    }

    public int getFlashcardSettingsInfoResId() {
        // The full HTML info is used when the session's dictionaries contain flashcards, and the
        // short one otherwise.
        return LaunchApplication.getInstance().getOrCreateSession().getDictionaries().hasFlashCards() ? R.string.flashcard_settings_info_html
                : R.string.flashcard_settings_info_html_short;
    }

    public boolean isSubscriptionOnly() {
        return false;
    }

    public List<String> getWildcardChars() {
        return Collections.singletonList("~");
    }

    public Set<Integer> getHiddenBlocks() {
        // Returns the live set, so changes made by callers persist on the singleton.
        return hiddenBlocks;
    }

    public boolean isBranded() {
        return false;
    }

    public String[] getEulaFiles() {
        return new String[0];
    }

    public boolean isFavoritesIconShown() {
        return true;
    }

    public boolean showsHistoryIcon() {
        return true;
    }

    public boolean showsShareIcon() {
        return true;
    }

    public FavoritesActivity.SortOrder getDefaultSortOrder() {
        return FavoritesActivity.SortOrder.ALPHABET_SORT_ASC;
    }

    public boolean hasDirectionIcons() {
        return false;
    }

    public boolean hasCatalogButton() {
        return false;
    }

    public CatalogConfig createCatalogConfig() {
        // getCatalogJson is null in the base class, and CatalogConfig receives that null.
        return new CatalogConfig(getCatalogJson());
    }

    public CharSequence getLaunchLabel(final Product2 product) {
        // Product descriptions are HTML, and fromHtml turns them into styled text.
        return Html.fromHtml(product.getDescription());
    }

    public String getIvsMyText(final Context context) {
        return context.getString(R.string.ivs_my);
    }

    public String getProductTitle(final Context context, final Dictionary dictionary) {
        // Single-product apps use header string 12 in the system language. Others use the current
        // product's text joined with spaces.
        return ProductCatalog.getInstance().hasSingleProduct() ? dictionary.getHeader().getHeaderString(Language.codeOf(context), 12)
                : LaunchApplication.getCurrentProduct().getText(" ", true);
    }

    public String getListTitle(final Dictionary dictionary) {
        // The list's secondary string is shown only when it differs from the list title.
        return getDistinct(dictionary.getTitleAt(dictionary.getCurrentListId()), dictionary.getListString(dictionary.getCurrentListId(), 1));
    }

    public String prepareShareText(final String s) {
        return s;
    }

    public void showMoreApps(final Activity activity) {
        Log.e("shdd", "BrandSpecs.moreApps not supported for brand " + ProductCatalog.getInstance().getBrand());
    }

    public void applyDefaultArticleFrame(final View view) {
        // Uses portrait rules, so on tablets the frame is not applied.
        applyArticleFrame(view, false);
    }

    public void onActivityCreated(final ActionBarActivity activity) {
    }

    public boolean isSpecialItem(final WordItem wordItem) {
        return false;
    }

    public boolean hasSpeakButton() {
        return false;
    }

    public boolean isWissenwertesHidden() {
        return false;
    }

    public int getSplashResId() {
        // 0 when the package has no drawable named splash.
        return LaunchApplication.getAppResources().getIdentifier("splash", "drawable", LaunchApplication.getInstance().getPackageName());
    }

    public boolean hasOfflineData() {
        return false;
    }

    public Integer getSplashColor() {
        return null;
    }

    public boolean isProviderReady() {
        return false;
    }

    public boolean showsSplash() {
        return true;
    }

    public boolean showsCatalogLink() {
        return !ProductCatalog.getInstance().hasSingleProduct();
    }

    public boolean isDeleteAllEnabled() {
        return true;
    }

    public boolean showsDownloadAll() {
        return true;
    }

    public String getManageMessage() {
        // Appends the IVS postfix after a blank line, only when an IVS serial product exists and
        // the postfix string is present.
        String message = ResourceUtils.getString(R.string.manage_message);
        if (ProductCatalog.hasIvsSerialProduct()) {
            int postfixId = ResourceUtils.getStringId("manage_message_ivs_postfix");
            if (postfixId != 0) {
                message = message + "\n\n" + ResourceUtils.getString(postfixId);
            }
        }
        return message;
    }

    public boolean showsManageButton() {
        return true;
    }

    public boolean isExternalSoundEnabled() {
        return false;
    }

    public boolean isComplexLayout() {
        return false;
    }

    public List<Product2> getVisibleProducts() {
        // Visible products come from the filter manager's current filtered list.
        return FilterManager.getInstance().getFilteredItems();
    }

    public int getListIconResId(final int listIndex) {
        return 0;
    }

    public Intent getCatalogIntent(final Activity activity) {
        return new Intent(activity, CatalogoActivity.class);
    }

    public CatalogConfig createExtraCatalogConfig() {
        // getExtraCatalogJson is null in the base class.
        return new CatalogConfig(getExtraCatalogJson());
    }

    public CoreController.ProductType getProductType(final Product2 product) {
        // Products with only games are games; everything else is treated as a dictionary.
        return product.hasOnlyGames() ? CoreController.ProductType.GAME : CoreController.ProductType.DICTIONARY;
    }

    public String prepareCopyText(final String s) {
        return s;
    }

    public void prepare(final Context context) {
    }

    public boolean hasCustomActionBarIcon(final ActionBarActivity activity) {
        return true;
    }

    public boolean isCustomItem(final WordItem wordItem) {
        return false;
    }

    public boolean isSearchable(final WordItem wordItem) {
        return true;
    }

    public DrawerMode getDrawerMode(final Context context) {
        return DrawerMode.NORMAL;
    }

    // Maps a search result back to its entry in the main word list
    public WordItem resolveItem(WordItem item) {
        if (item == null) {
            item = null;
        } else {
            CoreController controller = LaunchApplication.getInstance().getOrCreateSession();
            JNIEngine.eWordListType type = item.getWordListType();
            // Only regular-search, full-text auxiliary and search-result items are mapped. Any
            // other item is returned unchanged.
            if (type == JNIEngine.eWordListType.REGULAR_SEARCH || type == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY
                    || item.isSearchResult()) {
                // Unlike resolveWordItem, this method leaves the dictionary's selected list and
                // path where the lookup put them.
                Dictionary dictionary = controller.getDefaultDictionary();
                // First choice is the linked entry found by CoreController. Its sub index expands
                // into a list of indices: all but the last become the dictionary path, and the
                // last is the position. For example, [3, 7, 12] sets path [3, 7] and reads item
                // 12.
                JNIEngine.RealIndexPair pair = CoreController.findLinkedEntry(dictionary, item);
                // Without a linked entry, or with an empty path, control falls through to the
                // search below.
                if (pair != null) {
                    dictionary.selectList(pair.realIndex);
                    dictionary.toRoot();
                    List<Integer> path = dictionary.getIndexList(pair.realSubIndex);
                    if (path.size() > 0) {
                        dictionary.setPath(path.subList(0, path.size() - 1));
                        item = dictionary.getWordItem(null, path.get(path.size() - 1).intValue(), false);
                        return item;
                    }
                }
                // Fallback: search the item's list by headword, secondary and stem, then for a
                // phrase by secondary and headword. The list is selected before isValidIndex is
                // checked.
                int listIndex = controller.getListId(item);
                dictionary.selectList(listIndex);
                int index = -1;
                // The detailed searches run only for a valid list index; otherwise index stays -1.
                if (dictionary.isValidIndex(listIndex)) {
                    index = dictionary.findIndex(item.getHeadword(), item.getSecondary(), item.getStem(), true);
                    if (index < 0 && !TextUtils.isEmpty(item.getSecondary())) {
                        index = dictionary.findPhraseIndex(item.getSecondary(), item.getHeadword(), true);
                    }
                }
                // A negative result from the detailed searches falls back to a plain headword
                // search.
                int position = index < 0 ? dictionary.findIndex(item.getHeadword()) : index;
                item = dictionary.getWordItem(item.getHeadword(), position, false);
            }
        }
        return item;
    }

    public String getSwitchIcon(final int blockId) {
        // Only block id 15 has a switch icon; every other id gives null.
        return blockId == 15 ? "radio" : null;
    }

    public String prepareSpeechText(final String s) {
        return s;
    }

    public JSONObject getCatalogJson() {
        return null;
    }

    public void onActivityResumed(final ActionBarActivity activity) {
    }

    public boolean openDrawerOnStart(final Activity activity) {
        return false;
    }

    public int getDrawerItemHeight(final Context context) {
        // Set to -1 before resolving, so a theme without a dimension value is not asked again.
        // Otherwise the height is the theme's listPreferredItemHeight, converted with the default
        // display's metrics.
        if (listItemHeight == null) {
            listItemHeight = -1;
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)
                    && value.type == TypedValue.TYPE_DIMENSION) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                listItemHeight = (int) value.getDimension(metrics);
            }
        }
        return listItemHeight;
    }

    public String prepareHistoryText(final String s) {
        return s;
    }

    public JSONObject getExtraCatalogJson() {
        return null;
    }

    public void openCurrentProduct(final ActionBarActivity activity) {
        // Opens whichever product is current at call time.
        AppUtils.openProduct(activity, LaunchApplication.getCurrentProduct());
    }

    public boolean isBlockVisible(final int blockId) {
        return true;
    }

    public boolean isVisibleItem(final WordItem wordItem) {
        return !wordItem.isPlaceholder;
    }

    public String[] getNoNetworkMessages(final Activity activity) {
        return new String[]{activity.getString(R.string.enter_serial_no_network_connection)};
    }

    public Map<String, Integer> getLanguageIcons(final Context context) {
        return new TreeMap<String, Integer>();
    }

    public boolean canTranslate(final WordItem wordItem) {
        // Needs a real item that is not in the controller's main lists and whose resolved form
        // lies in a secondary list. resolveItem may move the default dictionary's list selection.
        CoreController controller = LaunchApplication.getInstance().getOrCreateSession();
        WordItem resolved = resolveItem(wordItem);
        return !wordItem.isPlaceholder && !controller.isInLists(wordItem.getRealListId()) && controller.isInSecondaryLists(resolved.getRealListId());
    }

    public String getItemPrefix(final WordItem wordItem) {
        return "";
    }

    public String getWordListName(final WordItem wordItem) {
        return null;
    }

    public boolean showsHistory() {
        return true;
    }

    public boolean showsFavorites() {
        return true;
    }

    public boolean isBookmarkable(final WordItem wordItem) {
        // Separators, editable items and items with an invalid state cannot be bookmarked.
        return !wordItem.isSeparator() && !wordItem.isEditable() && wordItem.getState().isValid();
    }

    public String getGroupLabel(final WordItem wordItem) {
        return wordItem.getGroup().getName();
    }

    public boolean showsFlashcardsMenu() {
        return true;
    }

    public Pair<Integer, Integer> getPagePair(final WordItem wordItem) {
        // Created once and shared for every item; wordItem is not read.
        if (itemSpan == null) {
            itemSpan = new Pair<Integer, Integer>(1, 1);
        }
        return itemSpan;
    }

    protected DictionarySet getDictionarySet() {
        return LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
    }

    public ThemeHelper getThemeHelper() {
        return null;
    }

    public String getItemNote(final WordItem wordItem) {
        return getDistinct(wordItem.getHeadword(), wordItem.getSecondary());
    }

    ThemeHelper getDefaultThemeHelper() {
        ThemeHelper helper;
        // Built once with two theme options and selection 0, then reused on later calls.
        if (themeHelper != null) {
            helper = themeHelper;
        } else {
            helper = new ThemeHelper(0,
                    new ThemeHelper.ThemeOption("white", R.string.item_white, R.color.action_bar_background,
                            R.color.color_theme_white),
                    new ThemeHelper.ThemeOption("sepia", R.string.item_sepia, R.color.action_bar_background,
                            R.color.color_theme_sepia));
            themeHelper = helper;
        }
        return helper;
    }

    public boolean isKeyboardSettingEnabled() {
        return false;
    }

    public boolean usesVoiceSearch() {
        return false;
    }

    public String getImageStub() {
        // Throws for brands that do not provide an image stub.
        throw new IllegalStateException("By default image stub is not supported");
    }

    public float getBaseTextSize() {
        return 28.0f;
    }

    public float getLargeTextSize() {
        return getBaseTextSize();
    }

    public String getMorphoIconUrl() {
        return "file:///android_asset/icons/morpho.png";
    }

    public String getVerbIconUrl() {
        return "file:///android_asset/icons/verb.svg";
    }

    public Boolean getDictionaryKey() {
        return false;
    }

    public boolean isSearchEnabledFlag() {
        return true;
    }

    public boolean limitImageHeight() {
        return false;
    }

    public Boolean isHistoryEnabled() {
        return false;
    }

    /**
     * Returned by getScopeMode; the base brand uses DEFAULT.
     */
    public enum ScopeMode {
        DEFAULT,
        ALL
    }

    /**
     * Returned by getManageMode; the base brand uses NO.
     */
    public enum ManageMode {
        NO,
        ONCE,
        ONCE_PER_LAUNCH,
        ALWAYS
    }

    /**
     * Result of buildSwitchBlock. The first field is true when there was something to switch,
     * iconRes and viewId pick the expand or collapse variant, and the two arrays hold 17 entries
     * each, or are null when switching is off.
     */
    public static class BlockState {

        public boolean expanded;
        public int iconRes;
        public int viewId;
        public int[] stateValues;
        public boolean[] flags;

        public BlockState(final boolean expanded, final int iconRes, final int viewId, final int[] stateValues, final boolean[] flags) {
            this.expanded = expanded;
            this.iconRes = iconRes;
            this.viewId = viewId;
            this.stateValues = stateValues;
            this.flags = flags;
        }
    }

    /**
     * Returned by getReflowMode; the base brand uses OFF.
     */
    public enum ReflowMode {
        OFF,
        ON,
        REFLOW
    }

    /**
     * Chosen by getOpenMode from the target class and drawer item.
     */
    public enum OpenMode {
        AS_CHILD_ACTIVITY,
        REPLACE_CURRENT_ACTIVITY
    }

    public enum TextAlignment {
        LEFT,
        LEFT_AND_RIGHT
    }

    /**
     * Returned by getDrawerMode; the base brand uses NORMAL.
     */
    public enum DrawerMode {
        NORMAL,
        ACTION_BAR,
        RIGHT_DRAWER
    }

    public boolean allowsMultiSelection() {
        return true;
    }

    public boolean canClearFavorites() {
        return true;
    }

    public boolean hasCreateFolderCallback() {
        return false;
    }

    public boolean hasCustomBackIcon() {
        return false;
    }

    public boolean hasHistoryFilter() {
        return false;
    }

    public boolean hasSecondaryDictionary() {
        return false;
    }

    public boolean hidesSortIcon() {
        return false;
    }

    public boolean hidesSourceLanguage() {
        return false;
    }

    public boolean isArticleSettingsHidden() {
        return false;
    }

    public boolean isAutoWidthImages() {
        return false;
    }

    public boolean isBestsellerEnabled() {
        return true;
    }

    public boolean isContentDecorationEnabled() {
        return false;
    }

    public boolean isDiscountBadgeEnabled() {
        return true;
    }

    public boolean isEngineInfoShown() {
        return false;
    }

    public boolean isExtraRowEnabled() {
        return false;
    }

    public boolean isFavoritesInitDisabled() {
        return false;
    }

    public boolean isFavouritesImportEnabled() {
        return false;
    }

    public boolean isFlashcardsEnabled() {
        return true;
    }

    public boolean isFloatingRunningHeads() {
        return false;
    }

    public boolean isFolderCreationEnabled() {
        return true;
    }

    public boolean isFontSettingsSeparate() {
        return false;
    }

    public boolean isGaAdjustmentInNewsCategory() {
        return false;
    }

    public boolean isGogglesEnabled() {
        return false;
    }

    public boolean isHeadwordOnlyMatching() {
        return false;
    }

    public boolean isHideInline() {
        return false;
    }

    public boolean isHighlightOnce() {
        return false;
    }

    public boolean isLoggedInDialogEnabled() {
        return false;
    }

    public boolean isLookupDisabled() {
        return false;
    }

    public boolean isPhraseLookupEnabled() {
        return false;
    }

    public boolean isPopupLinkEnabled() {
        return false;
    }

    public boolean isPopupSearchEnabled() {
        return true;
    }

    public boolean isProductLockCheckEnabled() {
        return true;
    }

    public boolean isQueryCheckEnabled() {
        return false;
    }

    public boolean isRootFolderEnabled() {
        return false;
    }

    public boolean isRunningHeadsAtBottom() {
        return false;
    }

    public boolean isRunningHeadsEnabled() {
        return false;
    }

    public boolean isSearchHintEnabled() {
        return false;
    }

    public boolean isSnackbarIndefinite() {
        return false;
    }

    public boolean isSoftwareInfoFirst() {
        return false;
    }

    public boolean isSoftwareLayerAllowed() {
        return false;
    }

    public boolean isSoftwareLayerRequired() {
        return false;
    }

    public boolean isSpellingEnabled() {
        return true;
    }

    public boolean isSwipeNavigable() {
        return false;
    }

    public boolean keepFolderChecked() {
        return false;
    }

    public boolean keepsHistoryHighlight() {
        return false;
    }

    public boolean needsMenuRefresh() {
        return false;
    }

    public boolean searchUnknownWords() {
        return false;
    }

    public boolean shouldLoadSearchState() {
        return true;
    }

    public boolean shouldPromptDictionary() {
        return false;
    }

    public boolean showDeleteAction() {
        return true;
    }


    public boolean showFindDictionaryStates() {
        return false;
    }

    public boolean showNewAndBestsellers() {
        return true;
    }

    public boolean showsSortFilterLabel() {
        return false;
    }

    public boolean skipFindDictionaryNavigation() {
        return false;
    }

    public boolean supportsHomeShortcuts() {
        return true;
    }

    public boolean themesActivityContent() {
        return false;
    }

    public boolean useAllLanguagesAsFirst() {
        return false;
    }

    public boolean useCustomSearchIcon() {
        return false;
    }

    public boolean useUnderlinedWords() {
        return false;
    }

    public boolean useWildcardSearch() {
        return false;
    }

    public boolean usesApiClient() {
        return false;
    }

    public boolean usesPathBreadCrumbs() {
        return false;
    }

    public boolean usesPcmPlayback() {
        return true;
    }

    public boolean usesRecorder() {
        return false;
    }

    public boolean usesSpacer() {
        return false;
    }

    public boolean usesWordItemSource() {
        return false;
    }

    public boolean isCollapsible(final WordItem wordItem) {
        return true;
    }

    public boolean isUpdateAvailable(final Product2 product) {
        return false;
    }

    /**
     * Returns index 0 of getProducts2 whatever product is current. An empty product list throws
     * IndexOutOfBoundsException.
     */
    public Product2 getFirstActiveProduct() {
        // The app's main product, whichever is open: the catalogue's first.
        return ProductCatalog.getInstance().getProducts2().get(0);
    }

    public String getSearchWord(final WordItem wordItem) {
        return wordItem.getHeadword();
    }

    public String getDisplayText(final WordItem wordItem) {
        return wordItem.getHeadword();
    }

    public String getFlagName(final WordItem wordItem) {
        return "";
    }

    public String getSortKey(final int listId, final String s) {
        return s;
    }

    public int getRunningHeadColumns() {
        return 2;
    }

    public String getIsbn() {
        return "";
    }

    public String getImageAttributes() {
        return "";
    }

    public String getTextSizeSpec() {
        // Same value as getFontSizeCss unless a brand overrides it.
        return getFontSizeCss();
    }

    public String getSoundLanguageName(final Component component) {
        // The sound language label reuses the component's language label.
        return getLanguageLabel(component);
    }

    public String describeEngine(final LookupEngine engine) {
        return "";
    }

    public String[] getEulaLinks() {
        return new String[0];
    }

    public void applyPageLayout(final SwitcherLayout layout, final boolean startScreen) {
    }

    public void applyStyle(final WordsActivity activity) {
    }

    public boolean canShowCrossReference(final CoreController coreController, final WordItem wordItem) {
        return true;
    }

    public RestoreManager.MigrationTask createMigrationTask(final Context context, final RestoreManager.MigrationTask.MigrationCallback callback) {
        return new RestoreManager.MigrationTask(context, callback);
    }

    public String formatContext(final String context) {
        return context;
    }

    public CharSequence formatLanguageName(final String languageName, final HistoryActivity activity, final WordItem wordItem) {
        return languageName;
    }

    public String getAboutTemplate(final String aboutText) {
        return aboutText;
    }

    public int getActionBarIcon(final Resources resources, final String packageName) {
        // The resource id comes from the current product, so a current product must be set.
        return LaunchApplication.getCurrentProduct().getResourceId(resources, packageName);
    }

    public String getBundledLabel(final Context context) {
        return "";
    }

    public String getDefaultSecondLanguage() {
        return "_all_languages";
    }

    public int getDefaultSwitchBlockState(final int thematic) {
        return 0;
    }

    public int getDrawerOpenDescription() {
        return R.string.open;
    }

    public int getFavouritesOption() {
        return 1;
    }

    public Integer getFlashcardIcon() {
        return null;
    }

    public Product2 getInlineManageProduct() {
        return null;
    }

    public String getInlineStyle(final BaseBlock block, final String styleDefinitions) {
        return null;
    }

    public String[] getLicenseProviderPackages() {
        return new String[0];
    }

    public int getMaxFolderDepth() {
        return 1;
    }

    public String getPopupIconHtml() {
        return "";
    }

    public Product2 getPremiumProduct() {
        return LaunchApplication.getCurrentProduct();
    }

    public WordItem getProductFileNameFor(final WordItem wordItem) {
        return wordItem;
    }

    public int getSdkLimit() {
        return 0;
    }

    public DictionaryReader.MatchFilter getServiceConfig() {
        return null;
    }

    public int getShowHideDuration() {
        return 300;
    }

    public Integer getSingleListId(final CoreController coreController, final LaunchApplication application) {
        return null;
    }

    public Snackbar.Style getSnackbarStyle(final Resources resources) {
        // Bar background colour together with the brand's action colour from
        // getSnackbarActionColor.
        return new Snackbar.Style(resources.getColor(R.color.action_bar_background), getSnackbarActionColor(resources));
    }

    public String getSoundLanguage(final String languageCode, final String componentId) {
        return languageCode;
    }

    public String getWordSubtitle(final WordItem wordItem) {
        return "";
    }

    public boolean hasFeature(final int feature) {
        return false;
    }

    public boolean isAdditionalInfoType(final int code) {
        return true;
    }

    public boolean isCatalogEnabled() {
        return true;
    }

    public boolean isDiscountApplicable(final String productCode, final ProductDiscount.DiscountData data) {
        return false;
    }

    public boolean isHideEnabled(final JNIEngine.eWordListType type) {
        // Follows isHideBlocksAvailable for every list type.
        return isHideBlocksAvailable();
    }

    public boolean isPlayable(final WordItem wordItem) {
        return true;
    }

    public boolean isSwitchManaged(final int thematic) {
        return false;
    }

    public void onMyViewSettingsPaused() {
    }

    public void registerController(final CoreController coreController) {
    }

    public void runPurchaseAction() {
    }

    public void saveFolderChoice(final Context context, final boolean success) {
    }

    public void styleDialogTitle(final TextView titleView) {
    }

    public boolean usesSessionNavigation(final ActionBarActivity activity, final CoreController coreController) {
        return false;
    }

    public String getLanguageCode() {
        return Language.current().code;
    }

    public boolean hasGrammar() {
        return false;
    }

    public boolean hasDictionaryFeatures() {
        return true;
    }

    /**
     * Callback set for a dictionary loader; createDictionaryLoader returns none in the base brand.
     */
    public interface BrandCallbacks {

        void beginImport();

        void setTotal(int curProgress);

        void onFinished(boolean isIndexed);

        boolean addWord(WordItem wordItem, List<String> formList);

        boolean addFolder(String srcText, List<String> formList);

        Context getContext();

        Dictionary getDictionary();

        /**
         * Unchecked, so implementations can throw it from any callback without declaring it.
         */
        class CallbackException extends RuntimeException {

            public CallbackException(String detailMessage) {
                super(detailMessage);
            }
        }
    }

    /**
     * Returned by getBlockLayout; the sizes are in pixels.
     */
    public static class BlockLayout {

        public boolean enabled;
        public int maxWidth;
        public int maxHeight;

        /**
         * Package-private, so only code in this package builds layouts.
         */
        BlockLayout(boolean enabled, int maxWidth, int maxHeight) {
            this.enabled = enabled;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }

    public enum ListStyle {
        AsHtmlTable,
        AsHtmlList
    }

    /**
     * getFragmentKinds returns a set of these, and PRODUCT_FRGM is the only kind it can add.
     */
    public enum FragmentKind {
        CATALOGO_FRGM,
        SETTINGS_FRGM,
        PRODUCT_FRGM
    }

    /**
     * Chosen by getInfoKind from the product type.
     */
    public enum InfoKind {
        ADDITIONAL_INFO,
        CATALOGS
    }
}
