/*
 * Supplies one brand's fixed answers to the BrandSpecs questions the rest of the app asks: feature
 * switches, colors, font sizes, search types, menu and drawer behavior. The constructor refuses to
 * build unless the catalog holds exactly one product whose dictionary comes from assets. Font-size
 * placeholders in generated HTML are replaced with point sizes scaled by a text scale in both
 * getFontSampleHtml and postProcessHtml. prepare fills the favourites once from a bundled XML
 * asset: it gets a loader from createDictionaryLoader, parses through the handler from
 * createXmlHandler, and reports the outcome to that loader. Word-list rows are colored and filled
 * by bindWordViewHolder according to the full-text match type.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.ArticleActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.BaseDrawerMenu;
import com.evrivo.branding.favourites.FavouritesXmlParser2;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesInitializer;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.DictionaryVendors.Publisher;
import com.evrivo.input.SearchType;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class AppBranding extends BrandSpecs {

	/**
	 * Maps each placeholder token that can appear in HTML to its base point size; scaledFontSizes
	 * multiplies these and the HTML builders substitute the results.
	 */
	private HashMap<String,Integer> fontSizes = new HashMap<>();

	/**
	 * Constructing this brand is also a check: a catalog with zero or several products, or a
	 * product whose dictionary status is anything but ASSETS, makes the constructor throw
	 * IllegalStateException.
	 */
	protected AppBranding() {
		fontSizes.put("%FONT_SIZE_H1_PT%", 15);
		fontSizes.put("%FONT_SIZE_H2_PT%", 13);
		fontSizes.put("%FONT_SIZE_H3_PT%", 11);
		fontSizes.put("%FONT_SIZE_NORMAL_PT%", 9);

		Publisher publisher = Publisher.parse(ProductCatalog.getInstance().getBrand());
		ArrayList<Product2> products = ProductCatalog.getInstance().getProducts2();
		if (products.size() != 1) {
			throw new IllegalStateException(publisher.toString() + " must contain only one product in catalog");
		}
		Product2 product = products.get(0);
		if (BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(true)) != BaseDownloadManager.DownloadState.ASSETS) {
			throw new IllegalStateException(publisher.toString() + " demo base must be stored in assets ");
		}
	}

	public int[] getIndexRange() {
		return new int[]{0, 3};
	}

	@Override
	public boolean supportsSwipe() {
		return true;
	}

	@Override
	public int getRunningHeadColumns() {
		return 4;
	}

	@Override
	public float getBaseTextSize() {
		return 18f;
	}

	@Override
	public boolean supportsNightMode() {
		return false;
	}

	@Override
	public boolean showsCatalogMenu() {
		return true;
	}

	@Override
	public boolean isBookmarkEnabled() {
		return false;
	}

	public boolean supportsAudio() {
		return false;
	}

	@Override
	public boolean isFavoritesSupported() {
		return true;
	}

	@Override
	public boolean showsHistory() {
		return false;
	}

	@Override
	public boolean isPrintEnabled() {
		return false;
	}

	@Override
	public boolean supportsZoom() {
		return true;
	}

	public boolean showsAdBanner() {
		return false;
	}

	@Override
	public boolean isSearchHistoryEnabled() {
		return false;
	}

	@Override
	public boolean hasSearchSuggestions()  {
		return true;
	}

	/**
	 * Besides answering true, this sets a transparent drawable as the action bar icon, so calling
	 * it changes the activity's bar.
	 */
	@Override
	public boolean hasCustomActionBarIcon(ActionBarActivity activity) {
		activity.getSupportActionBar().setIcon(R.drawable.transparent);
		return true;
	}

	@Override
	public Map<String, Integer> getLanguageIcons(Context context) {
		// A TreeMap keeps the bracketed icon tokens in sorted key order.
		Map<String, Integer> map = new TreeMap<>();
		map.put("[icon_simple_search]", R.drawable.icn_search_headword);
		map.put("[icon_full_text_search]", R.drawable.icn_search_fts);
		map.put("[icon_history]", R.drawable.icn_history_dark);
		return map;
	}

	@Override
	public int getAccentColor(WordItem item, Context context) {
		return context.getResources().getColor(R.color.words_list_accent_color);
	}

	@Override
	public List<SearchType> getSearchTypes(WordsActivity context) {
		List<SearchType> value = new ArrayList<>(5);
		value.add(SearchType.HEADWORD);
		value.add(SearchType.FULLTEXT);
		return value;
	}

	@Override
	public Dictionary getDefaultDictionary() {
		// Uses the dictionary of the application's current session, from getOrCreateSession.
		return LaunchApplication.getInstance().getOrCreateSession().getDictionary();
	}
	
	@Override
	public Intent getAboutIntent(Context context, int brandId) {
		// Opens the additional-info word list in ArticleActivity at index brandId and marks the
		// software-info drawer entry, so About shows that list entry.
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra("list_type", JNIEngine.eWordListType.ADDITIONAL_INFO.toString());
		intent.putExtra("idx", brandId);
		intent.putExtra("drawer_type", DrawerMenuItem.INFO_SOFTWARE.toString());
		return intent;
	}

	@Override
	public List<WissenwertesActivity.WissenwertesItem> getWissenwertesItems(CoreController controller) {
		return new LinkedList<>();
	}

	@Override
	public String getBackgroundColorHex() {
		return "#fbeade";
	}

	@Override
	public float getTextScale(boolean fullscreen, int userSize) {
		// Turns a percent setting into a multiplier, e.g. userSize 120 gives 1.2 and 100 gives
		// 1.0.
		return userSize/100f;
	}
	
	@Override
	public Spannable buildPriceSpan(Context context, PurchaseType.PriceDiscount price) {

		// When there is no price, a fixed string without a price is shown; otherwise the price's
		// display text is formatted into the buy heading. Neither result has any span applied.
		if(price.price == PurchaseType.Price.EMPTY) {
			String head = ResourceUtils.getStringByName("demo_head_buy_no_price");
			return new SpannableString(head);
		}

		String head = ResourceUtils.getFormattedStringByName("demo_head_buy", price.price.display);
		SpannableString result = new SpannableString(head);
		return result;
	}

	@Override
	public boolean isOfflineAvailable() {
		return true;
	}

	@Override
	public boolean hasOfflineData() {
		return true;
	}

	@Override
	public Intent getCatalogIntent(Activity activity) {
		// Owners of a product get the catalog screen; everyone else lands on the word list.
		final Class<? extends Activity> activityClass = ProductCatalog.hasOwnedProduct()
				? CatalogoActivity.class
				: WordsActivity.class;
		return new Intent(activity, activityClass);
	}

	@Override
	public boolean showsSearchBar() {
		return true;
	}

	public int getStartPage() {
		return 1;
	}

	public boolean showsWordList() {
		return true;
	}

	@Override
	public float getSuperFontSize() {
		return 30f;
	}

	@Override
	public float getSubFontSize() {
		return 12f;
	}

	@Override
	public int getSubFontPercent() {
		return 120;
	}

	@Override
	public int getSuperFontPercent() {
		return 256;
	}

	@Override
	public Map<String, String> getReplacements() {
		// These pairs match the JavaScript table returned by getFooterText, which lists the same
		// two substitutions in escaped form.
		Map<String, String> result = new HashMap<>();
		result.put("MORE", "HIDE");
		result.put("▶", "▼");
		return result;
	}

	/**
	 * Each value is truncated to int after scaling, e.g. at scale 1.5 the H1 size 15 becomes 22
	 * and the normal size 9 becomes 13.
	 */
	private Map<String, String> scaledFontSizes(float scale) {
		HashMap<String, String> result = new HashMap<>();
		for (String key : fontSizes.keySet()) {
			result.put(key, String.valueOf((int) (fontSizes.get(key).intValue() * scale)));
		}
		return result;
	}

	@Override
	public String getFontSampleHtml(String scriptName, int userSize) {
		Resources resources = LaunchApplication.getAppResources();
		String bodyHtml =
				"<html>" +
						"<head>" +
						"<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
						"<style>" +
						"html{-webkit-text-size-adjust:none;} " +
						"body,div,p{margin:0;padding:0;offset:0;outline:0;}";

		bodyHtml += "@font-face {" +
				"\tfont-family: 'Source Sans Pro';" +
				"\tsrc: url('file:///android_asset/fonts/SourceSansPro.ttf');" +
				"\tfont-weight: normal;" +
				"\tfont-style: normal;" +
				"\tfont-variant: normal;}\n\t  @font-face {" +
				"\tfont-family: 'Source Sans Pro';" +
				"\tsrc: url('file:///android_asset/fonts/SourceSansPro-It.ttf');" +
				"\tfont-weight: normal;" +
				"\tfont-style: italic;" +
				"\tfont-variant: normal;}\n\t  @font-face {" +
				"\tfont-family: 'Source Sans Pro';" +
				"\tsrc: url('file:///android_asset/fonts/SourceSansPro-Bold.ttf');" +
				"\tfont-weight: bold;" +
				"\tfont-style: normal;" +
				"\tfont-variant: normal;}\n\t  @font-face {" +
				"\tfont-family: 'Source Sans Pro';" +
				"\tsrc: url('file:///android_asset/fonts/SourceSansPro-BoldIt.ttf');" +
				"\tfont-weight: bold;" +
				"\tfont-style: italic;" +
				"\tfont-variant: normal;}";

		bodyHtml += "body {font-size: 8pt;font-family: 'Source Sans Pro',Droid, sanserif, sans;}";
		// The script name is inserted as a JavaScript object name; on load and on every resize it
		// is passed the scroll height of the div with id c, so the page reports its content height
		// back to the caller.
		bodyHtml += "</style><script>window.onresize = function(e) { "+scriptName+".onresize(document.getElementById('c').scrollHeight); };window.onload = window.onresize;</script></head>" +
				"<body><div id='c'><p style='font-size:%FONT_SIZE_NORMAL_PT%pt;color:"
				+resources.getString(R.string.colorP)+";'>" +
				resources.getString(R.string.settings_example_text) + "</p></div></body></html>";

		// Only the normal-size placeholder occurs in this sample, so at userSize 120 the paragraph
		// becomes 10pt (9 * 1.2 = 10.8, truncated).
		Map<String,String> replacements = scaledFontSizes(BrandSpecs.getInstance().getTextScale(false, userSize));

		for(String key : replacements.keySet()){
			// replaceAll takes the key as a regular expression; the placeholder keys hold only
			// letters, digits, underscores and percent signs, so they match literally.
			bodyHtml = bodyHtml.replaceAll(key, replacements.get(key));
		}

		return bodyHtml;
	}

	@Override
	public String postProcessHtml(String html) {
		// Article HTML uses the app's default brand scale rather than a user size, unlike the font
		// sample above.
		Map<String, String> replacements = scaledFontSizes(AppUtils.getDefaultBrandScale());
		for (String key : replacements.keySet()) {
			html = html.replaceAll(key, replacements.get(key));
		}
		return html;
	}

	@Override
	public boolean isExternalSoundEnabled() {
		return false;
	}

	@Override
	public BlockLayout getBlockLayout(View contentView) {

		// The height factor is 0.7 when the configuration reports landscape and 0.6 otherwise; the
		// width is always 84 percent of the view.
		boolean isPortMode  = contentView.getContext().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;

		return new BlockLayout(
				false,
				(int) (contentView.getWidth() * 0.84),
				(int) (contentView.getHeight() * (isPortMode ? 0.7 : 0.6))
				);
	}

	@Override
	public CatalogoFragment.Mode getCatalogMode() {
		return CatalogoFragment.Mode.MANAGE;
	}

	@Override
	public boolean isProductLockCheckEnabled() {
		return false;
	}

	@Override
	public int getBodyFontSize() {
		// Converts an 8pt base scaled by the brand scale into pixel-like units at 16 per 12pt,
		// e.g. scale 1.0 gives round(8 / 12 * 16) = round(10.67) = 11.
		return Math.round(8f * AppUtils.getDefaultBrandScale() / 12f * 16f);
	}

	@Override
	public int getTitleFontSize() {
		return DeviceUtils2.isLargeScreen()?21:20;
	}

	@Override
	public int getBaseFontSize() {
		return DeviceUtils2.isLargeScreen()?188:173;
	}

	@Override
	public boolean usesCompactLayout() {
		return true;
	}

	public boolean usesCompactHeader() {
		// Follows usesCompactLayout, so changing that switch changes the header too.
		return usesCompactLayout();
	}

	@Override
	public boolean isSoundEnabled() {
		return true;
	}

	@Override
	public String getImageStyle() {
		return " style='margin-top: 8px;' ";
	}

	@Override
	public String getSoundIconUrl(String voice, int ratio, Context context) {

		String icon = null;

		// Only the enUS and enUK voices get local icons; any other voice falls through to the
		// inherited icon URL.
		if(TextUtils.equals(voice, "enUS")) {
			icon = "file:///android_asset/sound/sound_red";
		}
		if(TextUtils.equals(voice, "enUK")) {
			icon = "file:///android_asset/sound/sound_blue";
		}

		if(null != icon) {

			// The requested size is converted with display density before choosing the variant,
			// e.g. ratio 10 on a density 2.0 screen gives 20, which still picks the small image;
			// above 20 the regular image is used.
			float ratio2 = ratio * context.getResources().getDisplayMetrics().density;
			if(ratio2 <= 20) {
				icon = icon + "_small";
			}
			icon = icon + ".png";

		} else {
			icon = super.getSoundIconUrl(voice, ratio, context);
		}

		return icon;
	}

	@Override
	public DrawerMenuItem getDefaultDrawerItem() {
		return DrawerMenuItem.INFO_ACKNOWLEDGEMENTS;
	}

	@Override
	public boolean isFavoritesInitialized() {
		// The favourites counted as set up only when this private preference flag is true; a
		// missing flag means false.
		SharedPreferences preferences = LaunchApplication.getInstance().getSharedPreferences("INIT_FAVS_PREFS", Context.MODE_PRIVATE);
		return preferences.getBoolean("ALREADY_INITIALIZED", false);
	}

	@Override
	public void prepare(Context context) {
		// Nothing happens when the flag is already set, so the bundled list is imported at most
		// while the flag stays false.
		if (!isFavoritesInitialized()) {
			Dictionary dictionary = getDefaultDictionary();
			// The loader comes from the current brand instance, and beginImport is called before
			// its context and dictionary are read, which the parse then uses.
			BrandCallbacks callbacks = BrandSpecs.getInstance().createDictionaryLoader(context, dictionary);
			callbacks.beginImport();
			Context loaderContext = callbacks.getContext();
			Dictionary loaderDictionary = callbacks.getDictionary();
			InputStream stream = null;
			try {
				// Fill the favourites from the bundled topic list
				stream = loaderContext.getAssets().open("favourites/TopicSearch.xml", AssetManager.ACCESS_STREAMING);
				// The SAX handler from createXmlHandler receives the loader callbacks and
				// dictionary, so parsed entries are handed to the loader during parsing.
				SAXParserFactory.newInstance().newSAXParser().parse(stream, createXmlHandler(callbacks, loaderDictionary));
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure opening or parsing the asset reports false and returns early, so the
				// success report below is skipped.
				callbacks.onFinished(false);
				return;
			} finally {
				// The stream is closed in every case before either report; close errors are
				// ignored.
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {}
				}
			}
			callbacks.onFinished(true);
		}
	}

	@Override
	public boolean showsTranscription() {
		return true;
	}

	@Override
	public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View contentView) {
		return new BaseDrawerMenu(activity, contentView);
	}

	@Override
	public String getFooterText() {
		// The JavaScript table's first pair is written as escape codes and the second as text; it
		// holds the same substitutions as getReplacements.
		return "var hideblockHardcodedReplace = [ {from:\"\\u25B6\", to:\"\\u25BC\"} , {from:\"MORE\", to:\"HIDE\"} ];";
	}

	@Override
	public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName fontName, boolean bold, boolean italic, boolean all) {
		// Every SLD font name maps to the Source Sans Pro family; only the bold, italic and all
		// flags affect the result.
		return FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, bold, italic, all);
	}

	@Override
	public BrandSpecs.BrandCallbacks createDictionaryLoader(Context context, Dictionary dictionary) {		
		return new FavoritesInitializer(context, dictionary);
	}

	@Override
	public boolean hasPurchaseAction() {
		// The purchase action is offered only while no catalog product is owned, the inverse of
		// the choice in getCatalogIntent.
		return !ProductCatalog.hasOwnedProduct();
	}

	/**
	 * Phrase and idiom matches use the label color, example matches the misc color, and all other
	 * types, headword matches included, the accent color.
	 */
	private int resultColor(JNIEngine.FullTextSearchType type) {

		// Make custom text color depending on match type
		int colorId;
		switch(type) {
			case FullTextSearchPhrase :
			case FullTextSearchIdiom :
				colorId = R.color.words_list_label_color;
				break;
			case FullTextSearchExample :
				colorId = R.color.words_list_misc_color;
				break;
			default:
				colorId = R.color.words_list_accent_color;
		}

		return LaunchApplication.getAppResources().getColor(colorId);
	}

	@Override
	public void bindWordViewHolder(ItemViewHolder viewHolder, WordItem item, Context context, CoreController controller, ResultListener resultListener, CharSequence bodyText, CharSequence headwordText) {
		// The match type is read from the word-list header at the item's position and drives both
		// the text color and the example styling below.
		JNIEngine.FullTextSearchType entryType = controller.getDictionary().getWordListHeader(item.getPosition()).getFullTextSearchType();
		viewHolder.textView.setTextColor(resultColor(entryType));

		viewHolder.position = item.getPosition();
		viewHolder.type = item.getGlobalId();

		// text1View is made visible here for every row; the no-body branch below hides it again
		// together with text3View.
		viewHolder.text1View.setVisibility(View.VISIBLE);
		viewHolder.text1View.setText(headwordText);
		viewHolder.listId = item.getRealListId();

		updateVisibility(item, viewHolder);

		// The sound control is bound only for words present in the controller's word database.
		if(controller.getWordDb().containsWord(item))
			viewHolder.bindSound(resultListener, item);

		if(bodyText != null){
			// Only example matches get their body restyled through DictionaryAdapter.styleText
			// before display.
			if (JNIEngine.FullTextSearchType.FullTextSearchExample == entryType){
				bodyText = DictionaryAdapter.styleText(bodyText, context, true, false);
			}
			viewHolder.textView.setText(bodyText);
		} else {
			viewHolder.text1View.setVisibility(View.GONE);
			viewHolder.text3View.setVisibility(View.GONE);
			// Without a body the main text falls back first to the passed headword text and then
			// to the item's own headword.
			if(headwordText != null){
				viewHolder.textView.setText(headwordText);
			} else {
				viewHolder.textView.setText(item.getHeadword());
			}
		}
	}

	@Override
	public boolean isWordSearchable(Dictionary dictionary, String word, WordItem item) {
		// Items with secondary text or a label are never searchable. Otherwise the word matches if
		// the dictionary's comparison equals 0 against the headword itself or against any plain
		// entry from collectPlainEntries.
		if (!TextUtils.isEmpty(item.getSecondary()) || !TextUtils.isEmpty(item.getLabel())){
			return false;
		}
		if (dictionary.compare(word, item.getHeadword()) == 0){
			return true;
		}
		for (String value : collectPlainEntries(dictionary, word)){
			if (dictionary.compare(value, item.getHeadword()) == 0){
				return true;
			}
		}
		return false;
	}

	// Properties come as (String, Short) pairs; keeps the strings whose flag is 0
	private List<String> collectPlainEntries(Dictionary dictionary, String word) {
		// Any trailing element of an odd-length array is ignored, and pairs of other types are
		// skipped, e.g. ["a", (short) 0, "b", (short) 1] yields ["a"]. A null array yields an
		// immutable empty list.
		Object[] properties = dictionary.getWordProperties(word);
		List<String> result;
		if (properties != null) {
			int len = properties.length;
			result = new ArrayList<>(len);
			for (int i = 0; i < len / 2; i++) {
				Object key = properties[i * 2];
				Object value = properties[i * 2 + 1];
				if (key instanceof String && value instanceof Short) {
					String strKey = (String) key;
					short iValue = (short) value;
					if (iValue == 0){
						result.add(strKey);
					}
				}
			}
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	@Override
	public void applyHighlight(SpannableString spantable, int start, int end) {
		// The inherited highlight is applied first, then the same range is also made bold.
		super.applyHighlight(spantable, start, end);
		spantable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public boolean isTranslatable(WordItem item, CoreController controller) {
		return false;
	}

	@Override
	public EnumSet<FragmentKind> getFragmentKinds() {
		// If one and only one product installed, have such fragment.
		LinkedList<Product2> products = ProductCatalog.getProductsByType();
		// The result stays empty unless the catalog lists exactly one product and at least one of
		// its components, from getItemsByFlag(false), is DOWNLOADED.
		EnumSet<FragmentKind> fragmentKinds = EnumSet.noneOf(FragmentKind.class);
		if (products.size() == 1){
			Product2 product = products.get(0);
			boolean hasInstalled = false;
			for (Component component : product.getItemsByFlag(false)){
				BaseDownloadManager.DownloadState downloadState = BaseDownloadManager.getInstance().getStatus(product, component);
				if (BaseDownloadManager.DownloadState.DOWNLOADED == downloadState){
					// One downloaded component is enough, so the loop stops at the first match.
					hasInstalled = true;
					break;
				}
			}
			if (hasInstalled){
				fragmentKinds = EnumSet.of(FragmentKind.PRODUCT_FRGM);
			}
		}
		return fragmentKinds;
	}

	@Override
	public void showWordDetails(Activity activity, WordItem word, String dictionaryKey) {
		AppUtils.openFlaggedTranslation(activity, word, dictionaryKey);
	}

	@Override
	public String getDictionaryTitle(Dictionary dictionary, ActionBarActivity activity) {
		return activity.getString(R.string.mapp_name_full);
	}

	@Override
	public String getWordText(WordItem word) {
		// The headword and the dictionary id are joined into one stored string by
		// WordListStore.encodePath.
		return WordListStore.encodePath(new String[] { word.getHeadword(), String.valueOf(word.getDictionaryId()) });
	}

	@Override
	public void initFonts(Context context) {
		// Replaces the system SERIF typeface with the regular Source Sans Pro file.
		FontManager.setSystemTypeface(context, "SERIF", "SourceSansPro.ttf");
	}

	@Override
	public String getFontPath(boolean bold, boolean italic) {
		FontManager.FontInfo fontStyle = FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, bold, italic, false);
		// Returns null when resolveFont finds no file for the requested style.
		return fontStyle != null ? fontStyle.fileName : null;
	}

	@Override
	public String getBarSubtitle(Dictionary dictionary, ActionBarActivity activity, WordItem item) {
		return null;
	}

	public String getBorderColor(boolean disabled) {
		return "#a5a5a5";
	}

	/**
	 * Subclasses can override this to parse the favourites XML with another handler.
	 */
	protected DefaultHandler createXmlHandler(BrandCallbacks context, Dictionary dictionary) {
		return new FavouritesXmlParser2(context, dictionary);
	}

	@Override
	public void applyDrawerBranding(View root, ActionBarActivity context) {

	}

	@Override
	public void createOptionsMenu(WordsActivity context, Menu menu, CoreController controller, ListNavigator navigator) {
		// The inherited menu must already contain the history and favorites items; findItem
		// returns null for a missing id, and the next call would then throw.
		super.createOptionsMenu(context, menu, controller, navigator);
		MenuItem item = menu.findItem(R.id.history);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(R.id.favorites);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public OpenMode getOpenMode(DrawerMenuItem item, Activity context, boolean buyable, Class<?> nextClass) {

		// With no drawer item the new screen replaces the current activity.
		if (item == null){
			return BrandSpecs.OpenMode.REPLACE_CURRENT_ACTIVITY;
		}

		switch (item){
			// Favourites, history and the four info screens open as child activities; every other
			// drawer item replaces the current activity.
			case FAVORITES:
			case HISTORY:
				return BrandSpecs.OpenMode.AS_CHILD_ACTIVITY;
			case INFO_SOFTWARE:
			case INFO_HELP:
			case INFO_ACKNOWLEDGEMENTS:
			case INFO_NEWS:
				return BrandSpecs.OpenMode.AS_CHILD_ACTIVITY;
			default:
				return BrandSpecs.OpenMode.REPLACE_CURRENT_ACTIVITY;
		}
	}

}
