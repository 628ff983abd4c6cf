/*
 * Configures the dictionary screens for a picture dictionary: which input handlers and search
 * types exist, how word and category items are labelled, coloured, sized and given images, which
 * product and word list are active, and what the action bar, drawer, menus and dialogs show.
 * Product choice runs through getFirstActiveProduct, which caches the catalog product with the
 * largest dictionary, and findCurrentProduct, which picks another product whose target language
 * matches the active list language in SearchSettings. Items with path ids are treated as
 * categories and the rest as words, and most item methods branch on that and on isActive.
 * getSelectedIndex and setCategoryId share forcedValue and lastItem.
 */
package com.evrivo.branding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.SupportMailHelper;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.ImageLoader;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.draritia.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.branding.drawer.DictionaryDrawerMenu;
import com.evrivo.branding.dialog.RegisterDialog;
import com.evrivo.branding.wordsfragments.FirstWordsFragmentPONSPictureDictionary;
import com.evrivo.branding.wordsfragments.SecondWordsFragmentPONSPictureDictionary;
import com.evrivo.branding.wordsfragments.WordsFragmentPONSPictureDictionary;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.SortedWordAdapter;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.storage.EntryMapper;
import com.evrivo.core.storage.HistoryDatabase;
import com.evrivo.core.storage.ListEntry;
import com.evrivo.core.storage.WordItemRecord;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public class PictureDictionaryBranding extends BrandSpecs {
	/**
	 * Shared sets returned by getFragmentKinds, so callers receive these same instances.
	 */
	private static final EnumSet<FragmentKind> settingsFragments = EnumSet.of(FragmentKind.SETTINGS_FRGM);
	private static final EnumSet<FragmentKind> noFragments = EnumSet.noneOf(FragmentKind.class);
	/**
	 * Set by setCategoryId and read by getSelectedIndex; null means no index is forced and 0 is
	 * returned.
	 */
	private Integer forcedValue = null;
	/**
	 * Starts as an empty reference, so before the first setCategoryId any non-null item counts as
	 * different; setCategoryId sets it to null so the next getSelectedIndex records its item.
	 */
	private WeakReference<WordItem> lastItem = new WeakReference<WordItem>(null);
	/**
	 * Shared image loader whose filter accepts only inactive items without path ids; attachAdapter
	 * clears its cache.
	 */
	private ImageLoader pictureBinder = new ImageLoader(new ImageLoader.ImageFilter() {
		@Override
		public boolean accepts(WordItem word) {
			return !word.isActive() && !word.hasPathIds();
		}
	});
	/**
	 * Filled once on the first favourites attach and reused on later attaches.
	 */
	private int[][] columnCounts = null;
	/**
	 * Cache for getFirstActiveProduct; getMailIntent reads the field directly, so it holds a value
	 * only after that method has run.
	 */
	private Product2 largestDictionary = null;

	@Override
	public Collection<? extends InputHandler> getWordListItems(WordsActivity context,
			CoreController engine, PanelCallback callback) {
		Collection<InputHandler> res = new ArrayList<InputHandler>(1);

		// Voice input is the only handler offered.
		res.add(new VoiceInput(context, engine));

		return res;
	}

	@Override
	public List<SearchType> getSearchTypes(WordsActivity context) {
		List<SearchType> res = new ArrayList<SearchType>(1);
		res.add(SearchType.HEADWORD);
		return res;
	}

	@Override
	public CharSequence getItemLabel(WordItem wordItem, Context context) {
		// Items with path ids are categories and get no label.
		if (wordItem.hasPathIds())
			return "";

		// Words from a language other than the active list language show extra field 7 in upper
		// case; words in the active language show nothing.
		if (wordItem.getLanguageId() != SearchSettings.getActiveListLanguage()) {
			String path = wordItem.getExtraField(7);
			return path.toUpperCase();
		}

		return "";
	}

	@Override
	public void onSelectionHostAttached(Activity activity, SelectionHost selectionHost) {
		// Only favourites screens with a host are handled; the 3 by 2 table is filled once, and
		// the column count for the current activity is read from it on each attach.
		if (activity instanceof FavoritesActivity && null != selectionHost) {
			if (null == columnCounts) {
				columnCounts = new int[3][2];
				SecondWordsFragmentPONSPictureDictionary.fillSpanTable(columnCounts);
			}
			int currentColumns = WordsFragmentPONSPictureDictionary.getColumnCount(activity, columnCounts);
			((ReorderGridLayout)selectionHost.getView()).setColumnCount(currentColumns);
			scheduleAfterDraw(selectionHost);
		}
	}

	/**
	 * Reapplies the host's checked position once, after its next pre-draw: the listener removes
	 * itself on its first call and returns true so that the draw still proceeds.
	 */
	public static void scheduleAfterDraw(final SelectionHost host) {
		final ViewTreeObserver observer = host.getView().getViewTreeObserver();
		observer.addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The extra 50 ms delay moves selectPosition past the current draw, so the
					// checked position is applied to children that already exist.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							host.selectPosition(host.getCheckedPosition());
						}
					}, 50);

					host.getView().getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
	}

	@Override
	public void bindItemView(ItemViewHolder holder, WordItem word, ResultListener caller,
			Dictionary dictionary) {
		super.bindItemView(holder, word, caller, dictionary);
		// Styling applies only to word items that have a text view, and the row background is set
		// on the text view's grandparent.
		if (!word.hasPathIds() && null != holder.textView) {
			ViewParent parent = holder.textView.getParent().getParent();
			String color = word.getExtraField(5);
			int textSize1 = 0;
			int textSize2 = 0;
			if (!TextUtils.isEmpty(color)) {
				// six-digit colours get a half-transparent alpha
				if (6 == color.length())
					color = "80"+color;
				// For "FF0000", parseColor receives "#80FF0000", an ARGB value with alpha 0x80;
				// disabled words get plain grey instead.
				if (parent instanceof View)
					((View)parent).setBackgroundColor(word.isDisabled()? Color.GRAY : Color.parseColor("#"+color));
			}
			// Text sizes are in sp by screen class, and any other class leaves both sizes at 0;
			// phones also drop the padding of both text views.
			switch (DeviceUtils2.getScreenSize()) {
				case LARGE_TABLET:
					textSize1 = 15;
					textSize2 = 14;
					break;
				case TABLET:
					textSize1 = 12;
					textSize2 = 10;
					break;
				case PHONE:
					textSize1 = 11;
					textSize2 = 8;
					holder.textView.setPadding(0,0,0,0);
					holder.text1View.setPadding(0,0,0,0);
					break;
				default:
					textSize2 = 0;
					break;
			}
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize1);
			holder.textView.setTypeface(null, Typeface.BOLD);
			holder.text1View.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);
			holder.text1View.setTypeface(null, Typeface.ITALIC);
			alignTextForLocale(holder);
		}
	}

	@SuppressLint("NewApi")
	private void alignTextForLocale(ItemViewHolder holder) {
		// Arabic targets align the second text view towards the view end.
		if (getCurrentProduct().langTo.equals(Language.Arabic.code)) {
			holder.text1View.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		}
	}

	@Override
	protected void bindImageIcon(ItemViewHolder holder, WordItem word, Dictionary comon) {
		ImageView view = holder.leftIconView;
		// A negative position hides the icon; otherwise the image loads, disabled words are drawn
		// at 0.08 saturation, nearly grey, and enabled words have any filter from an earlier bind
		// cleared.
		if (word.getPosition() >= 0) {
			view.setVisibility(View.VISIBLE);
			pictureBinder.loadImage(view, comon, word);
			if (!word.isDisabled()) {
				view.clearColorFilter();
			} else {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0.08f);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				view.setColorFilter(filter);
			}
		}
		else
			view.setVisibility(View.GONE);
	}

	@Override
	public String getImageCss() {
		return " style='vertical-align: -30%;' ";
	}

	public boolean isProductHidden(Product2 product) {
		return false;
	}

	@Override
	public boolean isUpdateAvailable(Product2 product) {
		// Only the main product can report an update, and then the result is whether the current
		// product is available locally; it is false when no current product matches.
		boolean res = false;
		if (getFirstActiveProduct() == product) {
			Product2 current = findCurrentProduct();
			if (null != current)
				res = current.isAvailableLocally();
		}
		return res;
	}

	@Override
	public Product2 getCurrentProduct() {
		return findCurrentProduct();
	}

	/**
	 * Looks up the product for the active list language in SearchSettings; null when none matches.
	 */
	public static Product2 findCurrentProduct() {
		return findDictionaryByLanguage(SearchSettings.getActiveListLanguage());
	}

	@Override
	public boolean showsSwitchButton() {
		return false;
	}

	@Override
	public JNIEngine.eWordListType getWordListType() {
		return JNIEngine.eWordListType.CATALOG;
	}

	@Override
	public CharSequence getLaunchLabel(Product2 product) {
		// The label comes from the current product's info parsed as HTML; the product argument is
		// not used.
		Product2 current = getCurrentProduct();
		String info =  current.getInfo();
		return Html.fromHtml(info);
	}

	@Override
	public int getDictionaryLayout(Dictionary dictionary) {
		// Dictionaries without a word path use the plain words_activity layout.
		return hasNoWordList(dictionary) ? R.layout.words_activity : super.getDictionaryLayout(dictionary);
	}

	@Override
	public void initDictionary(Context context, Dictionary dictionary) {
		// With a dictionary, the matching word list is made active; without one, the saved product
		// and settings are prepared for startup.
		if (dictionary != null) {
			int sourceLanguage = Language.Russian.id;
			int headers = dictionary.getListCount();
			for (int index = 0; index < headers; ++index) {
				WordListHeader header = dictionary.getWordListHeader(index);

				boolean isAllowableCatalog = false;
				switch (header.getListType()) {
					case DICTIONARY:
					case CATALOG:
					case IN_APP:
						isAllowableCatalog = true;
						break;
					default:
						break;
				}

				int defaultHeaderInt = header.getDefaultHeaderInt();

				// The default header int is compared after swapBytes, and the loop stops at the
				// first match; Russian-to-Russian products use list 6 instead of the matching
				// index, and with no match the active index is left as it was.
				if (isAllowableCatalog && sourceLanguage == DictionaryUtils.swapBytes(defaultHeaderInt)) {
					if (getCurrentProduct().langFrom.equals(Language.Russian.code) &&
						getCurrentProduct().langTo.equals(Language.Russian.code)) {
						SearchSettings.setActiveListIndex(6);
					} else {
						SearchSettings.setActiveListIndex(index);
					}
					break;
				}
			}
		} else {
			// With no saved product, the main product is saved in DEMO mode before the settings
			// load.
			if (LaunchApplication.getCurrentProduct() == null) {
				LaunchApplication.getInstance().saveSelection(getFirstActiveProduct(), LaunchApplication.EditionMode.DEMO, null, false);
			}
			SearchSettings.loadState(context);
			Product2 product = findCurrentProduct();
			// When the active language has no product, the target language of the first catalog
			// product other than the main one becomes active and is saved; as in
			// findDictionaryByLanguage, targets that map to English without the exact English code
			// are skipped.
			if (product == null) {
				for (Product2 iterator: ProductCatalog.getInstance().getProducts2()) {
					if (iterator != getInstance().getFirstActiveProduct()) {
						Language language = Language.fromCode(iterator.langTo);
						if (language == Language.English && !TextUtils.equals(iterator.langTo, Language.English.code))
							continue;
						SearchSettings.setActiveListLanguage(language.getId());
						SearchSettings.saveState(context);
						break;
					}
				}
				return;
			}
		}
	}

	public boolean canSwitchDictionary() {
		return false;
	}

	@Override
	public int getIconResId(Resources resources, String name, String packageName) {
		return R.drawable.icon;
	}

	@Override
	public boolean isSpecialItem(WordItem word) {
		return true;
	}

	@Override
	public String getInputLanguage(CoreController engine) {
		// While isFromChecked is true, the source language is used, except that a
		// Russian-to-Russian product takes English input; otherwise the target language is used.
		String lang1 = getCurrentProduct().langTo;
		String lang2 = getCurrentProduct().langFrom;
		return FirstWordsFragmentPONSPictureDictionary.isFromChecked() ?
				(lang2.equals(Language.Russian.code) && lang1.equals(Language.Russian.code)) ? Language.English.code : lang2 :
				lang1;
	}

	@Override
	public void prepareDictionary(Dictionary dictionary) {
		// Same Russian-to-Russian condition that selects list 6 in initDictionary; here it sets
		// dictionary index 7.
		if (getCurrentProduct().langFrom.equals(Language.Russian.code) &&
				getCurrentProduct().langTo.equals(Language.Russian.code)) {
			dictionary.setDictionaryIndex(7);
		}
	}

	@Override
	public float getTextScale(boolean bigFont, int baseFontSize) {
		// Example: bigFont with baseFontSize 20 and getBaseFontSize() 16 gives 1.2 × 20 / 16 =
		// 1.5; without bigFont the scale is 1.
		return bigFont ? 1.2f * baseFontSize / getBaseFontSize() : 1.f;
	}

	@Override
	public int getSelectedIndex(String caller, WordItem item) {
		// the forced value applies only to the item first asked for after it was set
		boolean isSameItem = true;
		// Example: after setCategoryId(3), getSelectedIndex(c, a) stores a and returns 3, asking
		// again for a still returns 3, and asking for b returns 0; once a is collected the weak
		// reference empties and every item gets 0.
		if (null == lastItem)
			lastItem = new WeakReference<WordItem>(item);
		else if (item != lastItem.get())
			isSameItem = false;
		return (!isSameItem) || null == forcedValue ? 0 : forcedValue;
	}

	@Override
	public Intent getMailIntent(Context context, String text) {
		Intent intent = super.getMailIntent(context, text);
		// Texts containing "?" keep the superclass intent; others get a subject built from the
		// cached main product's title and support info as the body.
		if (!text.contains("?")) {
			intent.putExtra(Intent.EXTRA_SUBJECT, SupportMailHelper.getDictionaryTitle(context, largestDictionary));
			intent.putExtra(Intent.EXTRA_TEXT,    SupportMailHelper.buildSupportInfo(context));
		}
		return intent;
	}

	@Override
	public boolean isPromoEnabled() {
		return false;
	}

	@Override
	public int getItemHeight(Context context, WordItem item, BitmapFactory.Options options) {
		int res;

		float displayScale = context.getResources().getDisplayMetrics().density;
		float mulD = 1.5f;
		if (displayScale > 240)
			displayScale = mulD;

		// Active items are 100 dp on large screens and 140 dp otherwise, so 140 at density 2.0
		// gives 280 px.
		if (item.isActive()) {
			boolean isTablet = DeviceUtils2.isLargeScreen();
			int dimenValue = 100;
			if (!isTablet)
				dimenValue = 140;
			res = (int)(dimenValue * displayScale);
		} else {
			// Words are 100 dp, 200 dp on tablets and 240 dp on large tablets.
			if (!item.hasPathIds()) {
				int dimenValue = 100;
				if (DeviceUtils2.isTablet()) {
					boolean isLargeTablet = DeviceUtils2.isLargeScreen();
					dimenValue = 200;
					if (isLargeTablet)
						dimenValue = 240;
				}
				res = (int)(dimenValue*displayScale);
			} else {
				// Categories divide the screen width in dp by the span for the device row (0
				// phone, 1 tablet, 2 large tablet) and orientation column (1 landscape, 0
				// otherwise), then by 3 more on tablets; double-size categories get twice the
				// width, and four times inside_category_pad is subtracted. Example: 360 dp, span
				// 2, density 2.0 and 8 px padding give 180 × 2 − 32 = 328 px.
				final int[][] spans = new int[3][2];
				SecondWordsFragmentPONSPictureDictionary.fillSpanTable(spans);
				int deviceIndex = 0;
				if (DeviceUtils2.isTablet()) {
					boolean isLargeTablet = DeviceUtils2.isLargeScreen();
					deviceIndex = 2;
					if (!isLargeTablet)
						deviceIndex = 1;
				}
				int orientation = 0;
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					orientation = 1;
				int width = context.getResources().getConfiguration().screenWidthDp;
				width /= spans[deviceIndex][orientation];
				if (DeviceUtils2.isTablet())
					width /= 3;
				Pair<Integer, Integer> pair = getPagePair(item);
				int categoryPadding = 4*context.getResources().getDimensionPixelSize(ResourceUtils.getDimenId("inside_category_pad"));
				if (pair.first > 1)
					res = (int)(width*2*displayScale)-categoryPadding;
				else
					res = (int)(width*displayScale)-categoryPadding;
			}
		}
		return res;
	}

	@Override
	public boolean loadDictionary(Dictionary dictionary, Context context, String current) {
		// The rewrite runs inside one transaction and is committed at endTransaction; the store is
		// released afterwards and true is always returned.
		WordListStore store1 = new WordListStore(context, current).open();

		store1.getDatabase().beginTransaction();
		updateWordPaths(store1.getDatabase(), dictionary, current);
		store1.getDatabase().setTransactionSuccessful();
		store1.getDatabase().endTransaction();

		store1.release();
		return true;
	}

	private void updateWordPaths(SQLiteDatabase database, Dictionary dictionary, String path) {
		// Runs only for the table named by tableNames[1] in one fixed database file; other tables
		// and files are left alone.
		if (path.equals(HistoryDatabase.tableNames[1]) &&
			database.getPath().equals(LaunchApplication.getInstance().getDatabasePath("items_12516").getPath())) {
			Cursor cursor = database.query(path, null, null, null, null, null, null);
			ContentValues values = new ContentValues();

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				ListEntry runtime = EntryMapper.fromCursor(cursor);
				ListEntry.EntryType type = runtime.type();

				// Each word row is moved to English and list 6, with its path rebuilt from list 6
				// and joined by " / "; values is cleared so columns do not carry over to the next
				// row.
				if (type == ListEntry.EntryType.Word) {
					WordItemRecord record = (WordItemRecord)runtime;
					values.put("language", Language.English.code);
					values.put("list", 6);
					values.put("path", dictionary.buildPath(6, record.getId().intValue(), " / ", -1));
					database.update(path, values, "id = ?", new String[] {record.getId().toString()});
					values.clear();
				}
			}

			AppUtils.closeCursor(cursor);
		}
	}

	@Override
	public EnumSet<FragmentKind> getFragmentKinds() {
		EnumSet<FragmentKind> res = noFragments;
		// With no products of any purchase type there are no fragments; otherwise the settings
		// fragment appears only once the main product's dictionary is downloaded.
		if (ProductCatalog.getProductsByType(new PurchaseType[0]).size() < 1) {
			res = noFragments;
		} else {
			Product2 product = getFirstActiveProduct();
			res = BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(false)) ==
				BaseDownloadManager.DownloadState.DOWNLOADED ? settingsFragments : noFragments;
		}

		return res;
	}

	private static boolean hasNoWordList(Dictionary dictionary) {
		// A null dictionary counts as having a word list; a null or empty word path does not.
		if (null == dictionary)
			return false;
		List<Integer> path = dictionary.getWordPath();
		return null == path || 0 >= path.size();
	}

	private static Product2 findDictionaryByLanguage(int language) {
		Product2 current = null;
		// Returns the first catalog product, other than the main one, whose target language id
		// equals language; targets that map to English without the exact code "en" are skipped.
		for (Product2 iterator: ProductCatalog.getInstance().getProducts2()) {
			if (iterator == getInstance().getFirstActiveProduct())
				continue;
			Language trgLang = Language.fromCode(iterator.langTo);
			if (trgLang == Language.English && !TextUtils.equals(iterator.langTo, "en"))
				continue;
			if (trgLang.id == language) {
				current = iterator;
				break;
			}
		}

		return current;
	}

	@Override
	public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dictionary) {
		// Dictionaries without a word path get the first fragment, others the second.
		return hasNoWordList(dictionary) ? new FirstWordsFragmentPONSPictureDictionary() :
				new SecondWordsFragmentPONSPictureDictionary();
	}

	@Override
	public OpenMode getOpenMode(DrawerMenuItem menuItem, Activity activity, boolean isDict, Class<?> currentClass) {
		// From a WordsActivity, dictionary items replace the current screen only when it is a
		// brand activity; all other items there open as a child.
		if (WordsActivity.class.isAssignableFrom(currentClass))
			return isDict ? isBrandActivity(activity) ? OpenMode.REPLACE_CURRENT_ACTIVITY :
							OpenMode.AS_CHILD_ACTIVITY : OpenMode.AS_CHILD_ACTIVITY;
		return super.getOpenMode(menuItem, activity, isDict, currentClass);
	}

	@Override
	public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View view) {
		return new DictionaryDrawerMenu(activity, view);
	}

	public boolean isLargeLayout() {
		return false;
	}

	@Override
	protected CharSequence getFolderTitle(WordItem word, Dictionary dictionary) {
		return null;
	}

	@Override
	public boolean isTranslationEnabled() {
		return false;
	}

	public boolean isLanguageSwitchable() {
		return false;
	}

	@Override
	public SortedWordAdapter createSortedAdapter(ActionBarActivity activity, Dictionary dictionary,
		Cursor cursor, FavoritesActivity.SortOrder sortOrder) {
		return new SortedWordAdapter(activity, dictionary, cursor, sortOrder);
	}

	@Override
	public CharSequence getItemText(WordItem word, Context context, Dictionary dictionary) {
		String res;
		boolean active = word.isActive();

		// Words and active items show the headword, upper-cased unless active; inactive categories
		// show no text.
		if (!word.hasPathIds() || active) {
			res = word.getHeadword();
			res = active ? res : res.toUpperCase();
		} else {
			res = "";
		}

		return res;
	}

	@Override
	public Drawable getItemBackground(WordItem word, Context context, Dictionary dictionary, int position, DictionaryAdapter adapter) {
		Drawable res;

		// Inactive categories keep the superclass background; every other item gets a transparent
		// drawable for all states, so there is no pressed highlight.
		if (!word.isActive() && word.hasPathIds()) {
			res = super.getItemBackground(word, context, dictionary, position, adapter);
		} else {
			StateListDrawable selector = new StateListDrawable();
			selector.addState(StateSet.WILD_CARD, new ColorDrawable(0));
			res = selector;
		}

		return res;
	}

	@Override
	public String getDictionaryTitle(Dictionary dictionary, ActionBarActivity activity) {
		Product2 product = findCurrentProduct();
		return null == product ? "" : product.getText(" ", true);
	}

	@Override
	public String getBarSubtitle(Dictionary dictionary, ActionBarActivity activity, WordItem word) {
		String res = "";

		// Without a word, the subtitle joins the headwords along the dictionary's current word
		// path with " / "; with a word it is that word's paths; otherwise it stays empty.
		if (null == word && !hasNoWordList(dictionary)) {
			LinkedList<Integer> path = dictionary.getWordPath();
			for (WordItem currentWord: dictionary.findWords(dictionary.getCurrentListId(), path)) {
				if (0 != res.length())
					res += " / ";
				res += currentWord.getHeadword();
			}
		} else if (null != word) {
			res = word.getPaths();
		}

		return res;
	}

	@Override
	public String getProductTitle(Context context, Dictionary dictionary) {
		return dictionary.getHeader().getLabel(Language.fromContext(context), 12);
	}

	@Override
	public void attachAdapter(DictionaryAdapter adapter) {
		// Attaching an adapter drops cached images so the new list loads them again.
		pictureBinder.clearCache();
	}

	@Override
	public void onActivityCreated(ActionBarActivity activity) {
		// Only brand activities, a WordsActivity whose checkLicense returns false, get the search
		// bar as a custom action bar view.
		if (isBrandActivity(activity)) {
			if (activity instanceof WordsActivity) {
				WordsActivity wordsActivity = (WordsActivity)activity;
				ActionBar actionBar = activity.getSupportActionBar();
				actionBar.setDisplayShowCustomEnabled(true);
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.f, activity.getResources().getDisplayMetrics());
				LinearLayout wrapper = new LinearLayout(activity);
				View view = activity.getLayoutInflater().inflate(R.layout.search_bar, wrapper, false);
				// Zero width with weight 1 lets the bar take the wrapper's free width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
				// Margins derive from 18 dp: at density 2.0, 36 px gives 5 px top and bottom and 9
				// px right.
				params.setMargins(0, (int) (px/7.f), (int) (px/4.f), (int) (px/7.f));
				wrapper.addView(view, params);
				actionBar.setCustomView(wrapper, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			}
		}
	}

	@Override
	public void createOptionsMenu(WordsActivity activity, Menu menu, CoreController engine, ListNavigator navigator) {
		super.createOptionsMenu(activity, menu, engine, navigator);
		// The items with ids history, favorites and wissenwertes are hidden whenever the menu
		// contains them.
		List<MenuItem> items = new ArrayList<MenuItem>(3);
		items.add(menu.findItem(R.id.history));
		items.add(menu.findItem(R.id.favorites));
		items.add(menu.findItem(R.id.wissenwertes));
		for (MenuItem item: items) {
			if (null != item)
				item.setVisible(false);
		}
	}

	@Override
	public void onFavoriteClicked(SelectionHost selectionHost, int position) {
		selectionHost.setSelection(position);
	}

	@Override
	public void setCategoryId(Integer value) {
		// Forces the value for the next item asked about in getSelectedIndex; a null value stops
		// forcing.
		forcedValue = value;
		lastItem = null;
	}

	private static boolean isBrandActivity(Context context) {
		return context instanceof WordsActivity && !((WordsActivity)context).checkLicense();
	}

	@Override
	public InfoKind getInfoKind() {
		return InfoKind.CATALOGS;
	}

	@Override
	public void onActivityResumed(ActionBarActivity activity) {
		// Shows the register dialog on every resume, built from strings looked up by name, with
		// OK, Cancel and a neutral button, and with dismissOnButton false.
		RegisterDialog.RegisterArgs args = new RegisterDialog.RegisterArgs();
		args.setMessage(ResourceUtils.getStringByName("bad_search_header"));
		args.setKey(ResourceUtils.getStringByName("bad_search_body"));
		args.setDismissOnButton(false);
		int btn = ResourceUtils.getStringId("reg_dlg_qr_code");
		args.setButtons(CommonDialogFragment.DialogButton.OK,
				CommonDialogFragment.DialogButton.CANCEL, CommonDialogFragment.DialogButton.neutral(btn));

		RegisterDialog dialog = new RegisterDialog();
		dialog.showWithType(activity, args, DialogTag.PD_REGISTER_DIALOG_TAG, null);
	}

	private static final Pair<Integer, Integer> spanOne = new Pair<Integer, Integer>(1, 1);
	private static final Pair<Integer, Integer> spanTwo = new Pair<Integer, Integer>(2, 2);

	@Override
	public Pair<Integer, Integer> getPagePair(WordItem item) {
		Pair<Integer, Integer> res = spanOne;

		// Only inactive categories can be double-size: extra field 5 parsed as an integer above
		// 400, such as "512", gives (2, 2), while "300", a non-number or any other case gives (1,
		// 1).
		if (!item.isActive() && item.hasPathIds()) {
			try {
				int size = Integer.parseInt(item.getExtraField(5));
				if (size > 400)
					res = spanTwo;
			} catch (NumberFormatException ignore) {}
		}

		return res;
	}

	public boolean showsWordCount() {
		return false;
	}

	public boolean isHeaderHidden() {
		return false;
	}

	@Override
	public Boolean isWordListEnabled() {
		return true;
	}

	@Override
	public Intent getCatalogIntent(Activity activity) {
		return new Intent(activity, WordsActivity.class);
	}

	@Override
	public DrawerMode getDrawerMode(Context context) {
		// Brand activities place the drawer in the action bar.
		return isBrandActivity(context) ? DrawerMode.ACTION_BAR : DrawerMode.NORMAL;
	}

	@Override
	public Product2 getFirstActiveProduct() {
		// the product with the largest dictionary is treated as the main one
		if (largestDictionary == null) {
			// Only a strictly larger size replaces the pick, so ties keep the earlier product; if
			// no dictionary is larger than 0, the result stays null and the scan repeats on each
			// call.
			long maxSize = 0;
			for (Product2 iterator : ProductCatalog.getInstance().getProducts2()) {
				long size = iterator.getDictionary(false).getSize();
				if (size > maxSize) {
					maxSize = size;
					largestDictionary = iterator;
				}
			}
		}
		return largestDictionary;
	}

	@Override
	public boolean isSoundEnabled() {
		return true;
	}

	@Override
	public boolean isAutoSearchEnabled() {
		return false;
	}

	@Override
	public boolean isAutoScaleImages() {
		return false;
	}

	public boolean hasPictures() {
		return false;
	}
}
