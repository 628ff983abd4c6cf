/*
 * Supplies the brand-specific behaviour of a dictionary app by overriding AppBranding hooks.
 * Static tables tie four component ids to a language and a sound database name, and tie a discount
 * key to an availability check. The constructor requires exactly one catalog product and fills
 * those tables. HTML font-size placeholders are replaced with scaled point sizes. A show/hide
 * switch for "my view" blocks keeps its state in default SharedPreferences, and buildSwitchBlock
 * and saveSwitchStates read that state. prepare imports favourites from an XML asset on a
 * background thread and reports the outcome through importer callbacks.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.FontHelper;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.SettingsMyViewFragment;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.catalog.ProductDiscount;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.drawer.UpgradeDrawerMenu;
import com.evrivo.branding.drm.DrmMigrationChecker;
import com.evrivo.branding.favourites.FavouritesImporter;
import com.evrivo.branding.favourites.FavouritesXmlParser;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.core.Language;
import com.evrivo.core.LookupManager;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.preferences.Preferences;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.IdentifiedBlock;
import com.evrivo.translation.block.ParagraphBlock;
import com.evrivo.translation.html.HtmlRenderer;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class OaldBranding extends AppBranding {
  /**
   * Preference key for the block switch state in default SharedPreferences; assigned in the static
   * initializer.
   */
  private static String switchStateKey;
  /**
   * Maps each component id to its sound language, with two ids per language; getSoundLanguage
   * looks ids up here.
   */
  public static final Map<String, Language> dictionaryLanguages = new HashMap<String, Language>();
  static {
    dictionaryLanguages.put("5499", Language.English_British);
    dictionaryLanguages.put("549B", Language.English_American);
    dictionaryLanguages.put("549A", Language.English_British);
    dictionaryLanguages.put("549C", Language.English_American);
    switchStateKey = "KEY_SWITCH_BUTTON_STATE";
  }

  /**
   * Maps each HTML placeholder token to its base point size; scaledFontSizes multiplies these
   * values, and the map itself is never changed after construction.
   */
  private HashMap<String, Integer> fontSizes2 = new HashMap<String, Integer>();
  /**
   * Values stored under switchStateKey; readSwitchState falls back to stateOn when nothing is
   * stored.
   */
  private static int stateOn = 1;
  private static int stateOff = 0;
  /**
   * Integers written into switch block state arrays and JSON, standing for a shown (1) or hidden
   * (0) block.
   */
  private static int trueValue = 1;
  private static int falseValue = 0;
  /**
   * Worker started by prepare; isFavouritesLoading and stopFavouritesLoading read and clear it.
   */
  private Thread favouritesThread;
  /**
   * Static, and filled by the constructor, so each construction puts the same four keys again.
   */
  public static final Map<String, String> soundDbNames = new HashMap<String, String>();
  public static final Map<String, Callable<Boolean>> availabilityChecks = new HashMap<String, Callable<Boolean>>();

  /**
   * Span that opens the upgrade dialog; it casts the clicked view's context, so the text must sit
   * inside a FragmentActivity.
   */
  private static class UpgradeLinkSpan extends ClickableSpan {
    @Override
    public void onClick(View view) {
      showUpgradeDialog((FragmentActivity) view.getContext());
    }
  }

  /**
   * Resolves the view id from its name at runtime; getIdentifier returns 0 for an unknown name, so
   * the method returns null then, and also when the view is not a TextView.
   */
  private TextView findTextView(View parentView, String stringIdName) {
    TextView res = null;
    int id = LaunchApplication.getAppResources().getIdentifier(stringIdName, "id", LaunchApplication.getInstance().getPackageName());
    if (id > 0) {
      View view = parentView.findViewById(id);
      res = (view instanceof TextView) ? ((TextView) view) : null;
    }
    return res;
  }

  /**
   * Truncates through the int cast: at scale 1.25, H1 gives 26 * 1.25 = 32.5, stored as "32", and
   * NORMAL gives 20.
   */
  private Map<String, String> scaledFontSizes(float scale) {
    HashMap<String, String> res = new HashMap<String, String>();
    for (String key : fontSizes2.keySet()) {
      res.put(key, String.valueOf((int) (fontSizes2.get(key) * scale)));
    }
    return res;
  }

  /**
   * Throws IllegalStateException unless the catalog holds exactly one product and every flagged
   * component is stored as required.
   */
  protected OaldBranding() {
    fontSizes2.put("%FONT_SIZE_H1_PT%", 26);
    fontSizes2.put("%FONT_SIZE_H2_PT%", 18);
    fontSizes2.put("%FONT_SIZE_H3_PT%", 16);
    fontSizes2.put("%FONT_SIZE_NORMAL_PT%", 16);
    fontSizes2.put("%FONT_SIZE_MENU_PT%", 14);

    // The publisher is used only to build the error messages.
    DictionaryVendors.Publisher publisher = DictionaryVendors.Publisher.parse(ProductCatalog.getInstance().getBrand());

    ArrayList<Product2> products = ProductCatalog.getInstance().getProducts2();
    if (products.size() != 1) {
      throw new IllegalStateException(publisher.toString() + " must contain only one product in catalog");
    }
    Product2 product = products.get(0);
    // Only the phrase bases may be stored outside the assets
    for (Component d : product.getItemsByFlag(true)) {
      // Components 549A and 549C are exempt; any other flagged component whose download status is
      // not ASSETS aborts construction.
      if (BaseDownloadManager.getInstance().getStatus(product, d) != BaseDownloadManager.DownloadState.ASSETS
              && !(Arrays.asList("549A", "549C").contains(d.getId()))) {
        throw new IllegalStateException(publisher.toString() + " '" + d.getId() + "' base must be stored in assets ");
      }
    }
    // Names come from string resources looked up by name.
    soundDbNames.put("5499", ResourceUtils.getStringByName("oald_sound_db_headwords_en_gb"));
    soundDbNames.put("549B", ResourceUtils.getStringByName("oald_sound_db_headwords_en_us"));
    soundDbNames.put("549A", ResourceUtils.getStringByName("oald_sound_db_phrases_en_gb"));
    soundDbNames.put("549C", ResourceUtils.getStringByName("oald_sound_db_phrases_en_us"));

    // Discount key 12411 is available only when a migrated purchase exists.
    availabilityChecks.put("12411", new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return DrmMigrationChecker.hasAnyPurchase();
      }
    });
  }

  /**
   * A null translation list counts as not hidden; only a non-empty list hides the item.
   */
  public boolean isHidden(WordItem wordItem) {
    return wordItem.getTranslations() != null && !wordItem.getTranslations().isEmpty();
  }

  @Override
  public boolean loadDictionary(Dictionary d, Context context, String s) {
    return false;
  }

  public static void showUpgradeDialog(FragmentActivity activity) {
    DialogFactory.showDialog(activity, (CharSequence) ResourceUtils.getStringByName("drawer_oald8_upgrade_steps"));
  }

  @Override
  public boolean showsHistory() {
    return true;
  }

  @Override
  public boolean isSearchEnabledFlag() {
    return true;
  }

  public boolean hasStoreLink() {
    return false;
  }

  @Override
  public EnumSet<SettingsFragment.SettingsFeature> getSettingsAdjustments() {
    // Three features are always present; the analytics adjustment and its privacy-policy entry are
    // added only when the SHOW_SETTINGS start action is enabled.
    EnumSet<SettingsFragment.SettingsFeature> features =
            EnumSet.of(SettingsFragment.SettingsFeature.HIGHLIGHT,
                    SettingsFragment.SettingsFeature.MY_VIEW,
                    SettingsFragment.SettingsFeature.EXAMPLES_SPEAKERS);
    if (FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_SETTINGS)) {
      features.add(SettingsFragment.SettingsFeature.GA_ADJUSTMENT);
      features.add(SettingsFragment.SettingsFeature.PRIVACY_POLICY_AFTER_GA_ADJUSTMENT);
    }
    return features;
  }

  @Override
  public boolean isSearchHistoryEnabled() {
    return false;
  }

  @Override
  public String getImageStub() {
    return "file:///android_asset/img/img-ext-stub.png";
  }

  @Override
  public boolean showsDownloadAll() {
    return false;
  }

  @Override
  public boolean isPrintEnabled() {
    return true;
  }

  @Override
  public Pair<NavDrawerController.PendingAction, String> getCatalogHeader() {
    // Null means no header action. The congratulation dialog is requested only in demo mode when a
    // purchase exists.
    if (LaunchApplication.isDemoMode()) {
      SharedPreferences prefs = LaunchApplication.getInstance().getSharedPreferences("oald9_specs", Context.MODE_PRIVATE);
      if (!prefs.getBoolean("CONGRATULATION_DIALOG_SHOWED", false) && DrmMigrationChecker.hasAnyPurchase()) {
        // The flag is committed before returning, so the dialog is returned at most once; later
        // calls fall through to null.
        prefs.edit().putBoolean("CONGRATULATION_DIALOG_SHOWED", true).commit();
        return new Pair(NavDrawerController.PendingAction.SHOW_DIALOG, ResourceUtils.getStringByName("congratulation_oald9_discount"));
      }
    }
    return null;
  }

  @Override
  public boolean isPaidSupported() {
    return !LaunchApplication.isDemoMode();
  }

  @Override
  public List<Component> filterComponents(List<Component> list) {
    // Sorts the given list in place by position in this order; an unknown id has index -1 and
    // sorts first. For example [549C, X, 5499] becomes [X, 5499, 549C].
    final List<String> vendorsOrder = Arrays.asList("5499", "549B", "549A", "549C");
    Collections.sort(list, new Comparator<Component>() {
      @Override
      public int compare(Component d1, Component d2) {
        return vendorsOrder.indexOf(d1.getId()) - vendorsOrder.indexOf(d2.getId());
      }
    });
    return list;
  }

  @Override
  public boolean hasFeature(int keyCode) {
    // Only key code 103 is reported as supported.
    if (keyCode == 103) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String postProcessHtml(String html) {
    // Each placeholder is matched as a regex, in which % and _ are literal. At scale 1.0,
    // %FONT_SIZE_H1_PT% becomes 26.
    Map<String, String> fontSizes = scaledFontSizes(AppUtils.getDefaultBrandScale());

    for (String key: fontSizes.keySet()) {
      html = html.replaceAll(key, fontSizes.get(key));
    }

    return html;
  }

  @Override
  public String getBackgroundColorHex() {
    return "#F0F0F2";
  }

  @Override
  public float getBaseTextSize() {
    return 26;
  }

  @Override
  public void clearHistory(final ActionBarActivity activity, final HistoryStore store) {
    // The history is cleared only by the confirm runnable, after the user accepts the dialog.
    DialogFactory.showDialog((FragmentActivity) activity,
            ResourceUtils.getStringByName("history_clear_dialog_msg_header"),
            (CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_all"),
            (Runnable) new Runnable() {
              @Override
              public void run() {
                store.clearAll();
              }
            });
  }

  @Override
  public boolean isSubscriptionOnly() {
    return true;
  }

  /**
   * With no stored value the state is stateOn, so a fresh install starts with the collapse icon.
   */
  private int readSwitchState() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance());
    return prefs.getInt(switchStateKey, stateOn);
  }

  @Override
  public List<BrandSpecs.BlockState> parseSwitchBlocks(JSONObject json) {
    // Builds a one-element list, passing trueValue as the shown value and falseValue as the hidden
    // value.
    BrandSpecs.BlockState srcState = buildSwitchBlock(json, trueValue, falseValue);
    List<BrandSpecs.BlockState> srcStates = new ArrayList<BrandSpecs.BlockState>(1);
    srcStates.add(srcState);
    return srcStates;
  }

  @Override
  public boolean isDiscountApplicable(String key, ProductDiscount.DiscountData data) {
    // An unknown key yields a null callable, and the exception thrown by calling it is caught, so
    // the result is false. Any exception thrown by a check also gives false.
    Callable<Boolean> callable = availabilityChecks.get(key);
    boolean res = false;

    try {
      res = callable.call();
    } catch (Exception e) {
    }

    return res;
  }

  @Override
  protected BrandSpecs.BlockState buildSwitchBlock(JSONObject json, int state, int hideBlocksValue) {
    boolean isEmpty = true;

    JSONArray[] arrays = new JSONArray[2];
    arrays[0] = json.optJSONArray("blocks");
    arrays[1] = json.optJSONArray("controls");

    // A single non-empty array, blocks or controls, is enough to mark the JSON as non-empty.
    for (int i = 0; i < arrays.length; i ++) {
      if (arrays[i].length() > 0) {
        isEmpty = false;
        break;
      }
    }

    List<Integer> thematics = SettingsMyViewFragment.enabledIds();
    // With no enabled thematics there is nothing to hide, so the block is treated as empty.
    if (thematics.isEmpty()) {
      isEmpty = true;
    }

    boolean hasHiddenBlocks = false;
    // Skipped when empty. A missing "thematic" reads as 0. With enabled ids [3, 5] and block
    // thematics [1, 5], hasHiddenBlocks becomes true.
    for (int i = 0; !isEmpty && i < arrays[0].length(); i++) {
      JSONObject jsonObject = arrays[0].optJSONObject(i);
      int thematic = jsonObject.optInt("thematic");
      hasHiddenBlocks |= thematics.contains(thematic);
    }

    if (isEmpty || !hasHiddenBlocks) {
      return new BrandSpecs.BlockState(false, 0, 0, null, null);
    } else {
      // On gives the collapse icon and fills with state; off gives the expand icon and fills with
      // hideBlocksValue.
      int switchState = readSwitchState();
      if (switchState == stateOn) {
        return new BrandSpecs.BlockState(true, R.drawable.icn_hideblock_collapse,
                R.id.switchblock_collapse, filledInts(state), getDefaultBlockFlags());
      } else {
        return new BrandSpecs.BlockState(true, R.drawable.icn_hideblock_expand,
                R.id.switchblock_expand, filledInts(hideBlocksValue), getDefaultBlockFlags());
      }
    }
  }

  @Override
  public void fillDemoMessages(View view) {
    Context context = view.getContext();
    Typeface typeface = FontManager.getDefaultTypeface(view.getContext());

    // Each message view is optional; a view that cannot be found is skipped.
    TextView message3 = findTextView(view, "message3");
    if (message3 != null) {
      // The restore-purchases label is inserted as the format argument.
      message3.setText(context.getString(R.string.demo_entry_buy_info_part3, AppUtils.getRestorePurchasesLabel(context)));
      FontHelper.TypefaceApplier.applyTypeface(message3, typeface);
    }

    TextView message4 = findTextView(view, "message4");
    if (message4 != null) {
      // The movement method lets the span receive taps, and the transparent highlight stops the
      // link from tinting when pressed.
      message4.setHighlightColor(Color.TRANSPARENT);
      message4.setMovementMethod(LinkMovementMethod.getInstance());
      String text4 = ResourceUtils.getStringByName("demo_entry_buy_info_part4");
      String linkText = ResourceUtils.getStringByName("demo_entry_part4_oald_upto_9_link");
      // The placeholder is replaced by the link text first, and indexOf then finds its first
      // occurrence, which the span covers.
      text4 = text4.replace("%oald_8_upto_9%", linkText);
      SpannableStringBuilder builder = new SpannableStringBuilder(text4);
      int startIndex = text4.indexOf(linkText);
      int endIndex = startIndex + linkText.length();
      builder.setSpan(new UpgradeLinkSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      message4.setText(builder);
      FontHelper.TypefaceApplier.applyTypeface(message4, typeface);
    }
  }

  @Override
  public NavDrawerController createDrawerController(MainNavDrawerActivity navDrawerActivity, View drawerView) {
    return new UpgradeDrawerMenu(navDrawerActivity, drawerView);
  }

  @Override
  public BrandSpecs.OpenMode getOpenMode(DrawerMenuItem item, Activity activity, boolean flag, Class<?> targetClass) {
    // Only the SETTINGS item opens as a child activity; other items use the inherited choice.
    return DrawerMenuItem.SETTINGS == item ? BrandSpecs.OpenMode.AS_CHILD_ACTIVITY : super.getOpenMode(item, activity, flag, targetClass);
  }

  @Override
  public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName fontName, boolean isBold, boolean isItalic, boolean isUnderline) {
    // The Augean font name maps to the AUGEAN family; any other name maps to the default sans
    // family.
    if (fontName == SldStyleInfo.FontName.eFontName_Augean) {
      return FontManager.resolveFont(FontManager.FontFamily.AUGEAN.fontName, isBold, isItalic, isUnderline);
    } else {
      return FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, isBold, isItalic, isUnderline);
    }
  }

  @Override
  public boolean canChangeDictionary(Product2 product2) {
    // True only in full mode, with a known purchase type, and when the main dictionary base is in
    // assets or downloaded.
    PurchaseType group = PurchaseType.typeOf(product2);
    boolean isPurchased = PurchaseType.UNKNOWN != group;
    BaseDownloadManager.DownloadState state = BaseDownloadManager.getInstance().getStatus(product2, product2.getDictionary(false));
    return LaunchApplication.isFullMode() && isPurchased &&
            (state == BaseDownloadManager.DownloadState.ASSETS || state == BaseDownloadManager.DownloadState.DOWNLOADED);
  }

  @Override
  public RestoreManager.MigrationTask createMigrationTask(Context context, RestoreManager.MigrationTask.MigrationCallback callback) {
    return new DrmMigrationChecker(context.getApplicationContext(), callback);
  }

  @Override
  public boolean isFontSettingsSeparate() {
    return false;
  }

  @Override
  public boolean isOfflineAvailable() {
    return true;
  }

  public boolean isLoginRequired() {
    return false;
  }

  @Override
  public void showMoreApps(Activity activity) {
    AppUtils.openPublisherApps("Oxford+University+Press+ELT.", activity);
  }

  @Override
  public boolean supportsNightMode() {
    return false;
  }

  @Override
  public float getTextScale(boolean useTabletScale, int languageNameIdx) {
    // Converts a percentage to a factor: 100 gives 1.0 and 120 gives 1.2. The tablet flag does not
    // affect the result.
    return languageNameIdx / 100f;
  }

  @Override
  public String getEmptyHtml() {
    // The mask removes the alpha byte, so 0xFF1A2B3C is formatted as "#1A2B3C" inside a CSS border
    // declaration.
    int actionBarColor = LaunchApplication.getAppResources().getColor(R.color.action_bar_background) & 0x00ffffff;
    return "border: 1px solid " + String.format("#%06X", actionBarColor) + ";";
  }

  @Override
  public float getSubFontSize() {
    // With a body size of 21 this gives 21 * 0.45 = 9.45.
    return getBodyFontSize() * (getSubFontPercent() / 100f);
  }

  @Override
  public float getSuperFontSize() {
    // 21 * 2.0 = 42.0.
    return getBodyFontSize() * (getSuperFontPercent() / 100f);
  }

  @Override
  public int getSubFontPercent() {
    return 45;
  }

  @Override
  public int getSuperFontPercent() {
    return 200;
  }

  @Override
  public int getStartPage() {
    return 2;
  }

  @Override
  public Map<String, Integer> getLanguageIcons(Context context) {
    // A TreeMap keeps the icon keys sorted.
    Map<String, Integer> m = new TreeMap<String, Integer>();

    m.put("[SIMPLE_SEARCH]", R.drawable.icn_search_headword);
    m.put("[FULLTEXT_SEARCH]", R.drawable.icn_search_fts);
    m.put("[HISTORY_ICON]", R.drawable.icn_history_dark);
    m.put("[MYVIEW_ICON]", R.drawable.icn_tb_hideblock_collapse);
    m.put("[MYVIEW_ICON_CRESCENT]", R.drawable.icn_tb_hideblock_expand);


    return m;
  }

  public boolean isPremiumBannerShown() {
    return true;
  }

  @Override
  protected boolean[] getDefaultBlockFlags() {
    // Seventeen flags that default to false; captured states overwrite indexes 0 to 16, and
    // captured indexes beyond that are ignored.
    boolean[] toggles = new boolean[17];
    SparseArray<Boolean> diff = SettingsMyViewFragment.captureStates();

    for (int i = 0; i < toggles.length; i++) {
      Boolean value = diff.get(i);
      if (value != null) {
        toggles[i] = value;
      }
    }
    return toggles;
  }

  @Override
  public String getImageStyle() {
    return " style='vertical-align: text-bottom;' ";
  }

  @Override
  public BrandSpecs.BrandCallbacks createDictionaryLoader(Context context, Dictionary dictionary) {
    return new FavouritesImporter(context, dictionary);
  }

  @Override
  protected DefaultHandler createXmlHandler(BrandSpecs.BrandCallbacks callbacks, Dictionary dictionary) {
    return new FavouritesXmlParser(callbacks, dictionary);
  }

  @Override
  public void bindWordViewHolder(ItemViewHolder holder, WordItem wordData, Context context, CoreController coreController, ResultListener resultListener, CharSequence preparedTitle, CharSequence realHeadword) {
    // The title falls back from preparedTitle to realHeadword to the word's headword. Sound is
    // bound only when the word's group maps to a known list.
    holder.textView.setTextColor(LaunchApplication.getAppResources().getColor(R.color.words_list_label_color));

    holder.listId = wordData.getRealListId();
    holder.key = wordData.getGroup();

    holder.text1View.setVisibility(View.VISIBLE);
    // This is hidden again below whenever preparedTitle is null.
    holder.text1View.setText(realHeadword);

    holder.position = wordData.getRank();
    updateVisibility(wordData, holder);
    if (coreController.getDictionaries().findListId(wordData.getGroup()) != null) {
      holder.bindSound(resultListener, wordData);
    }

    if (preparedTitle != null) {
      holder.textView.setText(preparedTitle);
    } else {
      holder.text1View.setVisibility(View.GONE);
      holder.text2View.setVisibility(View.GONE);
      if (realHeadword != null) {
        holder.textView.setText(realHeadword);
      } else {
        holder.textView.setText(wordData.getHeadword());
      }
    }
  }

  @Override
  public boolean isSpecialItem(WordItem wordItem) {
    // A null item counts as special.
    return wordItem == null || wordItem.hasHistory;
  }

  @Override
  public HtmlRenderer.ElementFilter getTranslationStyle() {

    // Both speaker preferences are read once, when the filter is created, so later changes need a
    // new filter.
    return new HtmlRenderer.ElementFilter() {
      private final boolean bre = Preferences.getBoolean("key_speaker_bre");
      private final boolean name = Preferences.getBoolean("key_speaker_name");

      @Override
      public boolean accept(ParagraphBlock e) {
        // Rejects 549A paragraphs when the bre flag is set and 549C paragraphs when the name flag
        // is set.
        return !(bre && "549A".equals(e.style)) && !(name && "549C".equals(e.style));
      }
    };
  }

  @Override
  public int getBodyFontSize() {
    return 21;
  }

  @Override
  public String getFontSampleHtml(String interfaceName, int fontSizePercent) {
    Resources res = LaunchApplication.getAppResources();
    // Writes the inherited htmlTemplate field. The page calls interfaceName.onresize with the
    // content height on load and on every resize, so that name must be a JavaScript object the
    // page can reach.
    htmlTemplate =
            "<html><head>" +
                    "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                    "<style>html{-webkit-text-size-adjust:none;} body,div,p{margin:0;padding:0;offset:0;outline:0;}" +
                    "@font-face {\tfont-family: 'Source Sans Pro';\tsrc: url('file:///android_asset/fonts/SourceSansPro.ttf');\tfont-weight: normal;\tfont-style: normal;\tfont-variant: normal;}\n\t  " +
                    "@font-face {\tfont-family: 'Source Sans Pro';\tsrc: url('file:///android_asset/fonts/SourceSansPro-It.ttf');\tfont-weight: normal;\tfont-style: italic;\tfont-variant: normal;}\n\t  " +
                    "@font-face {\tfont-family: 'Source Sans Pro';\tsrc: url('file:///android_asset/fonts/SourceSansPro-Bold.ttf');\tfont-weight: bold;\tfont-style: normal;\tfont-variant: normal;}\n\t  " +
                    "@font-face {\tfont-family: 'Source Sans Pro';\tsrc: url('file:///android_asset/fonts/SourceSansPro-BoldIt.ttf');\tfont-weight: bold;\tfont-style: italic;\tfont-variant: normal;}" +
                    "body {font-size: 8pt;font-family: 'Source Sans Pro',Droid, sanserif, sans;}" +
                    "</style>" +
                    "<script>window.onresize = function(e) { " + interfaceName + ".onresize(document.getElementById('c').scrollHeight); };" +
                    "window.onload = window.onresize;" +
                    "</script>" +
                    "</head>" +
                    "<body>" +
                    "<div id='c'><p style='font-size:%FONT_SIZE_NORMAL_PT%pt;color:" + res.getString(R.string.colorP) + ";'>" +
                    res.getString(R.string.settings_example_text) +
                    "</p></div>" +
                    "</body></html>";

    // The scale comes from getTextScale, so 100 percent renders at the base 16pt. Only the NORMAL
    // placeholder appears in the template, so the other keys replace nothing.
    Map fontSizes = scaledFontSizes(BrandSpecs.getInstance().getTextScale(false, fontSizePercent));
    for (String key : (Iterable<String>) fontSizes.keySet()) {
      htmlTemplate = htmlTemplate.replaceAll(key, (String) fontSizes.get(key));
    }

    return htmlTemplate;
  }

  @Override
  public String getSoundLanguage(String group, String dictionaryId) {
    // Ignores the group and looks only at the four known dictionary ids.
    return dictionaryLanguages.get(dictionaryId).getCode();
  }

  @Override
  public boolean isFirstMyViewShow() {
    // Returns true only on the first call; the flag is cleared straight away.
    final boolean firstShow = Preferences.getBooleanWithDefault("KEY_FIRST_DLG_MYVIEW_SHOW", true);
    if (firstShow) {
      Preferences.getPreferences().edit().putBoolean("KEY_FIRST_DLG_MYVIEW_SHOW", false).commit();
    }

    return firstShow;
  }

  @Override
  public Spannable buildPriceSpan(Context context, PurchaseType.PriceDiscount priceDiscount) {
    Spannable spannable;
    // An empty price shows the no-price text. A positive discount returns a struck-through title.
    // Otherwise the plain display price is shown.
    if (priceDiscount.price == PurchaseType.Price.EMPTY) {
      spannable = new SpannableString(ResourceUtils.getStringByName("demo_head_buy_no_price"));
    } else if (priceDiscount.discountPercent > 0) {
      return TextFormatter.buildStrikethroughTitle(priceDiscount, 11);
    } else {
      spannable = new SpannableString(priceDiscount.price.display);
    }
    return spannable;
  }

  @Override
  public WordItem resolveWordItem(DictionarySet dictionarySet, WordItem wordItem, int dictId, CoreController coreController) {
    return coreController.fetchWordItem(wordItem);
  }

  @Override
  public String getSoundLanguageName(Component component) {
    return soundDbNames.get(component.getId());
  }

  @Override
  public String getEngineKey(Language language, String dictGroup) {
    // Joins the group and the language name with a colon, as in "G:name".
    return dictGroup + ":" + language.getName();
  }

  @Override
  public int getSnackbarActionColor(Resources res) {
    return res.getColor(R.color.words_list_misc_color);
  }

  @Override
  public String getBorderColor(boolean isAudioBtn) {
    return "#808287";
  }

  @Override
  public Dictionary getDefaultDictionary() {
    // Requires an active product. Opens a new engine for the current product, and a false result
    // or any exception becomes an IllegalStateException naming the current base.
    if (getFirstActiveProduct() == null) {
      throw new IllegalStateException("Cant init dictionary for favourites import if ProductForEveryAutoStart unavailable ");
    }

    Product2 product = LaunchApplication.getCurrentProduct();
    final LaunchApplication launchApplication = LaunchApplication.getInstance();
    final JNIEngine engine = new JNIEngine();
    try {
      if (!DictionaryLoader.openEngineFor(launchApplication, LaunchApplication.getCurrentProduct(), true, null, engine)) {
        // Thrown inside the try, so it is caught and rethrown with the base name.
        throw new IllegalStateException();
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cant open word base : " + LaunchApplication.getCurrentBase(), e);
    }

    LookupManager lookupManager = null;
    // A lookup manager is created, then disabled, only when one is available for the product;
    // without it the dictionary gets null slots.
    if (DictionaryLoader.isAvailableForProduct(product)) {
      lookupManager = new LookupManager(launchApplication, product);
      lookupManager.disable();
    }

    return new Dictionary(launchApplication, engine, lookupManager == null ? null : lookupManager.getSlots(), null, "oald9 fav");
  }

  @Override
  public int findWordIndex(Dictionary d, String query) {
    int wordIdx;
    // A sorted list tries the dictionary index first and falls back to the engine's text search on
    // a negative result; an unsorted list goes straight to the engine.
    if (d.isSortedList(d.getCurrentListId())) {
      wordIdx = d.findIndex(query);
      if (wordIdx < 0) {
        wordIdx = d.getEngine().findWordByText(query, false);
      }
    } else {
      wordIdx = d.getEngine().findWordByText(query, false);
    }
    return wordIdx;
  }

  @Override
  public void notifyFolderSaved(Context context, boolean isCompleted) {
    // The same toast appears whether or not the save completed.
    ToastUtils.showMessageToast(context, ResourceUtils.getStringByName("toast_info_favorites"));
  }

  @Override
  public void prepare(final Context context) {
    // Does nothing once favourites are initialized or while a worker is still alive, so two
    // imports never run at once.
    if (this.isFavoritesInitialized() || this.isFavouritesLoading()) {
      return;
    }

    final Dictionary dictionary = getDefaultDictionary();
    // The importer comes from the BrandSpecs singleton. beginImport runs on the caller's thread
    // before the worker starts.
    final BrandSpecs.BrandCallbacks importer = BrandSpecs.getInstance().createDictionaryLoader(context, dictionary);
    importer.beginImport();
    favouritesThread = new Thread() {
      @Override
      public void run() {
        long start = System.currentTimeMillis();
        Context context = importer.getContext();
        Dictionary dictionary = importer.getDictionary();
        InputStream in = null;
        try {
          in = context.getAssets().open("favourites/TopicSearch.xml", 2);
          SAXParserFactory factory = SAXParserFactory.newInstance();
          SAXParser parser = factory.newSAXParser();
          parser.parse(in, createXmlHandler(importer, dictionary));
        } catch (Exception ex) {
          ex.printStackTrace();
          importer.onFinished(false);
          return;
        } finally {
          // The dictionary opened by getDefaultDictionary is closed on both paths before
          // onFinished runs.
          importer.getDictionary().close();
          if (in != null) {
            try {
              in.close();
            } catch (Exception e) {
            }
          }
        }
        importer.onFinished(true);
        long ms = System.currentTimeMillis() - start;
        // Integer division, so 1999 ms is logged as 1s.
        ms = ms / 1000;
        Log.d("shdd", hashCode() + "|\tEND load favourites elapsed:" + ms + "s");
      }
    };
    favouritesThread.start();
  }

  public boolean isFavouritesLoading() {
    return favouritesThread != null && favouritesThread.isAlive();
  }

  /**
   * Clearing the reference makes isFavouritesLoading false at once, so prepare can start a new
   * import while the interrupted thread is still ending.
   */
  public void stopFavouritesLoading() {
    if (isFavouritesLoading()) {
      favouritesThread.interrupt();
      favouritesThread = null;
    }
  }

  public void saveSwitchStates() {
    SparseArray<Boolean> diff;
    // Saves only while the switch is off. Each index takes the captured value (1 or 0) when
    // present and otherwise keeps the stored value: stored [1, 0, 1] with a capture {1: true} is
    // saved as [1, 1, 1].
    if (!(readSwitchState() == stateOn)) {

      int[] array = SearchSettings.getSwitchBlockStates();
      diff = SettingsMyViewFragment.captureStates();
      JSONArray switchBlockStates = new JSONArray();
      for (int i = 0; i < array.length; i++) {
        Boolean value = diff.get(i);
        if (value != null) {
          if (value) {
            switchBlockStates.put(trueValue);
          } else {
            switchBlockStates.put(falseValue);
          }
        } else {
          switchBlockStates.put(array[i]);
        }
      }
      SearchSettings.saveSwitchBlockStates(switchBlockStates.toString());
    }
  }

  @Override
  public void toggleSwitchState() {
    int state = readSwitchState();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance());
    // Flips between on and off; with nothing stored the state reads as on, so the first toggle
    // writes off.
    prefs.edit().putInt(switchStateKey, state == stateOn ? stateOff : stateOn).commit();
  }

  @Override
  public boolean canAccessProduct(final Product2 product, final ActionBarActivity actionBarActivity) {
    // Any migrated purchase gives false with no action. Otherwise purchases are restored first,
    // then a purchase of the backend product, or of this product, starts, and the method returns
    // true.
    if (DrmMigrationChecker.hasAnyPurchase()) {
      return false;
    } else {
      AppUtils.restorePurchases(actionBarActivity, true, new RestoreManager.NoOpRestoreListener() {
        @Override
        public void onRestoreFinished() {

          Product2 p = product.isBackendEnabled()
                  ? product.getBackend().getProduct()
                  : product;

          AppUtils.startPurchase(actionBarActivity, p);
        }
      });

      return true;
    }
  }

  @Override
  public int getBaseFontSize() {
    // The base font size is 83 on tablets and 78 elsewhere.
    return DeviceUtils2.isTablet() ? 83 : 78;
  }

  @Override
  public boolean isUiElementVisible(IdentifiedBlock block, WordItem wordItem, CoreController controller) {
    // Only blocks labelled practical_pronunciation are visible; an empty label gives false.
    return !TextUtils.isEmpty(block.label) && block.label.equals("practical_pronunciation");
  }

  @Override
  public int getTitleFontSize() {
    return DeviceUtils2.isTablet() ? 17 : 16;
  }

  @Override
  public boolean supportsTopicSearch() {
    return true;
  }
}
