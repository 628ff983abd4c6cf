/*
 * Adapts the base brand specs for a dictionary product. Action bar titles and subtitles are
 * emptied in several places. Language direction is shown with localized labels taken from a static
 * table that maps a language code to a string resource id. That table is filled once when the
 * class loads and is read by the badge, flag-name and direction-title methods. Other overrides
 * build list-item backgrounds by selection state, map style font names to font families, pick menu
 * resources by orientation and device, and turn on settings and product fragments only after a
 * download. The nested ActionBarToggle sets the home icon according to the kind of the current
 * activity.
 */
package com.evrivo.branding;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Pair;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.FlashcardDrawerMenu;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.MorphoHtmlBuilder;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.widget.TextDrawable;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DictionaryBranding extends BrandSpecs
{
	/**
	 * Text size passed to TextDrawable for both the source and the target direction badge.
	 */
	private static final int BADGE_TEXT_SIZE = 14;

	/**
	 * Maps Language.code to a string resource id, shared by all instances. Only the five languages
	 * registered in the static block below have an entry; HashMap.get returns null for any other
	 * code.
	 */
	private static HashMap<String, Integer> directionLabels = new HashMap<>();

	static
	{
		registerDirectionLabel(Language.English, "grote_direction_english");
		registerDirectionLabel(Language.Dutch, "grote_direction_dutch");
		registerDirectionLabel(Language.German, "grote_direction_german");
		registerDirectionLabel(Language.French, "grote_direction_french");
		registerDirectionLabel(Language.Spanish, "grote_direction_spanish");
	}

	/**
	 * The resource id is resolved by name once, at class load, so later label lookups only read
	 * the map.
	 */
	private static void registerDirectionLabel(final Language lang, final String id)
	{
		directionLabels.put(lang.code, ResourceUtils.getStringId(id));
	}

	/**
	 * Resolves index to Language, then to its code, then to the registered resource id, then to
	 * the localized string. For example, German.index gives the string for
	 * "grote_direction_german".
	 */
	private String getDirectionLabel(int languageIndex)
	{
		return ResourceUtils.getString(directionLabels.get(Language.fromId(languageIndex).code));
	}

	/**
	 * Turns a lower-cased two-letter code taken from a direction title into a label. Any code
	 * other than the special cases goes through Language.fromCode, so "en" resolves to the English
	 * label.
	 */
	private String getDirectionLabelForCode(final String langCode)
	{
		String langLabel;
		// "ge" and "du" both stand for German, "sp" for Spanish
		if(langCode.equalsIgnoreCase("ge") || langCode.equalsIgnoreCase("du"))
		{
			langLabel = getDirectionLabel(Language.German.index);
		}
		else if (langCode.equalsIgnoreCase("sp"))
		{
			langLabel = getDirectionLabel(Language.Spanish.index);
		}
		else
		{
			langLabel = getDirectionLabel(Language.fromCode(langCode).index);
		}
		return langLabel;
	}

	@Override
	public int findWordIndex(final Dictionary dictionary, final String text)
	{
		return dictionary.findIndex(text, false, 1);
	}

	/**
	 * The empty titles here match setupBar, applyDrawerBranding and getMappTitle, which also leave
	 * the bar without title text.
	 */
	@Override
	public String getDictionaryTitle(final Dictionary dictionary, final ActionBarActivity activity)
	{
		return "";
	}

	@Override
	public String getMappTitle(final ActionBarActivity activity)
	{
		return "";
	}

	@Override
	public String getBarSubtitle(final Dictionary dictionary, final ActionBarActivity activity, final WordItem item)
	{
		return "";
	}

	@Override
	public boolean isSoundEnabled()
	{
		return true;
	}

	@Override
	protected Drawable createDirectionBadge(final Resources r, final Dictionary dictionary, final boolean from)
	{
		// Both badges use the same text size and differ only in alpha, out of 255. The source
		// badge uses 220 and the target badge uses 100, so the source language is drawn more
		// opaque.
		TextDrawable badge;
		if (from)
		{
			badge = new TextDrawable(getDirectionLabel(dictionary.getFromLanguageIndex()), BADGE_TEXT_SIZE);
			badge.setAlpha(220);
		}
		else
		{
			badge = new TextDrawable(getDirectionLabel(dictionary.getToLanguageIndex()), BADGE_TEXT_SIZE);
			badge.setAlpha(100);
		}
		return badge;
	}

	@Override
	public Drawable getItemBackground(WordItem wordItem, Context context, Dictionary dictionary, int position,
	                                     DictionaryAdapter dictionaryAdapter)
	{
		// StateListDrawable uses the first entry whose state set matches the view, in the order
		// added. Pressed therefore wins over activated. Activated plus half selection is checked
		// before plain activated, so a half-selected row gets list_item_sel_half and not the
		// full-selection colour.
		StateListDrawable drawable = new StateListDrawable();
		Resources r = context.getResources();
		drawable.addState(new int[]{ android.R.attr.state_pressed }, r.getDrawable(R.drawable.list_item_interactive));
		drawable.addState(new int[]{ android.R.attr.state_activated, R.attr.state_half_selection }, r.getDrawable(R.color.list_item_sel_half));
		drawable.addState(new int[]{ android.R.attr.state_activated }, r.getDrawable(R.color.list_item_sel_full));
		// StateSet.WILD_CARD matches every state, so any view not pressed or activated falls to
		// this fully transparent ColorDrawable(0).
		drawable.addState(StateSet.WILD_CARD, new ColorDrawable(0));
		drawable.addState(new int[]{ android.R.attr.state_focused }, r.getDrawable(R.drawable.list_item_interactive));

		return drawable;
	}

	protected Spannable formatSuperscript(final Context context, final CharSequence hw, final String urlString)
	{
		// The empty third argument and two spans, a 70% relative size and a superscript, are
		// handed to appendStyledSuffix together with the headword and urlString.
		return appendStyledSuffix(hw, urlString, "",	new RelativeSizeSpan(.7F), new SuperscriptSpan());
	}

	@Override
	public NavDrawerController createDrawerController(final MainNavDrawerActivity mainNavDrawerActivity, final View root)
	{
		return new FlashcardDrawerMenu(mainNavDrawerActivity, root);
	}

	@Override
	public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName fontName, boolean fractionFont, boolean bold, boolean italic)
	{

		// The null check is needed because a switch on a null enum throws NullPointerException. A
		// null name, or a name outside the four cases, falls through to the base class resolution.
		if (fontName != null)
		{
			switch (fontName)
			{
				case eFontName_Merriweather:
					return FontManager.resolveFont(FontManager.FontFamily.MERRIWEATHER.fontName, fractionFont, bold,
							italic);
				case eFontName_Merriweather_Sans:
					return FontManager.resolveFont(FontManager.FontFamily.MERRIWEATHER_SANS.fontName, fractionFont, bold,
							italic);
				case eFontName_Combi_Numerals:
					return FontManager.resolveFont(FontManager.FontFamily.COMBINUMERALS_LTD.fontName, fractionFont, bold,
							italic);
				case eFontName_Noto_Sans:
					return FontManager.resolveFont(FontManager.FontFamily.NOTO_SANS.fontName, fractionFont, bold, italic);
			}
		}

		return super.getFontInfo(fontName, fractionFont, bold, italic);
	}

	@Override
	public WordItem fillMissingFields(final Dictionary dictionary, final WordItem wordItem)
	{
		// A null result means no linked entry was found, and the item is returned unchanged.
		final JNIEngine.RealIndexPair apply = CoreController.findLinkedEntry(dictionary, wordItem);
		if (apply != null)
		{
			// The item is changed in place. Only the part of speech and stem that are still null
			// are copied from the linked entry, and values already set are kept.
			final WordItem sync = dictionary.getWordItemAt(apply.realIndex, apply.realSubIndex);
			if (wordItem.getPartOfSpeech() == null)
			{
				wordItem.setPartOfSpeech(sync.getPartOfSpeech());
			}
			if (wordItem.getStem() == null)
			{
				wordItem.setStem(sync.getStem());
			}
		}
		return wordItem;
	}

	@Override
	public String getDirectionTitle(final Dictionary dictionary, final Context context)
	{
		// The base title must have at least five characters; a shorter one makes substring throw
		// StringIndexOutOfBoundsException.
		String ret = super.getDirectionTitle(dictionary, context);
		final String tail = ret.substring(ret.length() - 5, ret.length());
		// The pattern is checked only on the last five characters, but replaceAll then rewrites
		// every match in the whole title. Example: "Dictionary EN-DU" gives tail "EN-DU", then
		// "en" maps to the English label and "du" to the German label, and "EN-DU" is replaced by
		// English-label + "-" + German-label.
		if(tail.matches("[a-z|A-Z]{2}-[a-z|A-Z]{2}"))
		{
			String langLabelFrom = getDirectionLabelForCode(tail.substring(0, 2).toLowerCase());
			String langLabelTo = getDirectionLabelForCode(tail.substring(3, 5).toLowerCase());
			ret = ret.replaceAll("[a-z|A-Z]{2}-[a-z|A-Z]{2}", langLabelFrom.concat("-").concat(langLabelTo));
		}
		return ret;
	}

	@Override
	public void applyDrawerBranding(final View root, final ActionBarActivity activity)
	{
		activity.getSupportActionBar().setTitle("");
	}

	@Override
	public void clearHistory(final ActionBarActivity parent, final HistoryStore store)
	{
		// The parent must be a FragmentActivity or the cast throws. The store is not cleared here;
		// clearAll runs only when the dialog invokes the Runnable passed to it.
		DialogFactory.showDialog((FragmentActivity) parent, ResourceUtils.getStringByName("history_clear_dialog_msg_header"),
				(CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_all"), new Runnable()
				{
					@Override
					public void run()
					{
						store.clearAll();
					}
				});
	}

	@Override
	public void createOptionsMenu(final WordsActivity activity, final Menu menu, final CoreController core, final
	ListNavigator helper)
	{
		MenuInflater inflater = activity.getMenuInflater();
		int resId;
		// Landscape on any device, or a tablet in any orientation, inflates words_always. Only
		// phones in portrait use the plain words menu.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
				DeviceUtils2.isTablet())
		{
			resId = R.menu.words_always;
		}
		else
		{
			resId = R.menu.words;
		}
		inflater.inflate(resId, menu);
		MenuItem item = menu.findItem(R.id.direction);
		// The direction item is shown only for a dictionary product type with a valid current
		// list. The flag icon is built only when the item is visible, since hasDirectionIcons is
		// always true here.
		boolean visible = core.getProductType().isDictionary() && helper.isCurrentValid();
		item.setVisible(visible);
		if(visible && hasDirectionIcons())
		{
			item.setIcon(buildFlagSwitchDrawable(helper.getCurrentDictionary(), activity.getResources()));
		}
		// When the current product's source and target languages are equal, the title is set from
		// getMappTitle, which returns "" in this class, so the title is cleared.
		if(LaunchApplication.getCurrentProduct().langFrom.equals(LaunchApplication.getCurrentProduct().langTo))
		{
			activity.getSupportActionBar().setTitle(getMappTitle(activity));
		}
	}


	@Override
	public void setupBar(final Dictionary dictionary, final ActionBar actionBar, final ActionBarActivity activity)
	{
		actionBar.setTitle("");
		actionBar.setSubtitle("");
	}

	public boolean showsHeader()
	{
		return true;
	}

	@Override
	public boolean isMenuLayout(final Configuration configuration)
	{
		return true;
	}

	@Override
	public boolean handleMenuItem(final MenuItem item)
	{
		// The four flashcard and favorites ids are reported as handled (true) without any action
		// in this method; every other id returns false.
		boolean r;
		switch(item.getItemId())
		{
			case R.id.flashcards_add:
			case R.id.flashcards_del:
			case R.id.favorites_add:
			case R.id.favorites_del:
				r = true;
				break;
			default:
				r = false;
				break;
		}
		return r;
	}

	@Override
	public boolean canOpenOnStart(final ActionBarActivity activity, final boolean lookup)
	{
		// Opening on start is refused only when the activity is a ShareActivity; the lookup flag
		// is not consulted.
		return !(activity instanceof ShareActivity);
	}

	@Override
	public boolean isTranslatable(final WordItem item, final CoreController controller)
	{
		// Both conditions must hold: the item's group language is Spanish, and MorphoHtmlBuilder
		// finds inflections in the dictionary the controller returns for that item.
		return (item.getGroup().getLanguage().getCode().equals(Language.Spanish.code) && MorphoHtmlBuilder
				.hasInflections(controller.getDictionaryFor(item), item));
	}

	public boolean isSpanishLanguage()
	{
		// Tests the source language of the session's current dictionary, not of any particular
		// word item.
		return Language.fromId(LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary()
		                                          .getFromLanguageIndex())
		               .code.equals(Language.Spanish.code);
	}

	@Override
	public boolean isLanguageAvailable()
	{
		return true;
	}

	@Override
	public EnumSet<FragmentKind> getFragmentKinds()
	{
		// Only the first product returned by getProductsByType is examined, together with its
		// default item and its first SOUND component. With no products, or no sound component, the
		// matching state stays null.
		final LinkedList<Product2> prods = ProductCatalog.getProductsByType();
		BaseDownloadManager.DownloadState itemDataState = null;
		BaseDownloadManager.DownloadState itemSoundState = null;
		if (!prods.isEmpty())
		{
			final Product2 prod = prods.get(0);
			itemDataState = BaseDownloadManager.getInstance().getStatus(prod, prod.getDefaultItem());
			final List<Component> eSnd = prod.getItemsOfType(Component.ComponentType.SOUND);
			if (!eSnd.isEmpty())
			{
				final Component snd = eSnd.get(0);
				itemSoundState = BaseDownloadManager.getInstance().getStatus(prod, snd);
			}
		}
		// A finished download of either the data item or the sound component is enough. Otherwise
		// the set is empty, so even an empty product list yields no fragment kinds.
		boolean installed =
				itemDataState == BaseDownloadManager.DownloadState.DOWNLOADED || itemSoundState == BaseDownloadManager.DownloadState
						.DOWNLOADED;
		EnumSet<FragmentKind> enumSet = installed ? EnumSet.of(FragmentKind.SETTINGS_FRGM, FragmentKind.PRODUCT_FRGM) : EnumSet.noneOf(
				FragmentKind.class);
		return enumSet;
	}

	@Override
	public String getImageAttributes()
	{
		StringBuilder buf = new StringBuilder();
		// The size is floored after scaling. Example: brand scale 1.5 and base text size 16 give
		// 1.5 × 16 × 0.8 = 19.2, so both width and height are 19.
		int imageSize = (int) Math.floor(AppUtils.getDefaultBrandScale() * getBaseTextSize() * 0.8f);
		// getImageStyle returns a string padded with spaces, so it can be appended straight after
		// the height attribute.
		buf.append("<img src='").append(getVerbIconUrl()).append("'").append(" width=\"")
		   .append(imageSize).append("\"")
		   .append(" ").append("height=\"").append(imageSize).append("\"").append(getImageStyle()).append("/>");
		return buf.toString();
	}

	@Override
	public boolean hasDirectionIcons()
	{
		return true;
	}

	public boolean isPhonePortrait()
	{
		// Tablets never count as phone portrait, whatever their orientation.
		return !DeviceUtils2.isTablet() &&
				LaunchApplication.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public BlockLayout getBlockLayout(final View view)
	{
		// Width is 75% and height 50% of the view, rounded. Example: a 1080 × 1920 view gives 810
		// × 960.
		int width = Math.round(0.75F * view.getWidth());
		int height = Math.round(0.5F * view.getHeight());
		return new BlockLayout(true, width, height);
	}

	@Override
	public List<Component.ComponentType> getMorphologyComponentTypes()
	{
		// Arrays.asList gives a fixed-size list in the order WORDFORM, MORPHO.
		return Arrays.asList(Component.ComponentType.WORDFORM, Component.ComponentType.MORPHO);
	}

	@Override
	public HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> getAccentStyles()
	{
		// The base map is extended rather than replaced. The lower-case rule raises the spacing
		// tilde by 15% and the upper-case rule by 35%.
		HashMap<Character, ArticleHtmlBuilder.DotlessIStyles.DotlessIPair> map = super.getAccentStyles();
		// the combining tilde is drawn as a positioned spacing tilde, separately for lower and upper case
		map.put('\u0303',
				new ArticleHtmlBuilder.DotlessIStyles.DotlessIPair(new Pair<>("accent_0303_replace_lc",
						".accent_0303_replace_lc:after {content:'\u02dc';position:absolute;text-indent:0;left:0;right:0;top:-15%;text-align:center;}"),
						new Pair<>("accent_0303_replace_uc",
								".accent_0303_replace_uc:after {content:'\u02dc';position:absolute;text-indent:0;left:0;right:0;top:-35%;text-align:center;}")));
		return map;
	}

	public Integer getDrawerStudyIcon()
	{
		return R.drawable.drawer_study;
	}

	@Override
	public boolean isLegacyFlag()
	{
		return true;
	}

	public int getSpanCount(int orientation)
	{
		// The orientation argument is ignored; a single column is always returned.
		return 1;
	}

	@Override
	public String getImageStyle()
	{
		return " style='vertical-align: -30%;' ";
	}

	@Override
	public boolean hasCustomActionBarIcon(ActionBarActivity activity)
	{
		// The same "ab_dvd_icon" id serves both the words and the product icon, while appbar_back
		// is the default. The result is true only when one of the toggle's activity cases matched.
		int dictIcon = ResourceUtils.getDrawableId("ab_dvd_icon");
		return new ActionBarToggle(activity, dictIcon, R.drawable.appbar_back, dictIcon).handleBackNavigation();
	}

	/**
	 * Holds one activity and three drawable ids. handleBackNavigation chooses among them by the
	 * activity's type and by whether it is the task root.
	 */
	public static class ActionBarToggle
	{
		private ActionBarActivity activity;
		private final int wordsResId;
		private final int defaultResId;
		private final int productResId;

		public ActionBarToggle(final ActionBarActivity activity, final int wordsResId, final int defaultResId, final int
				productResId)
		{
			this.activity = activity;
			this.wordsResId = wordsResId;
			this.defaultResId = defaultResId;
			this.productResId = productResId;
		}

		private void setHomeIcon(final ActionBarActivity activity, final int resId)
		{
			activity
					.getSupportActionBar().setIcon(ResourceUtils.loadBitmapDrawable(activity.getResources(), resId));
		}

		public boolean handleBackNavigation()
		{
			boolean processed = false;
			// The three checks are independent ifs, not else-ifs, so a later match overwrites the
			// icon set by an earlier one. Example: a ProductActivity that is not task root first
			// gets defaultResId, then gets defaultResId or productResId depending on
			// isOpenedAsChild.
			if((activity instanceof ChildDrawerActivity) || (!activity.isTaskRoot()))
			{
				if((activity instanceof WordsActivity) || (activity instanceof CatalogoActivity))
				{
					setHomeIcon(activity, wordsResId);
				}
				else
				{
					setHomeIcon(activity, defaultResId);
				}
				// The up indicator is replaced by the "empty_toggle" drawable in both the
				// child-screen and share cases.
				activity.getSupportActionBar().setHomeAsUpIndicator(ResourceUtils.getDrawableId("empty_toggle"));
				processed = true;
			}
			if (activity instanceof ProductActivity)
			{
				final ProductActivity productActivity = (ProductActivity) activity;
				if (productActivity.isOpenedAsChild())
				{
					setHomeIcon(activity, defaultResId);
				}
				else
				{
					setHomeIcon(activity, productResId);
				}
				processed = true;
			}
			if (activity instanceof ShareActivity)
			{
				setHomeIcon(activity, defaultResId);
				activity.getSupportActionBar().setHomeAsUpIndicator(ResourceUtils.getDrawableId("empty_toggle"));
				// Only the share case explicitly turns on the home-as-up display.
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				processed = true;
			}
			return processed;
		}
	}

	@Override
	public String getFlagName(final WordItem item)
	{
		// Built from the item group's source and target languages. Both must be among the five
		// registered in directionLabels.
		return getDirectionLabel(item.getGroup().getLanguage().index) + "-" +
				getDirectionLabel(item.getGroup().getLanguageTo().index);
	}

	@Override
	public Boolean isWordListEnabled()
	{
		return true;
	}

	@Override
	public boolean isFavoritesIconShown()
	{
		// The favorites icon appears only when the current product has no SOUND component.
		return !LaunchApplication.getCurrentProduct().hasItemOfType(Component.ComponentType.SOUND);
	}

}
