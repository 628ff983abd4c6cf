/*
 * Configures a single-product, right-drawer layout with a compact, justified, reflowed article
 * view and no rating, promo or news. Most members return fixed values. A few of them compute their
 * result. Font lookups map engine font names onto bundled families through FontManager. Direction
 * titles are trimmed and renamed. List items combine a headword with a styled superscript and
 * annotation. The settings fragment depends on catalog size and download state. Flashcards sort by
 * descending percentage. A placeholder-token map supplies icon resources to the UI. Dialogs for
 * clearing history and deleting cards hand their actions to DialogFactory, which runs them later.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.WissenwertesActivity.WissenwertesItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.FontManager.FontFamily;
import com.torvibex.container.util.FontManager.FontInfo;
import com.torvibex.container.util.FontManager.FontSpan;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.SingleProductDrawerMenu;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.translation.SldStyleInfo.FontName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class DvdBranding extends BrandSpecs {

    @Override
    public int getIconResId(Resources resources, String packageName, String key) {
        // The key argument is ignored; the same drawable is looked up by name in packageName, and
        // getIdentifier yields 0 if it is missing.
        return resources.getIdentifier("ab_dvd_icon", "drawable", packageName);
    }

    @Override
    public boolean isRateEnabled() {
        return false;
    }

    @Override
    public boolean isPromoEnabled() {
        return false;
    }

    @Override
    public void clearHistory(ActionBarActivity ctx, final HistoryStore st) {
        // ctx must actually be a FragmentActivity or the cast fails; the store is cleared only
        // inside the Runnable handed to the dialog, never directly here.
        DialogFactory.showDialog((FragmentActivity) ctx, ResourceUtils.getStringByName("history_clear_dialog_msg_header"),
                (CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_all"), new Runnable() {

                    @Override
                    public void run() {
                        st.clearAll();
                    }
                });
    }

    @Override
    public void confirmDelete(Activity activity, Runnable runnable) {
        // activity must be a FragmentActivity; runnable is passed through unchanged for the dialog
        // to invoke.
        DialogFactory.showOptionDialog((FragmentActivity) activity,
                ResourceUtils.getStringByName("delete_several_flashcard_confirmation"), runnable);
    }

    @Override
    public void onActivityCreated(ActionBarActivity ctx) {
        ActionBar actionBar = ctx.getSupportActionBar();
        // The custom view set on the next line is only displayed while the custom display option
        // is enabled.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.search_bar);
    }

    @Override
    public NavDrawerController createDrawerController(MainNavDrawerActivity context, View navDrawerContainer) {
        // A new drawer controller is built for each call, bound to the given container view.
        return new SingleProductDrawerMenu(context, navDrawerContainer);
    }
    
    @Override
    public List<WissenwertesItem> getWissenwertesItems(CoreController core) {
        // Returns a fresh, mutable, empty list on every call, so callers can add to it without
        // affecting later calls.
        return new LinkedList<WissenwertesItem>();
    }

    @Override
    public void createOptionsMenu(WordsActivity activity, Menu menu, CoreController coreController, ListNavigator nav) {
        // The superclass menu is never built here, so when the menu is not always visible the
        // options menu stays empty.
        if (DeviceUtils2.isMenuAlwaysVisible()) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.words_always, menu);
        }
    }
    
    @Override
    public String getFontPath(boolean bold, boolean italic) {
        // Article text font: the Lyon Text family with optical bold off; yields null if
        // FontManager cannot resolve a matching face.
        FontInfo font = FontManager.resolveFont(FontFamily.LYON_TEXT_APP.fontName, bold, italic, false);
        return font != null ? font.fileName : null;
    }

    @Override
    public FontInfo getBaseFontInfo(boolean bold, boolean italic) {
        // UI base font uses Atlas Grotesk with the last flag true, unlike getFontPath, and returns
        // the FontInfo itself rather than its file name.
        return FontManager.resolveFont(FontFamily.ATLAS_GROTESK_APP.fontName, bold, italic, true);
    }
    
    @Override
    public boolean usesCompactLayout() {
        return true;
    }
    
    public boolean isJustifyEnabled() {
        return true;
    }

    @Override
    public TextAlignment getTextAlign() {
        return TextAlignment.LEFT_AND_RIGHT;
    }

    @Override
    public FontInfo getFontInfo(FontName fontId, boolean bold, boolean italic, boolean opticalBoldMode) {
        // Lyon Text is the default for any id not matched below, including null; e.g.
        // eFontName_Gentium resolves to GENTIUM, while an unlisted id stays on Lyon Text.
        String fontFamily = FontFamily.LYON_TEXT_APP.fontName;
        if (fontId == FontName.eFontName_1234_Sans) {
            fontFamily = FontFamily.FONT_1234_SANS_REGULAR.fontName;
        } else if (fontId == FontName.eFontName_Gentium) {
            fontFamily = FontFamily.GENTIUM.fontName;
        } else if (fontId == FontName.eFontName_Trajectum) {
            fontFamily = FontFamily.TRAJECTUM.fontName;
        } else if (fontId == FontName.eFontName_Atlas_Grotesk) {
            fontFamily = FontFamily.ATLAS_GROTESK_APP.fontName;
        }

        return FontManager.resolveFont(fontFamily, bold, italic, opticalBoldMode);
    }

    @Override
    public String getDirectionTitle(Dictionary d, Context context) {
        String name = super.getDirectionTitle(d, context);
        // The three stripped characters are the space plus "Nl"; stripping runs before the renames
        // so that "Voorbeeldzinnen Nl" becomes "Voorbeeldzinnen" and then "Voorbeelden".
        if (name.endsWith(" Nl")) {
            name = name.substring(0, name.length() - 3);
        }
        if (name.equals("Voorbeeldzinnen")) {
            name = "Voorbeelden";
        } else if (name.equals("Binnen artikelen")) {
            name = "Artikelen";
        }
        return name;
    }

    @Override
    public String getDictionaryTitle(Dictionary d, ActionBarActivity ctx) {
        // Returns an empty string rather than null, so callers receive a blank title instead of no
        // title.
        return "";
    }

    @Override
    public String getBarSubtitle(Dictionary d, ActionBarActivity ctx, WordItem currentArticle) {
        return "";
    }

    @Override
    public CharSequence getItemText(WordItem word, Context ctx, Dictionary d) {
        // Styled text is built only when both annotation and superscript are non-empty; if either
        // one is missing, the plain headword is returned.
        if (!TextUtils.isEmpty(word.getAnnotation()) && !TextUtils.isEmpty(word.getSuperscript())) {
            String headword = word.getHeadword();
            // Double sup and small tags shrink and raise the superscript further than a single
            // pair would; the annotation is tinted by the font color.
            String html = "<sup><sup><small><small>" + word.getSuperscript() + "</small></small></sup></sup> <font color=\"#5A7369\">" + word.getAnnotation() + "</font>";
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(Html.fromHtml(html));

            // The annotation part always uses the regular Atlas Grotesk face with the last flag
            // true, independent of the caller's font settings.
            FontInfo font = FontManager.resolveFont(FontFamily.ATLAS_GROTESK_APP.fontName, false, false, true);
            Typeface tf = FontManager.loadTypeface(ctx.getAssets(), font.fileName);
            // The span covers only the superscript and annotation, because the headword is
            // inserted at offset 0 afterwards and SPAN_EXCLUSIVE_EXCLUSIVE does not stretch over
            // text inserted at the span's start; for example, "huis" keeps the default font while
            // the text after it uses Atlas Grotesk.
            spannableBuilder.setSpan(new FontSpan(tf), 0, spannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableBuilder.insert(0, headword);
            return spannableBuilder;
        }

        // Plain fallback: a String headword with no spans.
        return word.getHeadword();
    }

    @Override
    public ListStyle getListStyle() {
        return ListStyle.AsHtmlTable;
    }

    @Override
    public boolean showsNews() {
        return false;
    }

    public boolean isDrawerOnStart() {
        return true;
    }

    @Override
    public List<BlockState> parseSwitchBlocks(JSONObject jsonObject) {
        // Exactly one block state is built from the JSON, using fixed arguments, and wrapped in a
        // list of capacity one.
        BlockState state = buildSwitchBlock(jsonObject, 1, 0);
        List<BlockState> states = new ArrayList<BlockState>(1);
        states.add(state);
        return states;
    }

    @Override
    public EnumSet<FragmentKind> getFragmentKinds() {
        // Products come from the catalog with an empty type-filter array.
        LinkedList<Product2> products = ProductCatalog.getProductsByType(new PurchaseType[0]);
        // One empty set backs both fallback branches; products.get(0) is only evaluated when the
        // list holds exactly one product, and only that product's default item is checked for the
        // DOWNLOADED state.
        EnumSet<FragmentKind> none = EnumSet.noneOf(FragmentKind.class);
        // only a single, already downloaded product yields the settings fragment
        return products.size() == 1
                ? BaseDownloadManager.getInstance().getStatus(products.get(0), products.get(0).getDefaultItem())
                == BaseDownloadManager.DownloadState.DOWNLOADED ? EnumSet.of(FragmentKind.SETTINGS_FRGM) : none : none;
    }

    @Override
    public CatalogoFragment.Mode getCatalogMode() {
        return CatalogoFragment.Mode.MANAGE;
    }

    @Override
    public ManageMode getManageMode() {
        return ManageMode.ONCE;
    }

    public boolean isDeleteConfirmEnabled() {
        return true;
    }

    @Override
    public String getHighlightColorHex() {
        // The colour is returned as a hex string with a leading '#', not as a parsed colour int.
        return "#FFD202";
    }

    @Override
    public Comparator<? super CardBox> getCardComparator() {
        return new Comparator<CardBox>() {
            @Override
            public int compare(CardBox left, CardBox right) {
                int leftPercentage = left.getPercentage();
                int rightPercentage = right.getPercentage();
                // Sorts in descending order of percentage: left 40 and right 75 give 35, which is
                // positive, so the right card comes first; equal percentages compare as 0.
                return rightPercentage - leftPercentage;
            }
        };
    }

    public boolean isMorphoEnabled() {
        return true;
    }

    public boolean isSearchModeIconVisible() {
        return false;
    }

    @Override
    public boolean isFlashcardsEnabled() {
        return true;
    }

    @Override
    public BrandSpecs.DrawerMode getDrawerMode(Context context) {
        return BrandSpecs.DrawerMode.RIGHT_DRAWER;
    }

    @Override
    public int getDrawerItemHeight(Context context) {
        // The base height is scaled to three fifths using integer arithmetic, e.g. 80 becomes 48
        // and 81 becomes 243/5, or 48; any negative base height becomes -1.
        int size = super.getDrawerItemHeight(context);
        return size >= 0 ? size * 3 / 5 : -1;
    }

    @Override
    public boolean isMenuLayout(Configuration configuration) {
        return true;
    }

    @Override
    public boolean isListVisible(int productCount) {
        // The list is hidden only for exactly one product; both zero products and two or more show
        // it.
        return productCount != 1;
    }

    @Override
    public ReflowMode getReflowMode() {
        return ReflowMode.ON;
    }

    @Override
    public OpenMode getOpenMode(DrawerMenuItem menuItem, Activity activity, boolean isMultiItem, Class<?> lastOpened) {
        OpenMode openMode;
        // Only the enumerated drawer entries open as child activities; every other entry replaces
        // the current activity. isMultiItem, activity and lastOpened do not influence the choice.
        switch (menuItem) {
            case FAVORITES:
            case HISTORY:
            case INFO_SOFTWARE:
            case INFO_HELP:
            case INFO_ACKNOWLEDGEMENTS:
            case INFO_NEWS:
            case FLASHCARD:
                openMode = OpenMode.AS_CHILD_ACTIVITY;
                break;
            default:
                openMode = OpenMode.REPLACE_CURRENT_ACTIVITY;
                break;
        }

        return openMode;
    }

    @Override
    public Map<String, Integer> getLanguageIcons(Context context) {
        // A TreeMap keeps the tokens sorted by key; keys mapped to -1 mark elements that have no
        // icon in this branding.
        Map<String, Integer> res = new TreeMap<String, Integer>();

        // The main-screen icon is resolved by name at runtime, so it is 0 if the drawable does not
        // exist in the package.
        res.put("[TABICON_MAINSCREEN]", context.getResources().getIdentifier("ab_dvd_icon", "drawable",
                context.getPackageName()));
        res.put("[TABICON_PLAY_AND_LEARN]", -1);
        res.put("[TABICON_FAVOURITES]", R.drawable.drawer_favourites);
        res.put("[TABICON_INFO]", R.drawable.drawer_info);

        res.put("[BUTTON_SHOW_SEARCH_MODES]", R.drawable.btn_search_dvd);
        res.put("[BUTTON_FULLTEXT_SEARCH]", R.drawable.icn_search_fts);
        res.put("[BUTTON_DEFAULT_SEARCH]", R.drawable.icn_search_headword);
        res.put("[BUTTON_WILDCARD_SEARCH]", R.drawable.icn_search_wildcard);
        res.put("[BUTTON_FUZZY_SEARCH]", R.drawable.icn_search_similar);
        res.put("[BUTTON_ANAGRAM_SEARCH]", R.drawable.icn_search_anagram);
        res.put("[BUTTON_HINT]", R.drawable.icn_info);
        res.put("[BUTTON_M]", R.drawable.button_morphoforms);
        res.put("[BUTTON_VAN_DALE]", R.drawable.icon);

        // Several tokens share one drawable, e.g. the back and previous-viewed buttons both map to
        // the same history-back icon.
        res.put("[BUTTON_HISTORY]", R.drawable.drawer_history);
        res.put("[BUTTON_LEFT]", R.drawable.icn_history_bck_dark);
        res.put("[BUTTON_RIGHT]", R.drawable.icn_history_fwd_dark);
        res.put("[BUTTON_ADD_FAVOURITE]", R.drawable.icn_add_favorites_dark);
        res.put("[BUTTON_ADD_FLASHCARD]", R.drawable.icn_flashcard_add_dark);
        res.put("[BUTTON_GO_PREVIOUS_VIEWED]", R.drawable.icn_history_bck_dark);
        res.put("[BUTTON_GO_NEXT_VIEWED]", R.drawable.icn_history_fwd_dark);
        res.put("[BUTTON_SHOW_MORPHOLOGY]", R.drawable.button_morphoforms);
        res.put("[BUTTON_EXPAND]", R.drawable.icn_hideblock_expand_dark);
        res.put("[BUTTON_COLLAPSE]", R.drawable.icn_hideblock_collapse_dark);

        // The word-game icons are all mapped to -1, so none of them has an icon here.
        res.put("[ICON_GALGJE]", -1);
        res.put("[ICON_RAAD_HET_WOORD]", -1);
        res.put("[ICON_RAAD_HET_PLAATJE]", -1);
        res.put("[ICON_WOORDENTRAINER]", -1);
        res.put("[ICON_ELKE_DAG_EEN_WOORD]", -1);

        res.put("[TABICON_FLASHCARDS]", -1);
        res.put("[BUTTON_EDIT_FAVOURITES_LIST]", -1);
        res.put("[BUTTON_MARK_CARD]", -1);
        res.put("[BUTTON_SORT_CARDS_ALPHABETICALLY]", -1);
        res.put("[BUTTON_SORT_CARDS_PERCENTAGE]", -1);
        // The delete, red-delete and clear-favourites buttons all reuse the same dark delete icon.
        res.put("[BUTTON_DELETE_CARD]", R.drawable.icn_delete_dark);

        res.put("[TABICON_SETTINGS]", R.drawable.drawer_settings);
        res.put("[BUTTON_MARK_DELETE]", R.drawable.icn_check_sel);
        res.put("[BUTTON_RED_DELETE]", R.drawable.icn_delete_dark);
        res.put("[BUTTON_CLEAR_FAVOURITES]", R.drawable.icn_delete_dark);

        res.put("[BTN_UPDATE_NEWS]", R.drawable.drawer_news_icon);
        res.put("[BUTTON_SHARE]", R.drawable.abc_ic_menu_share_holo_dark);
        res.put("[MONOCHROME_ICON]", R.drawable.icon);
        return res;
    }

}
