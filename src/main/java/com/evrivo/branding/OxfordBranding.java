/*
 * Supplies the look and behaviour that one dictionary edition plugs into the shared app: font
 * sizes, colors, list row text and backgrounds, HTML snippets, and menu and search options. Row
 * rendering depends on two list type ids and a style table read from the current session. Both are
 * cached, and clearCache() drops them together whenever the base language or edition mode changes,
 * so each method that reads them first calls ensureTypeIds() or ensureStyles(). Headword rows are
 * built as spans from markup block 0, while list names are built as HTML from block 20 or block 0,
 * the same two blocks reported as hidden.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.StateSet;
import android.view.Menu;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.drawer.LocaleDrawerMenu;
import com.evrivo.branding.wordsfragments.WordsFragmentOxfordGrammar;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CursorWordListAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.WordPairQuery;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class OxfordBranding extends AppBranding {
   /**
    * Shared by all instances and created on first use in postProcessHtml().
    */
   private static DecimalFormat decimalFormat = null;
   /**
    * -1 means not loaded yet; ensureTypeIds() fills this and secondaryTypeId from the first two
    * mode ids.
    */
   private int mainTypeId = -1;
   private int secondaryTypeId = -1;
   private List<SldStyleInfo> styles = null;
   /**
    * Language and mode that the cached ids and styles belong to; a change in either one empties
    * the cache.
    */
   private String cachedLanguage = null;
   private LaunchApplication.EditionMode cachedSettings = null;

   /**
    * ColorStateList takes the first row that matches, so the empty set must come last as the
    * fallback: activated rows get the first color and all other rows the second.
    */
   private final int[][] stateColors = new int[][] {{ android.R.attr.state_activated }, {}};
   private final int[] colors = new int[] {0xFF303880, 0xFF000000};

   /**
    * Markup block indices handed out by getHiddenBlocks(); the set itself is returned, so a
    * caller's changes show up here too.
    */
   Set<Integer> flaggedIndices = new TreeSet<Integer>();

   public OxfordBranding() {
      flaggedIndices.add(0);
      flaggedIndices.add(20);
   }

   /**
    * Compares the current base language and edition mode with the cached pair. On any difference
    * it resets both ids to -1 and the styles to null, so the ensure methods reload them, and then
    * records the new pair. The mode is compared by identity.
    */
   private void clearCache() {
      final String curLang = LaunchApplication.getCurrentBase();
      final LaunchApplication.EditionMode curSettings = LaunchApplication.getCurrentMode();
      if (!TextUtils.equals(cachedLanguage, curLang) || (cachedSettings != curSettings)) {
         mainTypeId = secondaryTypeId = -1;
         styles = null;
         cachedLanguage = curLang;
         cachedSettings = curSettings;
      }
   }

   /**
    * Runs the cache check first so ids from a previous language are not reused. The mode id list
    * must hold at least two entries: index 0 becomes mainTypeId and index 1 becomes
    * secondaryTypeId.
    */
   private void ensureTypeIds() {
      clearCache();
      if ((mainTypeId < 0) || (secondaryTypeId < 0)) {
         List<Integer> blockTypes = LaunchApplication.getInstance().getOrCreateSession().getDictionaryConfig().getModeIds();
         mainTypeId = blockTypes.get(0);
         secondaryTypeId = blockTypes.get(1);
      }
   }

   /**
    * Loads the style table lazily, after the same cache check as ensureTypeIds(). Part style indices
    * from WordItem index straight into this list.
    */
   private void ensureStyles() {
      clearCache();
      if (styles == null) {
         styles = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getStyles();
      }
   }

   /**
    * Wraps text as bold HTML, adding italics and a color attribute when asked, and HTML-escapes
    * the text. For example, text "a<b" with italic on and color "#303880" gives <font face='F'
    * color='#303880'><b><i>a&lt;b</i></b></font>, where F is the family name the font manager
    * resolves. A null or empty color leaves the attribute out.
    */
   private static String buildStyledHtml(String text, boolean italic, String color) {
      StringBuilder sb = new StringBuilder(100);
      sb.append("<font face='");
      FontManager.FontInfo fi = FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, italic, true, true);
      sb.append(fi.familyName);
      if (!TextUtils.isEmpty(color))
         sb.append("' color='").append(color);
      sb.append("'><b>");
      if (italic)
         sb.append("<i>");
      sb.append(TextUtils.htmlEncode(text));
      if (italic)
         sb.append("</i>");
      sb.append("</b></font>");
      return sb.toString();
   }

   /**
    * Scales relative to the base size of 100 and adds a fifth on the home screen. A preference of
    * 100 gives 1.0, or 1.2 on the home screen; a preference of 150 on the home screen gives 1.8.
    */
   @Override
   public float getTextScale(boolean homeScreen, int fontSizePref) {
      float scale = 1f;
      if (homeScreen) {
         scale = 1.2f;
      }
      return scale * fontSizePref / getBaseFontSize();
   }

   @Override
   public boolean usesCompactLayout() {
      return false;
   }

   @Override
   public int getBaseFontSize() {
      return 100;
   }

   @Override
   public int getBodyFontSize() {
      return 21;
   }

   @Override
   public int getSubFontPercent() {
      return 45;
   }

   @Override
   public int getSuperFontPercent() {
      return 200;
   }

   /**
    * With a base of 100 this yields the body size unchanged, 21.
    */
   @Override
   public int getTitleFontSize() {
      return (int) (getBodyFontSize() * (getBaseFontSize() / 100f));
   }

   /**
    * 45 percent of 21, i.e. 9.45.
    */
   @Override
   public float getSubFontSize() {
      return getBodyFontSize() * (getSubFontPercent() / 100f);
   }

   /**
    * 200 percent of 21, i.e. 42.
    */
   @Override
   public float getSuperFontSize() {
      return getBodyFontSize() * (getSuperFontPercent() / 100f);
   }

   @Override
   public int getMaxCruiseImages() {
      return 3;
   }

   @Override
   public int getRunningHeadColumns() {
      return 1;
   }

   @Override
   public boolean showsSearchBar() {
      return false;
   }

   @Override
   public boolean showsHistoryIcon() {
      return false;
   }

   @Override
   public boolean isSoundEnabled() {
      return !DeviceUtils2.isTablet();
   }

   @Override
   public String getBackgroundColorHex() {
      return "#e4e4dd";
   }

   @Override
   public int[] getDefaultBlockIds() {
      return new int[]{ 0 };
   }

   /**
    * Tablets get a fixed 1000; other devices keep the inherited limit.
    */
   @Override
   public int getListLimit(WordsActivity activity, SearchType searchType) {
      return DeviceUtils2.isTablet() ? 1000 : super.getListLimit(activity, searchType);
   }

   @Override
   public int findWordIndex(Dictionary dic, String pattern) {
      return dic.findIndex(pattern, false, 1);
   }

   /**
    * Builds a new list on each call from the shared state and color arrays; the item and context
    * do not affect the result.
    */
   @Override
   public ColorStateList getTextColors(WordItem item, Context ctx) {
      return new ColorStateList(stateColors, colors);
   }

   @Override
   public boolean isSearchEnabledFlag() {
      return true;
   }

   /**
    * Secondary-type items with no label get a flat fill matching the page background #e4e4dd.
    * Every other row shows the interactive drawable only while pressed and is transparent
    * otherwise. The wildcard state is added last because a StateListDrawable uses the first state
    * that matches.
    */
   @Override
   public Drawable getItemBackground(WordItem wi, Context ctx, Dictionary dictionary, int dicIndex, DictionaryAdapter dicAdapter) {
      ensureTypeIds();
      final Drawable backgroundResult;
      if ((wi.getType() == secondaryTypeId) && TextUtils.isEmpty(wi.getLabel())) {
         backgroundResult = new ColorDrawable(Color.rgb(0xe4, 0xe4, 0xdd));
      } else {
         final StateListDrawable returnedBackground = new StateListDrawable();
         Resources resources = ctx.getResources();
         returnedBackground.addState(new int[]{ android.R.attr.state_pressed }, resources.getDrawable(R.drawable.list_item_interactive));
         returnedBackground.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
         backgroundResult = returnedBackground;
      }
      return backgroundResult;
   }

   @Override
   public NavDrawerController createDrawerController(MainNavDrawerActivity MainNavDrawerActivity, View _container) {
      return new LocaleDrawerMenu(MainNavDrawerActivity, _container);
   }

   /**
    * Requests for both Charis SIL and DejaVu Sans resolve to the Charis SIL family with the given
    * flags; any other font falls back to the inherited mapping.
    */
   @Override
   public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName fontName, boolean bold, boolean italic, boolean underline) {
      FontManager.FontInfo fi;
      switch (fontName) {
         case eFontName_Charis_SIL:
         case eFontName_DejaVu_Sans:
            fi = FontManager.resolveFont(FontManager.FontFamily.CHARIS_SIL.fontName, bold, italic, underline);
            break;

         default:
            fi = super.getFontInfo(fontName, bold, italic, underline);
            break;
      }
      return fi;
   }

   @Override
   public WordsFragment createWordsFragment(WordsActivity wordsActivity, Dictionary dictionary) {
      return new WordsFragmentOxfordGrammar();
   }

   /**
    * Only the settings entry is forced to open as a child activity.
    */
   @Override
   public BrandSpecs.OpenMode getOpenMode(DrawerMenuItem menuItem, Activity context, boolean autoopen, Class<?> activityClass) {
      return (menuItem == DrawerMenuItem.SETTINGS) ? BrandSpecs.OpenMode.AS_CHILD_ACTIVITY :
         super.getOpenMode(menuItem, context, autoopen, activityClass);
   }

   /**
    * A null primary means a single item is shown, so wi1 stands in for wi2. For a main-list item,
    * the text is extra field 4, but only in that single-item case; otherwise it stays empty. For
    * other lists, the label is used when there is no first item, when the first item is inactive,
    * or in single-item mode. The result always passes through buildStyledHtml, so even empty text
    * yields a bold font wrapper.
    */
   @Override
   public WordPairQuery.TextPair buildAdjustedTranslation(WordItem wi1, WordItem wi2, Boolean primary) {
      String text = "";
      if (primary == null) {
         wi2 = wi1;
      }
      if (wi2 != null) {
         ensureTypeIds();
         if (wi2.getRealListId() == mainTypeId) {
            if (primary == null) {
               text = wi2.getExtraField(4);
            }
         } else if (((wi1 == null) || !wi1.getState().isActive()) || (primary == null)) {
            text = wi2.getLabel();
         }
      }

      return new WordPairQuery.TextPair(buildStyledHtml(text, false, null), null);
   }

   /**
    * Concatenates the runs of markup block 0 and styles each from the style table entry its markup
    * value points at; runs with null text are skipped. Secondary-type items that have a label get
    * it inserted in front in bold gray, followed by a space.
    */
   @Override
   public CharSequence getItemText(WordItem wi, Context ctx, Dictionary dic) {
      ensureStyles();
      ensureTypeIds();
      SpannableStringBuilder res = new SpannableStringBuilder();
      final int mainContentIndex = 0;
      int subBlocksCount = wi.getMarkupCount(mainContentIndex);
      for (int ii = 0; ii < subBlocksCount; ++ii) {
         String text = wi.getMarkupText(mainContentIndex, ii);
         if (text != null) {
            SldStyleInfo styleInfo = styles.get(wi.getMarkupValue(mainContentIndex, ii));
            SpannableString styledString = new SpannableString(text);
            DictionaryAdapter.styleText(styledString, ctx, styleInfo.isItalic(), styleInfo.isBold());
            // Forces full opacity, since the stored color may carry no alpha: 0x303880 becomes
            // 0xFF303880.
            int color = styleInfo.getColor() | 0xFF000000;
            styledString.setSpan(new ForegroundColorSpan(color), 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            res.append(styledString);
         }
      }

      if (wi.getType() == secondaryTypeId) {
         String prefix = wi.getLabel();
         if (!TextUtils.isEmpty(prefix)) {
            SpannableString prefixString = new SpannableString(prefix + " ");
            DictionaryAdapter.styleText(prefixString, ctx, false, true);
            prefixString.setSpan(new ForegroundColorSpan(Color.rgb(0xa5, 0xa5, 0xa5)), 0, prefixString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            res.insert(0, prefixString);
         }
      }

      return res;
   }

   @Override
   public String getWordText(WordItem wi) {
      return wi.getHeadword();
   }

   /**
    * Builds the settings preview page and also stores it in htmlTemplate. The script reports
    * the content height to the JavaScript object named objectName on load and on every resize, so
    * that name must be registered in the WebView under that exact name. fontPercent scales only
    * the sample paragraph.
    */
   @Override
   public String getFontSampleHtml(String objectName, int fontPercent) {
      Resources res = LaunchApplication.getAppResources();
      // The body size comes from getBodyFontSize(), 21px, and the sample paragraph's percent
      // applies on top of it, so 150 gives 31.5px.
      htmlTemplate = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
            + "<style>"
            + "html{-webkit-text-size-adjust:none;} body,div{margin:0;padding:0;offset:0;outline:0;}"
            + "@font-face {"
            + "\tfont-family: 'Source Sans Pro';"
            + "\tsrc: url('file:///android_asset/fonts/SourceSansPro.ttf');"
            + "\tfont-weight: normal;"
            + "\tfont-style: normal;"
            + "\tfont-variant: normal;"
            + "}\n"
            + "\t  @font-face {"
            + "\tfont-family: 'Source Sans Pro';"
            + "\tsrc: url('file:///android_asset/fonts/SourceSansPro-It.ttf');"
            + "\tfont-weight: normal;"
            + "\tfont-style: italic;"
            + "\tfont-variant: normal;"
            + "}\n"
            + "\t  @font-face {"
            + "\tfont-family: 'Source Sans Pro';"
            + "\tsrc: url('file:///android_asset/fonts/SourceSansPro-Bold.ttf');"
            + "\tfont-weight: bold;"
            + "\tfont-style: normal;"
            + "\tfont-variant: normal;"
            + "}\n"
            + "\t  @font-face {"
            + "\tfont-family: 'Source Sans Pro';"
            + "\tsrc: url('file:///android_asset/fonts/SourceSansPro-BoldIt.ttf');"
            + "\tfont-weight: bold;"
            + "\tfont-style: italic;"
            + "\tfont-variant: normal;"
            + "}"
            + "body "
            + "{"
            + "font-size: " + getBodyFontSize() + "px;"
            + "font-family: 'Source Sans Pro',Droid, sanserif, sans;"
            + "}</style>"
            + "<script>window.onresize = function(e) { " + objectName + ".onresize(document.getElementById('c').scrollHeight); };window.onload = window.onresize;</script>"
            + "</head>"
            + "<body><div id='c'><p style='font-size:" + Integer.toString(fontPercent) + "%;color:"
            + res.getString(R.string.colorP) + ";'>"
            + res.getString(R.string.settings_example_text) + "</p></div></body></html>";

      return htmlTemplate;
   }

   @Override
   public Boolean isHistoryEnabled() {
      return true;
   }

   @Override
   public String getBorderColor(boolean multiDictionaryMode) {
      return multiDictionaryMode ? "#E66000" : "black";
   }

   @Override
   public boolean supportsNightMode() {
      return false;
   }

   @Override
   public boolean hasExtraMenu() {
      return false;
   }

   /**
    * Returns null when both translation fields are empty, so callers must treat null as no label.
    * Extra field 2 appears bold in orange. Extra field 3 is read only when the item has a second
    * translation; it follows in brown after a single space. The first span can cover the whole
    * builder because the translation is its only content at that point.
    */
   @Override
   public CharSequence getItemLabel(WordItem item, Context ctx) {
      SpannableStringBuilder res = null;

      String translation = item.getExtraField(2);
      String reversedTranslation = item.hasSecondTranslation() ? item.getExtraField(3) : null;

      if (!TextUtils.isEmpty(translation) || !TextUtils.isEmpty(reversedTranslation)) {
         res = new SpannableStringBuilder();

         if (!TextUtils.isEmpty(translation)) {
            res.append(DictionaryAdapter.styleText(translation, ctx, false, true));
            res.setSpan(new ForegroundColorSpan(Color.rgb(0xe6, 0x60, 0x00)), 0, res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }

         if (!TextUtils.isEmpty(translation) && !TextUtils.isEmpty(reversedTranslation)) {
            res.append(DictionaryAdapter.styleText(" ", ctx, false, true));
         }

         if (!TextUtils.isEmpty(reversedTranslation)) {
            int pos = res.length();
            res.append(reversedTranslation);
            res.setSpan(new ForegroundColorSpan(Color.rgb(0x9f, 0x52, 0x1a)), pos, res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
      }

      return res;
   }

   /**
    * Replaces the font size placeholders with point sizes scaled by the brand factor. The pattern
    * keeps at most two decimals, and the English symbols always give a dot separator. A factor of
    * 1.5 turns 16 into "24" and 26 into "39"; a factor of 1.333 turns 16 into "21.33".
    */
   @Override
   public String postProcessHtml(String pageText) {
      final double coeff = AppUtils.getDefaultBrandScale();
      if (decimalFormat == null)
         decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));

      pageText = pageText.replace("%FONT_SIZE_NORMAL_PT%", decimalFormat.format(16 * coeff));
      pageText = pageText.replace("%FONT_SIZE_H1_PT%", decimalFormat.format(26 * coeff));
      pageText = pageText.replace("%FONT_SIZE_H2_PT%", decimalFormat.format(18 * coeff));
      pageText = pageText.replace("%FONT_SIZE_H3_PT%", decimalFormat.format(16 * coeff));
      pageText = pageText.replace("%FONT_SIZE_MENU_PT%", decimalFormat.format(14 * coeff));

      return pageText;
   }

   /**
    * Copies the inherited handlers in order, leaving out any of type BUFFER.
    */
   @Override
   public Collection<InputHandler> getWordListItems(WordsActivity activity, CoreController ctl, PanelCallback quiz) {
      Collection<? extends InputHandler> unfiltered = super.getWordListItems(activity, ctl, quiz);
      Collection<InputHandler> filtered = new ArrayList<InputHandler>(unfiltered.size());
      for (InputHandler ih : unfiltered) {
         if (ih.getType() != SearchType.BUFFER) {
            filtered.add(ih);
         }
      }

      return filtered;
   }

   @Override
   public List<SearchType> getSearchTypes(WordsActivity activity) {
      return Arrays.asList(SearchType.HEADWORD, SearchType.CONTENTS);
   }

   /**
    * Asks for confirmation first, and the store is cleared only from the dialog's callback. The
    * activity is cast, so it must also be a FragmentActivity.
    */
   @Override
   public void clearHistory(ActionBarActivity activity, final HistoryStore historyStore) {
      DialogFactory.showDialog((FragmentActivity) activity, ResourceUtils.getStringByName("history_clear_dialog_msg_header"),
         (CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_all"), new Runnable() {
            @Override
            public void run() {
               historyStore.clearAll();
            }
         });
   }

   /**
    * The inherited menu has to be built first, because the direction item is looked up in it and
    * then hidden.
    */
   @Override
   public void createOptionsMenu(WordsActivity activity, Menu menu, CoreController ctl, ListNavigator l) {
      super.createOptionsMenu(activity, menu, ctl, l);
      menu.findItem(R.id.direction).setVisible(false);
   }

   @Override
   public Set<Integer> getHiddenBlocks() {
      return flaggedIndices;
   }

   public boolean isMultiDictionary() {
      return true;
   }

   @Override
   public List<Component.ComponentType> getMorphologyComponentTypes() {
      return Arrays.asList(Component.ComponentType.WORDFORM);
   }

   public boolean supportsWordForms() {
      return true;
   }

   @Override
   public String[] getLicenseProviderPackages() {
      return new String[]{"com.oup.elt.oald9", "com.oxford.oald.common.gp", "com.oxford.oald.common.ac", "com.evrivo.oald",
            "jp.ne.biglobe.oald8.az", "jp.ne.biglobe.oald8.gp", "com.evrivo.reg.oald"};
   }

   @Override
   public FavoritesActivity.SortOrder getDefaultSortOrder() {
      return FavoritesActivity.SortOrder.ALPHABET_SORT_ASC;
   }

   @Override
   public void prepare(Context ctx) {
   }

   @Override
   public boolean isSpecialItem(WordItem wi) {
      return true;
   }

   /**
    * Maps placeholder tokens to drawable ids; the TreeMap keeps the keys in sorted order.
    */
   @Override
   public Map<String, Integer> getLanguageIcons(Context ctx) {
      Map<String, Integer> res = new TreeMap<String, Integer>();
      res.put("[icon_abc]", R.drawable.contents);
      res.put("[icon_contents]", R.drawable.icn_search_headword);
      res.put("[icon_history]", R.drawable.drawer_history);
      return res;
   }

   /**
    * Builds HTML from markup block 20 for main-list items and from block 0 otherwise, with one
    * styled fragment per run that has non-null text. Italic runs get the color #303880, the same
    * color used for activated rows; other runs carry no color. Both cache loaders run first
    * because the style table is indexed by each run's markup value.
    */
   @Override
   public String getWordListName(WordItem wi) {
      ensureTypeIds();
      ensureStyles();

      final int curBlock = (wi.getRealListId() == mainTypeId) ? 20 : 0;
      int cnt = wi.getMarkupCount(curBlock);
      StringBuilder res = new StringBuilder(100);
      for (int ii = 0; ii < cnt; ++ii) {
         String text = wi.getMarkupText(curBlock, ii);
         if (text == null)
            continue;
         SldStyleInfo style = styles.get(wi.getMarkupValue(curBlock, ii));
         String subcolor = null;
         if (style.isItalic()) {
            subcolor = "#303880";
         }
         res.append(buildStyledHtml(text, style.isItalic(), subcolor));
      }

      return res.toString();
   }

   /**
    * Accessor items are shown as folders, with only the folder title and the gray folder icon
    * visible. Other items show their styled text and, when getItemLabel gives non-empty text, a
    * translation line. Views used only by the other kind of item are hidden first, so they are not
    * left visible.
    */
   @Override
   public void bindListItem(ItemViewHolder holder, WordItem item, CursorWordListAdapter adapter) {
      View[] hideViews;
      if (WordItem.isAccessor((Object) item)) {
         hideViews = new View[]{holder.textView, holder.rightIconView, holder.text2View, holder.text3View, holder.topIconView};
      } else {
         hideViews = new View[]{holder.folderView, holder.rightIconView, holder.topIconView, holder.leftIconView};
      }

      for (View v : hideViews) {
         v.setVisibility(View.GONE);
      }

      if (!WordItem.isAccessor((Object) item)) {
         // Passes a null dictionary; getItemText does not read that argument.
         holder.textView.setText(getItemText(item, adapter.activity, null));
         holder.textView.setVisibility(View.VISIBLE);

         CharSequence translationText = getItemLabel(item, adapter.activity);
         if (!TextUtils.isEmpty(translationText)) {
            holder.text2View.setText(translationText);
            holder.text2View.setVisibility(View.VISIBLE);
         } else {
            holder.text2View.setVisibility(View.GONE);
         }

         holder.text3View.setVisibility(View.GONE);
      } else {
         holder.folderView.setText(item.getHeadword());
         holder.folderView.setVisibility(View.VISIBLE);

         holder.leftIconView.setImageResource(R.drawable.icn_gray_folder);
         holder.leftIconView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public boolean isMenuLayout(Configuration config) {
      return true;
   }

   /**
    * Running heads require search suggestions, either no listener or a listener in auto-play mode,
    * an item from a secondary list, and an item that is neither external nor skipped.
    */
   @Override
   public boolean shouldShowRunningHeads(WordItem wi, Pair<WordItem, WordItem> paragonVariants, CoreController ctl) {
      return hasSearchSuggestions() && (ctl.getListener() == null || ctl.getListener().isAutoPlay()) && ctl.isInSecondaryLists(wi.getRealListId())
             && !wi.isExternal() && !wi.skipped;
   }
}
