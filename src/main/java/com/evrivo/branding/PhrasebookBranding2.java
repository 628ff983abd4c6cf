/*
 * Adapts the base brand specs for a phrasebook product that runs in two modes. The mode is read
 * from WordsFragmentPhrasebook.isDrawerNavigation: dictionary mode is when drawer navigation is
 * off. Many overrides branch on that test to choose the words fragment, list navigator, search
 * types, input handlers, list limit, menu items and search state. Titles and the search hint come
 * from dictionary header strings. The theme helper is cached in the inherited themeHelper field
 * and rebuilt when the current product object changes, which is tracked through lastProduct.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.SupportMailHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.torvibex.dictionary.WordsFragmentPhrasebook;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.core.history.HistoryRestorer;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhrasebookBranding2 extends BrandSpecs
{
	/**
	 * This one static array is returned directly by getDefaultBlockIds, so every caller receives
	 * the same instance, and a write to it is seen everywhere.
	 */
	private static final int[] tabIndices = new int[]{ 0, -1 };
	/**
	 * The product for which the cached themeHelper was built, compared by reference in
	 * getDefaultThemeHelper.
	 */
	private Product2 lastProduct;

	private static boolean isDictionaryMode(final WordsActivity activity)
	{
		return !WordsFragmentPhrasebook.isDrawerNavigation(activity);
	}

	@Override
	public int[] getDefaultBlockIds()
	{
		return tabIndices;
	}

	@Override
	public int getItemHeight(final Context context, final WordItem item, final BitmapFactory.Options options)
	{
		// A decoded bitmap exactly 16 pixels high gets an item height of 0; any other height uses
		// the base calculation.
		if(options.outHeight == 16)
		{
			return 0;
		}
		else
		{
			return super.getItemHeight(context, item, options);
		}
	}

	@Override
	public int getListLimit(final WordsActivity activity, final SearchType searchType)
	{
		// Dictionary mode keeps the base limit; the other mode allows up to 1000 entries.
		if(isDictionaryMode(activity))
		{
			return super.getListLimit(activity, searchType);
		}
		else
		{
			return 1000;
		}
	}

	@Override
	public Drawable createLogoDrawable(ActionBarActivity activity)
	{
		// The logo is inset 6dp on the left only, converted to pixels for the current density. For
		// example, a density of 2.0 gives 12 pixels.
		return new InsetDrawable(activity.getResources().getDrawable(R.drawable.action_bar_logo), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				6, activity.getResources().getDisplayMetrics()), 0, 0, 0);
	}

	@Override
	public WordsFragment createWordsFragment(final WordsActivity activity, final Dictionary dictionary)
	{
		// Dictionary mode uses WordsFragmentDictionary; drawer navigation uses the base class
		// fragment.
		if(isDictionaryMode(activity))
		{
			return new WordsFragmentDictionary();

		}
		else
		{
			return super.createWordsFragment(activity, dictionary);
		}
	}

	@Override
	public OpenMode getOpenMode(DrawerMenuItem menuItem, Activity currentActivity, boolean sameResp, Class<?
			> newActivityClass)
	{
		// The cast runs only when the target class is a WordsActivity subtype, because && stops
		// early otherwise. In that case currentActivity must itself be a WordsActivity, or the
		// cast throws ClassCastException.
		if(WordsActivity.class.isAssignableFrom(newActivityClass) &&
				isDictionaryMode((WordsActivity) currentActivity))
		{
			return OpenMode.AS_CHILD_ACTIVITY;
		}
		else
		{
			return super.getOpenMode(menuItem, currentActivity, sameResp, newActivityClass);
		}
	}

	@Override
	public ListNavigator createListNavigator(final ActionBarActivity activity, final DictionarySet dictionarySet)
	{
		// The activity must be a WordsActivity for this cast. Dictionary mode gets a plain
		// ListNavigator, and drawer navigation gets a CatalogListNavigator.
		if(isDictionaryMode((WordsActivity) activity))
		{
			return new ListNavigator(dictionarySet);
		}
		else
		{
			return new ListNavigator.CatalogListNavigator(dictionarySet);
		}
	}

	@Override
	public String getSearchHint(final Resources resources, SearchType searchType)
	{
		// Both header strings come from the current dictionary's default header. If they differ
		// they are joined with " - " (for example "A" and "B" give "A - B"); if they are equal,
		// one copy is returned. The resources and searchType arguments are not used.
		WordListHeader header = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getHeader();
		int headerIndex = header.getDefaultHeaderInt();
		String title = header.getHeaderString(headerIndex, 6);
		String title2 = header.getHeaderString(headerIndex, 7);
		if(!title.equals(title2))
		{
			title += " - " + title2;

		}
		return title;
	}

	@Override
	public String getDictionaryTitle(final Dictionary dictionary, final ActionBarActivity activity)
	{
		// Header string 3 is read for the activity's language code; the subtitle below uses string
		// 7 of the same header.
		return dictionary.getHeader().getHeaderString(Language.codeOf(activity), 3);
	}

	@Override
	public String getBarSubtitle(final Dictionary dictionary, final ActionBarActivity activity,
	                              final WordItem wordItem)
	{
		return dictionary.getHeader().getHeaderString(Language.codeOf(activity), 7);
	}

	@Override
	public String getWordText(final WordItem wordItem)
	{
		// The headword and its global id are combined through WordListStore.encodePath, so two
		// entries with the same headword still give different texts.
		return WordListStore.encodePath(wordItem.getHeadword(), String.valueOf(wordItem.getGlobalId()));
	}

	@Override
	public String getPassthroughString(final Context context, final String originBody)
	{
		Product2 prod = null;
		// A product is looked up only when the context is the main screen; everywhere else
		// SupportMailHelper receives null.
		if (SupportMailHelper.isMainScreen((Activity) context))
		{
			prod = LaunchApplication.getCurrentProduct();
		}
		// Every "${report_subject}" placeholder in the body is replaced. quoteReplacement makes
		// any '$' or '\' in the title literal instead of a group reference.
		return super.getPassthroughString(context, originBody.replaceAll("\\$\\{report_subject\\}", java.util.regex.Matcher.quoteReplacement(SupportMailHelper
				.getDictionaryTitle(context, prod))));
	}

	@Override
	public boolean canShowDictionary(final WordsActivity activity)
	{
		// The exact inverse of dictionary mode.
		return !isDictionaryMode(activity);
	}

	@Override
	public Collection<? extends InputHandler> getWordListItems(final WordsActivity activity,
	                                                             final CoreController controller,
	                                                             final PanelCallback panelCallback)
	{
		List<InputHandler> inputHandlers;
		// Voice and pen input are offered only in dictionary mode. The other mode gets an
		// immutable empty list.
		if(isDictionaryMode(activity))
		{
			inputHandlers = new LinkedList<>();
			inputHandlers.add(new VoiceInput(activity, controller));
			inputHandlers.add(new PenReaderInput(panelCallback, activity, controller));
		}
		else
		{
			inputHandlers = Collections.emptyList();
		}
		return inputHandlers;
	}


	@Override
	public List<SearchType> getSearchTypes(final WordsActivity activity)
	{
		final List<SearchType> searchTypes;
		if(isDictionaryMode(activity))
		{
			searchTypes = super.getSearchTypes(activity);
		}
		else
		{
			// Drawer navigation supports only wildcard search, as an immutable one-element list.
			searchTypes = Collections.singletonList(SearchType.WILDCARD);
		}
		return searchTypes;
	}

	@Override
	public void applyDrawerBranding(final View root, final ActionBarActivity activity)
	{
		// In the drawer, the logo is turned off, the full app name is used as the title and the
		// subtitle is cleared.
		activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
		activity.getSupportActionBar().setTitle(activity.getString(R.string.mapp_name_full));
		activity.getSupportActionBar().setSubtitle((CharSequence)null);
	}

	@Override
	public boolean showsCatalogMenu()
	{
		return false;
	}

	@Override
	public String getFindDictionaryTitle()
	{
		return ResourceUtils.getString(R.string.drawer_item_catalog);
	}


	@Override
	public boolean showsDownloadAll()
	{
		return false;
	}

	@Override
	public SearchSettings.SearchState createSearchState()
	{
		// The search state applies the same dictionary-mode test as this class, so search
		// behaviour follows the same mode split as the rest of this class.
		return new SearchSettings.MapSearchState()
		{
			@Override
			protected boolean isDictionary(WordsActivity activity)
			{
				return isDictionaryMode(activity);
			}
		};
	}

	@Override
	public boolean showsFavorites()
	{
		return false;
	}

	@Override
	public boolean showsHistory()
	{
		return false;
	}


	@Override
	public boolean isRateEnabled()
	{
		return false;
	}

	public boolean showsHeader()
	{
		return true;
	}

	@Override
	public void createOptionsMenu(final WordsActivity activity, final Menu menu, final CoreController core, final ListNavigator
			helper)
	{
		// The base menu is built first. In dictionary mode only direction, favorites and history
		// stay visible, and they are forced visible even if the base hid them. Drawer navigation
		// keeps the base menu as it is.
		super.createOptionsMenu(activity, menu, core, helper);
		if(isDictionaryMode(activity))
		{
			final int count = menu.size();
			for(int i = 0; i < count; ++i)
			{
				final MenuItem item = menu.getItem(i);
				switch(item.getItemId())
				{
					case R.id.direction:
					case R.id.favorites:
					case R.id.history:
						item.setVisible(true);
						break;
					default:
						item.setVisible(false);
						break;
				}
			}
		}
	}

	@Override
	public boolean canShowWords(final ActionBarActivity activity, final CoreController core)
	{
		return false;
	}

	@Override
	public boolean acceptsItem(final CoreController controller, final WordItem item)
	{
		// The base check must pass. A deleted item is then kept only when it has neither translate
		// arguments nor a word form. For example, a deleted item with a word form is rejected.
		return super.acceptsItem(controller, item) && (!item.isDeleted() || (!item.hasTranslateArgs() && !item
				.hasWordForm()));
	}

	@Override
	public boolean showsSearchBar()
	{
		return true;
	}

	@Override
	public boolean isSoundEnabled()
	{
		return true;
	}

	@Override
	public void setCurrentList(final CoreController core)
	{
		super.setCurrentList(core);
		// History is restored only after the base class has set the current list.
		HistoryRestorer.restoreAll(core);
	}

	@Override
	public CoreController.ProductType getProductType(final Product2 registeredProductName)
	{
		// The argument is ignored; every product counts as a phrasebook.
		return CoreController.ProductType.PHRASEBOOK;
	}

	@Override
	public boolean hasCustomActionBarIcon(final ActionBarActivity activity)
	{
		// The logo is set for every activity. Words, translation and share screens hide the title
		// and also use the logo as the icon. Any other activity gets a transparent icon inset 6dp.
		// The method always returns true.
		activity.getSupportActionBar().setLogo(createLogoDrawable(activity));
		if (!(activity instanceof WordsActivity) && !(activity instanceof TranslationActivity) && !(activity instanceof
				ShareActivity))
		{
			activity.getSupportActionBar().setIcon(new InsetDrawable(activity.getResources().getDrawable(R.drawable
					.transparent), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity
					.getResources().getDisplayMetrics()), 0, 0, 0));
		}
		else
		{
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			activity.getSupportActionBar().setIcon(createLogoDrawable(activity));
		}
		return true;
	}

	@Override
	public boolean isSpecialItem(final WordItem item)
	{
		return true;
	}
	@Override
	public boolean isCatalogEnabled()
	{
		return false;
	}

	@Override
	public BlockLayout getBlockLayout(View view)
	{
		final Configuration config = view.getContext().getResources().getConfiguration();
		// Width is 84% of the view, and height is 70% in landscape or 60% otherwise, truncated by
		// the int cast. Example: a 1000 × 800 landscape view gives 840 × 560.
		int width = (int) (view.getWidth() * 0.84);
		int height = (int) (view.getHeight() * (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.7 :
				0.6));
		return new BlockLayout(false, width, height);
	}

	@Override
	public String getWebFontCss()
	{
		return LaunchApplication.getCurrentProduct().getLocalizedText("<br>");
	}

	public boolean isInsightEnabled()
	{
		return true;
	}

	@Override
	public ThemeHelper getThemeHelper()
	{
		// Always goes through the cached helper in getDefaultThemeHelper.
		return getDefaultThemeHelper();
	}

	@Override
    ThemeHelper getDefaultThemeHelper()
    {
        ThemeHelper result;
        // The cached helper is reused only when it exists and the current product is the same
        // object as lastProduct. A null cache, or a different product object, rebuilds it.
        if(!(themeHelper == null || LaunchApplication.getCurrentProduct() != lastProduct))
        {
            result = themeHelper;
        }
        else
        {
            lastProduct = LaunchApplication.getCurrentProduct();
            // Built with one option, "default", using the action bar background and white theme
            // colours.
            themeHelper = new ThemeHelper(0, new ThemeHelper.ThemeOption(("default"), (R.string.item_standart), (R.color
                    .action_bar_background), (R.color.color_theme_white)))
            {
                @Override
                public ThemeHelper applyBackground(View view)
                {
                    ThemeHelper result;
                    // Only the view with id wvd is painted with "insight_new_color" and returns
                    // this helper. Every other view keeps the base behaviour.
                    switch (view.getId())
                    {
                        case R.id.wvd:
                            view.setBackgroundColor(view.getContext().getResources().getColor(ResourceUtils
                                    .getColorId("insight_new_color")));
                            result = this;
                            break;
                        default:
                            result = super.applyBackground(view);
                    }
                    return result;
                }
            };
            // The new helper is locked before being stored in the cache and returned.
            themeHelper.lockTheme();
            result = themeHelper;
        }
        return result;
    }

	@Override
	public Boolean isWordListEnabled()
	{
		return true;
	}

}
