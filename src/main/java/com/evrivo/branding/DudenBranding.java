/*
 * Supplies brand-specific behaviour by overriding BrandSpecs hooks: action bar logo and colour,
 * list item backgrounds and icons, words fragments, search matching, HTML and TextView fonts,
 * expiry-date strings and dialogs. Many decisions read the current product from LaunchApplication
 * and compare its code with fixed product codes, so results change whenever the current product
 * changes. Several values are built lazily and then reused: the font-sample template, the accent
 * span map and the font helper. The theme helper is rebuilt whenever the current product differs
 * from the one recorded in currentProduct. A nested FontHelper subclass maps text styles to
 * font-face CSS, per-style CSS rules and TextView typefaces.
 */
package com.evrivo.branding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.FontHelper;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.TranslationMorphoActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.drawer.MyDictionariesDrawerMenu;
import com.evrivo.branding.wordsfragments.WordsFragmentDudenRulesGrammar;
import com.evrivo.branding.wordsfragments.WordsFragmentDudenVerbsGrammar;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.html.BaseRenderer;
import com.evrivo.wrappers.reader.DictionaryReader;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DudenBranding extends BrandSpecs {
    /**
     * Product the cached theme helper was built for. It is written only in getDefaultThemeHelper,
     * and actionBarColorResource reads it to choose the colour.
     */
    private Product2 currentProduct;

    /**
     * Finds the colour by resource name rather than by id. With no product it uses the default
     * action bar colour. A free product uses the "frei" suffix, and any other product uses its
     * code: code 8164 looks up "duden_ab_8164".
     */
    private int actionBarColorResource() {
        if (currentProduct == null)
            return R.color.action_bar_background;

        String colorName = "duden_ab_" + (currentProduct.isFree ? "frei" : currentProduct.code);
        return ResourceUtils.getColorId(colorName);
    }

    /**
     * Static so the nested DudenTypography can call it. True only when a current product exists
     * and its code is 12745.
     */
    private static boolean isSpecialProduct() {
        return (LaunchApplication.getCurrentProduct() != null &&
                "12745".equals(LaunchApplication.getCurrentProduct().code));
    }

    /**
     * True for either of two product codes, 9105 or 12920. Each getCurrentProduct call reads the
     * current value afresh. This check gates the morpho action bar, the list logo, the headword
     * swap, the word list and the serif font choice.
     */
    private static boolean isMorphomagicsProduct() {
        return (LaunchApplication.getCurrentProduct() != null &&
                ( "9105".equals(LaunchApplication.getCurrentProduct().code) ||
                  "12920".equals(LaunchApplication.getCurrentProduct().code) ) );
    }

    /**
     * Paired with isMorphomagicsProduct in onWordSelected to decide whether headword and secondary
     * text trade places.
     */
    private boolean isSwapProduct() {
        return "8164".equals(LaunchApplication.getCurrentProduct().code);
    }

    private boolean hasDownloadedDictionary() {
		// A one-element array lets the anonymous Runnable write the result, because captured
		// locals must be effectively final.
		final boolean[] result = {false};
		// An empty PurchaseType array is passed as the type filter. Each returned product is
		// checked through its default item only.
		for (Product2 product : ProductCatalog.getProductsByType(new PurchaseType[0])) {
            Runnable onSuccess = new Runnable() {
                @Override
                public void run() {
                    result[0] = true;
                }
            };

            BaseDownloadManager.DownloadState downloadStatus = BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem());
            if (BaseDownloadManager.DownloadState.DOWNLOADED.equals(downloadStatus)) {
                // The flag is read right after verifyItem returns. Only a success reported during
                // that call ends the loop; otherwise the scan moves on to the next downloaded
                // product.
                AppUtils.verifyItem(product.getDefaultItem(), BaseDownloadManager.getInstance().getLocation(product.getDefaultItem()), onSuccess, null);
                if (result[0]) {
                    break;
                }
            }
        }
        return result[0];
    }

    public boolean isMorphomagicsEnabled() {
        return isMorphomagicsProduct();
    }

    public boolean isNotMorphomagics() {
        return !isMorphomagicsProduct();
    }

    /**
     * Pads the logo on the left only, by 6 dp converted to pixels with the display density. At
     * density 2.0 that is 12 px; the int cast drops any fraction, so density 1.5 gives 9 px.
     */
    @Override
    public Drawable createLogoDrawable(ActionBarActivity activity) {
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6, activity.getResources().getDisplayMetrics());
        return new InsetDrawable(activity.getResources().getDrawable(R.drawable.action_bar_logo), left, 0, 0, 0);
    }

    @Override
    public Drawable getItemBackground(WordItem item, Context context, Dictionary dict, int position, DictionaryAdapter adapter) {
        // Only simple-dictionary and full-text-search lists get the custom state list; every other
        // view type uses the base background.
        if (EnumSet.of(DictionaryAdapter.ViewType.SIMPLE_DICT, DictionaryAdapter.ViewType.FTS).contains(adapter.getViewType())) {
            // StateListDrawable uses the first state set that matches, so the order matters.
            // Pressed wins over activated. Activated-with-half-selection must come before plain
            // activated, or plain activated would always match first.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.list_item_interactive));
            drawable.addState(new int[]{android.R.attr.state_activated, R.attr.state_half_selection}, context.getResources().getDrawable(R.color.list_item_sel_half));
            drawable.addState(new int[]{android.R.attr.state_activated}, context.getResources().getDrawable(R.color.list_item_sel_full));

            // Extra field 5 carries a hex colour without '#'. A value of "ffeecc" becomes
            // "#ffeecc", and an empty or null value gives a transparent background.
            String colorStr = item.getExtraField(5);
            int bgc = TextUtils.isEmpty(colorStr) ? Color.TRANSPARENT : Color.parseColor("#" + colorStr);
            // The wildcard entry is added last so it serves as the fallback when none of the
            // earlier states match.
            drawable.addState(StateSet.WILD_CARD, new ColorDrawable(bgc));
            return drawable;
        } else {
            return super.getItemBackground(item, context, dict, position, adapter);
        }
    }

    @Override
    public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View drawerView) {
        return new MyDictionariesDrawerMenu(activity, drawerView);
    }

	@Override
	public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dict){
		// Product code 12661 and product code 12663 each get a dedicated fragment class; every
		// other code falls through to the base fragment.
		switch (LaunchApplication.getCurrentProduct().code){
			case "12661":
				return new WordsFragmentDudenRulesGrammar();
			case "12663":
				return new WordsFragmentDudenVerbsGrammar();
		}
		return super.createWordsFragment(activity, dict);
	}

	@Override
	public CharSequence getNoMatchText(WordsActivity activity, SearchType searchType, String currentText) {
        // With empty search text the user sees the search type's help text. Non-empty text that
        // found nothing shows the string named no_search_results.
        return TextUtils.isEmpty(currentText) ? searchType.getHelpText() : ResourceUtils.getStringByName("no_search_results");
    }

    @Override
    public Integer getSearchMode(CoreController session, Product2 product){
        // A free product uses the first entry of the session's dictionary lists, cast to Integer,
        // as its search mode. Paid products defer to the base rule.
        return product.isFree ? (Integer) session.getDictionaries().getDictionaryLists().get(0) : super.getSearchMode(session, product);
    }

    @Override
    public String getDictionaryTitle(Dictionary dict, ActionBarActivity activity) {
        // Called only for its side effect on the action bar of the words, translation and share
        // screens; the returned value is ignored.
        hasCustomActionBarIcon(activity);
        return super.getDictionaryTitle(dict, activity);
    }

    /**
     * The template is built once and cached in htmlTemplate. The script object id and the
     * localized texts from the first call stay fixed, and only $fs is replaced per call; for
     * example, fs=120 sets both blocks to font-size:120%.
     */
    @Override
    public String getFontSampleHtml(String id, int fs) {
        Resources res = LaunchApplication.getAppResources();

        // the page is built once, with the script object name of the first call
        if (htmlTemplate == null) {
            // The id is spliced into the script as a JavaScript object name. The page then reports
            // the scroll height of div c to that object on load and on every resize.
            String format =
                    "<html>" +
                            "<head>" +
                            "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                            "<style>" +
                            "html{-webkit-text-size-adjust:none;}" +
                            "body,div{margin:0;padding:0;offset:0;outline:0;}" +
                            "body{font-size:" + getBodyFontSize() + "px;}" +
                            FontHelper.getStyleValue(FontHelper.TextStyle.ARTICLE_SETTING_PREVIEW) +
                            FontHelper.getStyleCss(FontHelper.TextStyle.ARTICLE_SETTING_PREVIEW) +
                            "</style>" +
                            "<script>window.onresize = function(e) { " + id + ".onresize(document.getElementById('c').scrollHeight); };window.onload = window.onresize;</script>" +
                            "</head>" +
                            "<body>" +
                            "<div id='c'>" +
                            "<h1 style='font-size:$fs%;color:" + res.getString(R.string.colorH) + ";'>" + res.getString(R.string.settings_example_header) + "</h1>" +
                            "<div style='font-size:$fs%;color:" + res.getString(R.string.colorP) + ";'>" + res.getString(R.string.settings_example_text) + "</div>" +
                            "</div>" +
                            "</body>" +
                            "</html>";
            htmlTemplate = format;
        }

        // The dollar sign is escaped because it is a regex anchor. The replacement is plain
        // digits, so it holds no group references: "$fs%" with fs=90 becomes "90%".
        return htmlTemplate.replaceAll("\\$fs", "" + fs);
    }

    @Override
    public Collection<? extends InputHandler> getWordListItems(WordsActivity activity, CoreController session, PanelCallback callback) {
        // This reads the product type of the application's own session, not the session argument.
        // Any non-dictionary type gets exactly the voice and pen inputs.
        if (LaunchApplication.getInstance().getOrCreateSession().getProductType() != CoreController.ProductType.DICTIONARY) {
            return Arrays.asList(
                    new VoiceInput(activity, session),
                    new PenReaderInput(callback, activity, session)
            );
        }
        return super.getWordListItems(activity, session, callback);
    }

    @Override
    public Map getAccentMap(BaseRenderer renderer) {
        // Delegates to getAccentReplacements, so renderers all get the same cached map instance.
        return getAccentReplacements(renderer);
    }

    @Override
    public void showConfirmDialog(ActionBarActivity activity, String title, Runnable onSelect) {
        // Button labels are looked up by resource name on every call; only the title changes from
        // call to call.
        DialogFactory.showOptionDialog(activity, null, title, false,
                ResourceUtils.getStringByName("fortfahren"), ResourceUtils.getStringByName("abbrechen"), onSelect, DialogTag.UNKNOWN);
    }

    @Override
    public void setupActionBar(NavDrawerActivity activity, CharSequence title, CharSequence subtitle, Product2 rootProduct) {
        // The title, subtitle and root product arguments are not used. Without a support action
        // bar the method does nothing.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

            // The logo comes from the global BrandSpecs instance rather than from this object. If
            // that returns null, the app icon is used instead.
            Drawable logoDrawable = BrandSpecs.getInstance().createLogoDrawable(activity);
            if (logoDrawable == null)
                logoDrawable = ResourceUtils.getDrawable( R.drawable.icon);

            actionBar.setLogo(logoDrawable);
        }
    }

    @Override
    public void setupMorphoActionBar(TranslationMorphoActivity activity){
        // Morpho products replace the title with a logo image aligned right and stretched to the
        // bar height. Custom view display must be switched on for it to appear.
        if (isMorphomagicsProduct()) {
            ActionBar actionBar = activity.getSupportActionBar();
            ImageView iv = new ImageView(activity);
            iv.setImageResource(ResourceUtils.getDrawableId("logo_duden_morphomagics"));
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            actionBar.setCustomView(iv, lp);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        else{
            super.setupMorphoActionBar(activity);
        }
    }

    @Override
    public void setupBar(Dictionary dictionary, ActionBar actionBar, ActionBarActivity activity) {
        // The dictionary and actionBar arguments are not used; all changes go through the
        // activity's own support action bar.
        hasCustomActionBarIcon(activity);
    }

    @Override
    protected void bindLogo(ItemViewHolder holder, WordItem item, Dictionary dict) {
        // Both icons are hidden first, so a reused view holder does not keep a logo from an
        // earlier item.
        holder.leftIconView.setVisibility(View.GONE);
        holder.topIconView.setVisibility(View.GONE);
        if (isMorphomagicsEnabled()) {
            ImageView iv;
            // Only a tablet that is not small-screen and is in portrait uses the top icon. A
            // tablet in landscape, or any phone, uses the left icon.
            if (DeviceUtils2.isTablet() && !DeviceUtils2.isSmallScreen() && !ResourceUtils.isLandscape()) {
                iv = holder.topIconView;
            } else {
                iv = holder.leftIconView;
            }
            iv.setImageDrawable(LaunchApplication.getAppResources()
                    .getDrawable(ResourceUtils.getDrawableId("logo_duden_morphomagics")));
            iv.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public String[] getFreeUntilLines(Resources resources, Calendar lang) {
		// Works from the day before the given calendar. The month name is picked from
		// R.array.month by the zero-based Calendar.MONTH value, so a date in the first month reads
		// entry 0.
		Calendar previousDay = previousDay(lang);
		// Печатать без года
		return new String[] {
				resources.getString(R.string.free_until,
						previousDay.get(Calendar.DATE),
						resources.getStringArray(R.array.month)[previousDay.get(Calendar.MONTH)])
		};
	}

    @Override
    public boolean isFontSettingsSeparate() {
        // Tells callers that font settings are kept separately for this brand.
        return true;
    }

    @Override
    protected Spannable formatPartOfSpeech(Context context, CharSequence headword, String pos) {
        // Puts the part of speech on a new line, using the platform line separator, after the
        // headword. The two spans give it a resource colour and italic style.
        return appendStyledSuffix(headword, pos,
                System.getProperty("line.separator"),
                new ForegroundColorSpan(context.getResources().getColor(R.color.part_of_speech_in_list)),
                new StyleSpan(Typeface.ITALIC)
        );
    }

    @Override
    public String getTitleAt(int anInt, String article) {
        // Both arguments are ignored; every index gets the same localized title.
        return ResourceUtils.getString( R.string.wissenwertes);
    }

    @Override
    public String getFreeUntilSpec(Resources resources, Calendar lang) {
        Calendar previousDay = previousDay(lang);
        // Calendar.MONTH is zero-based, hence the +1. An input on day 1 of month index 0 rolls
        // back to day 31, month index 11 of the previous year, so this prints 31, 12 and that
        // year.
        return resources.getString(R.string.free_until_spec,
                previousDay.get(Calendar.DATE),
                previousDay.get(Calendar.MONTH) + 1,
                previousDay.get(Calendar.YEAR));
    }

    private Calendar previousDay(Calendar calendar) {
        // Cloning keeps the caller's Calendar unchanged. Calendar.add then carries the minus-one
        // day across month and year boundaries.
        Calendar day = (Calendar) calendar.clone();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return day;
    }



    /**
     * Characters that getAccentReplacements wraps in a span with its own font family.
     */
    private char[] combiningChars = {
            (char) 0x2012,
            (char) 0x2060,
            (char) 0x2009,
            (char) 0x200a,
            (char) 0x03d1,
            (char) 0x202f,
            (char) 0x223f,
            (char) 0x25ad
    };

    /**
     * Built on the first call and returned as the same instance after that, so every caller shares
     * one map.
     */
    private HashMap<Character, String> accentSpanCache;
    public HashMap<Character, String> getAccentReplacements(BaseRenderer baseRenderer) {
        if (accentSpanCache != null)
            return accentSpanCache;

        accentSpanCache = new HashMap<Character, String>();
        for (char ch : combiningChars) {
            // Each character is wrapped in a span that forces the FontHelper.DEJA_VU_SANS family.
            // The baseRenderer argument does not affect the result.
            accentSpanCache.put(ch, "<span style='font-family:" + FontHelper.DEJA_VU_SANS.family + ";'>" + ch + "</span>");
        }
        return accentSpanCache;
    }

    @Override
    public void onWordSelected(WordItem item){
        // The swap happens in place on the given item, and only when both texts are non-null.
        // Selecting the same item again swaps the texts back.
        if (isMorphomagicsProduct() || isSwapProduct()) {
            String headword = item.getHeadword();
            String secondary = item.getSecondary();
            if (headword != null && secondary != null) {
                item.setHeadword(secondary);
                item.setSecondary(headword);
            }
        }
    }

    @Override
    public boolean hasSearchSuggestions(){
        return false;
    }
    @Override
    public int getBaseFontSize() {
        return 105;
    }
    @Override
    public int getMaxSuggestions() {
        return 20;
    }
    @Override
    public boolean isSoundEnabled() {
        return true;
    }
    private FontHelper typography;
    @Override
    public FontHelper getFontHelper() {
        // Created on first use; later calls return the same DudenTypography instance.
        if (typography == null) typography = new DudenTypography();
        return typography;
    }
    @Override
    public int getHistorySize() {
        return 23;
    }
    @Override
    public HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> getAccentStyles() {

        // A new map is built on every call. Each entry maps a combining mark to lower-case and
        // upper-case class names, each with a CSS rule. The rule draws a substitute glyph in an
        // :after pseudo-element, positioned absolutely across the full width of the base letter.
        HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> styles = new HashMap<>();
        // U+035C COMBINING DOUBLE BREVE BELOW
        styles.put((char)0x035c, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_035C_replace_lc", ".accent_035C_replace_lc:after {content:')';position:absolute;text-indent:0;left:0;right:0;bottom:0;text-align:left;-webkit-transform:rotate(90deg) translate(165%, -19%) scale(.55,.87);}"),
                new Pair<>("accent_035C_replace_uc", ".accent_035C_replace_uc:after {content:')';position:absolute;text-indent:0;left:0;right:0;bottom:0;text-align:left;-webkit-transform:rotate(90deg) translate(165%, -19%) scale(.55,.87);}")
        ));

        // U+0323 COMBINING DOT BELOW
        styles.put((char)0x323, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_0323_replace_lc", ".accent_0323_replace_lc:after {content:'·';position:absolute;text-indent:0;left:0;right:0;bottom:-" + (Build.VERSION.SDK_INT == 19 ? "48" : "57") + "%;text-align:center;}"),
                new Pair<>("accent_0323_replace_uc", ".accent_0323_replace_uc:after {content:'·';position:absolute;text-indent:0;left:0;right:0;bottom:-" + (Build.VERSION.SDK_INT == 19 ? "48" : "57") + "%;text-align:center;}")
        ));

        // U+0303 COMBINING TILDE
        styles.put((char)0x303, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_0303_replace_lc", ".accent_0303_replace_lc:after {content:'~';position:absolute;text-indent:0;left:0;right:0;top:-50%;text-align:center;-webkit-transform:scale(.65,.9);}"),
                new Pair<>("accent_0303_replace_uc", ".accent_0303_replace_uc:after {content:'~';position:absolute;text-indent:0;left:0;right:0;top:-62%;text-align:center;-webkit-transform:scale(.65,.9);}")
        ));

        // U+032F COMBINING INVERTED BREVE BELOW
        styles.put((char)0x32f, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_032F_replace_lc", ".accent_032F_replace_lc:after {content:'˘';position:absolute;text-indent:0;left:-15%;right:0;bottom:-" + (Build.VERSION.SDK_INT == 19 ? "38" : "32") + "%;text-align:center;-webkit-transform:rotateX(180deg);}"),
                new Pair<>("accent_032F_replace_uc", ".accent_032F_replace_uc:after {content:'˘';position:absolute;text-indent:0;left:-15%;right:0;bottom:-" + (Build.VERSION.SDK_INT == 19 ? "38" : "32") + "%;text-align:center;-webkit-transform:rotateX(180deg);}")
        ));

        // U+0306 COMBINING BREVE
        styles.put((char)0x306, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_0306_replace_lc", ".accent_0306_replace_lc:after {content:'˘';position:absolute;text-indent:0;left:-10%;right:0;top:-20%;text-align:center;}"),
                new Pair<>("accent_0306_replace_uc", ".accent_0306_replace_uc:after {content:'˘';position:absolute;text-indent:0;left:-10%;right:0;top:-32%;text-align:center;}")
        ));

        // U+0329 COMBINING VERTICAL LINE BELOW
        styles.put((char)0x329, new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(
                new Pair<>("accent_0329_replace_lc", ".accent_0329_replace_lc:after {content:'ˌ';position:absolute;text-indent:0;left:0;right:0;bottom:-20%;text-align:center;}"),
                new Pair<>("accent_0329_replace_uc", ".accent_0329_replace_uc:after {content:'ˌ';position:absolute;text-indent:0;left:0;right:0;bottom:-20%;text-align:center;}")
        ));


        return styles;
    }

    /**
     * Above API level 23 (M) no localizer is returned. Up to that level, values with id 9 lose
     * every U+0323 character, and null values pass through unchanged.
     */
    public Dictionary.Localizer getDictionaryOptions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? null :
                new Dictionary.Localizer() {
                @Override
                public String localize(int id, String value) {
                    if (value != null) {
                        // drop the combining dot below
                        if (id == 9) {
                            value = value.replaceAll("\u0323", "");
                        }
                    }
                    return value;
                }
            };
    }

    @Override
    public boolean isSpeechEnabled() {
        return false;
    }
    @Override
    public boolean showsTranscription(){
        return true;
    }
    @Override
    public boolean isAutoPlayEnabled() {
        return false;
    }
    @Override
    public boolean showsHistory() {
        return false;
    }

    public boolean usesPhoneLayout() {
        // The phone layout is used on any device that is not a tablet.
        return !DeviceUtils2.isTablet();
    }

    @Override
    public DictionaryReader.MatchFilter getServiceConfig() {
        // The filter returns the engine index of a matching word, or -1 when there is no match. It
        // tries three comparisons in turn, each ignoring case: the raw word, the engine-normalized
        // word, and the normalized word with leading and trailing delimiters trimmed.
        return new DictionaryReader.MatchFilter() {
            // Words whose last character is one of these skip the trimmed comparison.
            private final String punctuation = ".-";

            @Override
            public int accept(DictionaryReader reader, String word, String extra, String extra2) {
                int result = -1;
                JNIEngine engine = reader.getEngine();
                // A negative result from getMostSimilarWordByText means no candidate, so the
                // result stays -1.
                if (engine.getMostSimilarWordByText(word) >= 0) {
                    int index = engine.getCurrentIndex();
                    if (index >= 0) {
                        String found = engine.getCurrentWord(0);
                        if (!TextUtils.isEmpty(found)) {
                            if (engine.compareStringsIgnoreCase(word, found) == 0) {
                                result = index;
                            } else {
                                // Normalizes the word with toLowerUpperStr(true, ...) before the
                                // second comparison. The trimmed third attempt also starts from
                                // this normalized form.
                                String normalized = engine.toLowerUpperStr(true, word);
                                if (engine.compareStringsIgnoreCase(normalized, found) == 0) {
                                    result = index;
                                } else if (punctuation.indexOf(word.charAt(word.length() - 1)) < 0
                                        && engine.compareStringsIgnoreCase(engine.trimStartEndDelimiters(normalized), found) == 0) {
                                    // words not ending with '.' or '-' are also compared without their ending
                                    result = index;
                                }
                            }
                        }
                    }
                }
                return result;
            }
        };
    }

    private static class DudenTypography extends FontHelper {

        static FontSpec wittenbergerFont = new FontSpec("Wittenberger", "serif", "400", "normal", "Wittenberger.ttf");

        /**
         * The interfaces only hold constants; their fields are implicitly public static final
         * FontSpec values.
         */
        private interface UbuntuFonts {
            FontSpec LIGHT = new FontSpec("Ubuntu", "sans-serif", "300", "normal", "Ubuntu-Light.ttf");
            FontSpec LIGHT_ITALIC = new FontSpec("Ubuntu", "sans-serif", "300", "italic", "Ubuntu-LightItalic.ttf");
            FontSpec REGULAR = new FontSpec("Ubuntu", "sans-serif", "400", "normal", "Ubuntu-Regular.ttf");
            FontSpec ITALIC = new FontSpec("Ubuntu", "sans-serif", "400", "italic", "Ubuntu-Italic.ttf");
            FontSpec MEDIUM = new FontSpec("Ubuntu", "sans-serif", "500", "normal", "Ubuntu-Medium.ttf");
            FontSpec MEDIUM_ITALIC = new FontSpec("Ubuntu", "sans-serif", "500", "italic", "Ubuntu-MediumItalic.ttf");
            FontSpec BOLD = new FontSpec("Ubuntu", "sans-serif", "700", "normal", "Ubuntu-Bold.ttf");
            FontSpec BOLD_ITALIC = new FontSpec("Ubuntu", "sans-serif", "700", "italic", "Ubuntu-BoldItalic.ttf");
        }
        private interface DroidSerifFonts {
            FontSpec REGULAR = new FontSpec("Droid Serif", "serif", "400", "normal", "DroidSerif.ttf");
            FontSpec ITALIC = new FontSpec("Droid Serif", "serif", "400", "italic", "DroidSerif-Italic.ttf");
            FontSpec BOLD = new FontSpec("Droid Serif", "serif", "700", "normal", "DroidSerif-Bold.ttf");
            FontSpec BOLD_ITALIC = new FontSpec("Droid Serif", "serif", "700", "italic", "DroidSerif-BoldItalic.ttf");
        }
        private interface NotoSerifFonts {
            FontSpec REGULAR = new FontSpec("Noto Serif", "serif", "400", "normal", "NotoSerif-Regular.ttf");
            FontSpec ITALIC = new FontSpec("Noto Serif", "serif", "400", "italic", "NotoSerif-Italic.ttf");
            FontSpec BOLD = new FontSpec("Noto Serif", "serif", "700", "normal", "NotoSerif-Bold.ttf");
            FontSpec BOLD_ITALIC = new FontSpec("Noto Serif", "serif", "700", "italic", "NotoSerif-BoldItalic.ttf");
        }
        private interface MontserratFonts {
            FontSpec REGULAR = new FontSpec("Montserrat", "sans-serif", "400", "normal", "Montserrat-Regular.ttf");
            FontSpec BOLD = new FontSpec("Montserrat", "sans-serif", "700", "normal", "Montserrat-Bold.ttf");
        }
        @Override
        public boolean isFontEnabled() {
            return true;
        }

        /**
         * matchesStyle is true for exactly these fourteen styles. Its extra arguments are ignored.
         */
        private final HashSet<TextStyle> webStyles = new HashSet<>(Arrays.asList(
                TextStyle.ABOUT_BODY,
                TextStyle.ARTICLE_SETTING_PREVIEW,
                TextStyle.FLASHCARDS_FRONT_BODY,
                TextStyle.NEWS_ITEM,
                TextStyle.NEWS_BODY,
                TextStyle.ARTICLE_BODY,
                TextStyle.ARTICLE_STYLE_INFO,
                TextStyle.RESTORE_PURCHASES_FAQ_BODY,
                TextStyle.SEARCH_AND_INPUT_DESCRIPTION,
                TextStyle.PRODUCT_DESCRIPTION,
                TextStyle.MANAGE_HOWTO,
                TextStyle.WORDS_INPUT,
                TextStyle.WORD_ITEM,
                TextStyle.NO_MATCH));
        @Override
        public boolean matchesStyle(TextStyle textStyle, Object... args) {
            return webStyles.contains(textStyle);
        }
        @Override
        public void initialize(Context ctx) {
            // Passes the file name of MontserratFonts.REGULAR to FontManager as the SERIF system
            // typeface, once per initialize call.
            FontManager.setSystemTypeface(ctx, "SERIF", MontserratFonts.REGULAR.fileName);
        }

        @Override
        public String resolveStyleValue(TextStyle textStyle, Object... args) {
            // Only these five body styles get font faces: eight UbuntuFonts weights and styles
            // plus three extra families. Every other style gets an empty string.
            if (textStyle.matchesAny(TextStyle.ARTICLE_BODY, TextStyle.ABOUT_BODY, TextStyle.ARTICLE_SETTING_PREVIEW, TextStyle.FLASHCARDS_FRONT_BODY, TextStyle.NEWS_BODY)) {
                return buildFontFaces(
                        UbuntuFonts.LIGHT,
                        UbuntuFonts.LIGHT_ITALIC,
                        UbuntuFonts.REGULAR,
                        UbuntuFonts.ITALIC,
                        UbuntuFonts.MEDIUM,
                        UbuntuFonts.MEDIUM_ITALIC,
                        UbuntuFonts.BOLD,
                        UbuntuFonts.BOLD_ITALIC,
                        DEJA_VU_SANS,
                        AUGEAN,
                        wittenbergerFont
                );
            }
            return "";
        }

        @Override
        public boolean isStyleAvailable() {
            return true;
        }

        @Override
        public String buildStyleCss(TextStyle textStyle, Object... args) {
            if (textStyle.matchesAny(TextStyle.ARTICLE_BODY, TextStyle.ABOUT_BODY, TextStyle.ARTICLE_SETTING_PREVIEW, TextStyle.FLASHCARDS_FRONT_BODY, TextStyle.NEWS_BODY)) {
                // The body rule lists the AUGEAN family second, before the generic sans-serif
                // fallback.
                return "body{font-family:'Ubuntu','" + AUGEAN.family + "',sans-serif;}";
            } else if (textStyle.matchesAny(TextStyle.ARTICLE_STYLE_INFO)) {
		        // For ARTICLE_STYLE_INFO, args[0] must be an SldStyleInfo.
		        SldStyleInfo style = (SldStyleInfo)args[0];
                String result = "";
                // The AUGEAN family is set explicitly only below API level 21. The Wittenberger
                // family is set on every level.
                if (Build.VERSION.SDK_INT < 21 && SldStyleInfo.FontName.eFontName_Augean.equals(style.getFontEnum())) {
                    result += "font-family:'" + AUGEAN.family + "';";
                } else if (SldStyleInfo.FontName.eFontName_Wittenberger.equals(style.getFontEnum())) {
                    result += "font-family:'" + wittenbergerFont.family + "';";
                }
                // Weight is omitted when it is "normal". A style with weight "bold" and italic set
                // gives "font-weight:bold;font-style:italic;".
                result += "normal".equals(style.getFontWeight()) ? "" : "font-weight:" + style.getFontWeight() + ";";
                result += style.isItalic() ? "font-style:italic;" : "";
                return result;
            }
            return "";
        }

        @Override
        public void applyStyleTo(TextStyle textStyle, TextView view, Object... args) {
            if (textStyle.matchesAny(textStyle,
                    TextStyle.RESTORE_PURCHASES_FAQ_BODY,
                    TextStyle.SEARCH_AND_INPUT_DESCRIPTION,
                    TextStyle.PRODUCT_DESCRIPTION,
                    TextStyle.MANAGE_HOWTO)) {
                view.setTypeface(UbuntuFonts.REGULAR.getTypeface());
            }
            if (textStyle.matchesAny(TextStyle.WORDS_INPUT, TextStyle.WORD_ITEM, TextStyle.NO_MATCH)) {
                // DroidSerifFonts.REGULAR is used on API level 21 and up, or for products that are
                // neither special nor morpho. A special or morpho product below API level 21 gets
                // NotoSerifFonts.REGULAR.
                FontSpec font = (!isSpecialProduct() && !isMorphomagicsProduct()) || Build.VERSION.SDK_INT >= 21 ? DroidSerifFonts.REGULAR : NotoSerifFonts.REGULAR;
                view.setTypeface(font.getTypeface());
            }
	        if (textStyle.matchesAny(TextStyle.NEWS_ITEM)) {
                // For NEWS_ITEM, args[0] must be a Boolean, which is unboxed here. Titles get the
                // regular face and other text gets the bold face.
                boolean isTitle = (boolean) args[0];
                view.setTypeface(isTitle ? MontserratFonts.REGULAR.getTypeface() : MontserratFonts.BOLD.getTypeface());
            }
        }
    }

    @Override
    public String getHighlightColorHex() {
        // Hex colour string used for highlighting.
        return "#ffd008";
    }

    @Override
    public void onActivityResumed(ActionBarActivity context) {
        // Runs on every resume. When any downloaded dictionary verifies, it shows a dialog with a
        // single positive button that cannot be cancelled.
        if (hasDownloadedDictionary()) {
            CommonDialogFragment.Args args = new CommonDialogCharSequence.CharSequenceArgs()
                    .setHtmlMessage(ResourceUtils.getStringByName("reload_dict_on_app_update_msg"))
                    .setMessage(ResourceUtils.getStringByName("reload_dict_on_app_update_title"))
                    .setCancelable(false)
                    .setButtons(new CommonDialogFragment.DialogButton[]{
                            CommonDialogFragment.DialogButton.positive(ResourceUtils.getStringByName("reload_dict_on_app_update_button"))
                    });

            CommonDialogCharSequence dialog = new CommonDialogCharSequence();
            dialog.showWithType(context, args, DialogTag.UNKNOWN, null);
        }
    }

    public int getColumnCount(int orientation) {
        // Always one column, whatever the orientation.
        return 1;
    }

    @Override
    public CoreController.ProductType getProductType(Product2 product) {
        // Every free product is treated as GRAMMATIK; paid products defer to the base rule.
        return product.isFree ? CoreController.ProductType.GRAMMATIK : super.getProductType(product);
    }

    @Override
    public boolean hasCustomActionBarIcon(ActionBarActivity activity) {
        // Only the words, translation and share screens get their title hidden and the inset logo
        // set; the method returns true for any activity.
        if (activity instanceof WordsActivity ||
                activity instanceof TranslationActivity ||
                activity instanceof ShareActivity) {
            // getSupportActionBar() is called without a null check here, unlike in setupActionBar.
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
                Drawable logoDrawable = createLogoDrawable(activity);
                if (logoDrawable != null) {
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    activity.getSupportActionBar().setHomeButtonEnabled(true);
                    activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
                    activity.getSupportActionBar().setLogo(logoDrawable);
                }
            return true;
        }
        return true;
    }

    @Override
    public boolean isSpecialItem(WordItem wordItem) {
        // Every word item counts as special for this brand.
        return true;
    }

    @Override
    public boolean showsCatalogMenu() {
        return false;
    }

    @Override
    public ThemeHelper getThemeHelper() {
        return getDefaultThemeHelper();
    }
    @Override
    ThemeHelper getDefaultThemeHelper() {
        // The product check compares references. A different Product2 object for the same product
        // also triggers a rebuild, and that rebuild resolves the colour again.
        if (themeHelper == null || LaunchApplication.getCurrentProduct() != currentProduct) {
            currentProduct = LaunchApplication.getCurrentProduct();
            // The colour is resolved once per rebuild and captured as a final local by the
            // anonymous subclass. Later product changes reach getBackgroundColor only through a
            // rebuild.
            final int actionBarColor = actionBarColorResource();
            themeHelper = new ThemeHelper(0,
                    new ThemeHelper.ThemeOption("default", R.string.item_standart, R.color.action_bar_background, R.color.color_theme_white)) {
                @Override
                public int getBackgroundColor() {
                    return actionBarColor;
                }
            };
            // The theme is locked right after construction, so only the single default option
            // applies.
            themeHelper.lockTheme();
        }
        return themeHelper;
    }
    @Override
    public boolean isSubscriptionOnly() {
        return true;
    }
    @Override
    public Boolean isWordListEnabled(){
        // The word list is enabled only for morpho or special products.
        return isMorphomagicsProduct() || isSpecialProduct();
    }
}
