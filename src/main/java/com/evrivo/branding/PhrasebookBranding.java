/*
 * Sets up the phrasebook product type. It allows wildcard search only, uses a larger list limit
 * and a fixed number of suggestions, and navigates through a catalog-based list navigator. The
 * action bar title and subtitle come from dictionary header strings picked by the UI language.
 * After the base list setup, saved history is restored onto the same controller. Search state is
 * persisted under phrasebook-specific keys, and no extra input handlers are offered.
 */
package com.evrivo.branding;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.WordItem;
import com.evrivo.core.SearchSettings.FieldSearchState;
import com.evrivo.core.SearchSettings.SearchState;
import com.evrivo.core.history.HistoryRestorer;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * stuff for Phrasebook product type.
 */
public class PhrasebookBranding extends BrandSpecs {

    @Override
    public CoreController.ProductType getProductType(Product2 p) {
        // Every product, whatever p is, is reported as a phrasebook.
        return CoreController.ProductType.PHRASEBOOK;
    }

    @Override
    public List<SearchType> getSearchTypes(WordsActivity activity) {      
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove search types from
        // it.
        return Arrays.asList(new SearchType[]{SearchType.WILDCARD});
    }
    
    public boolean isGrammarTabEnabled() {
        return false;
    }

    @Override
    public int getListLimit(WordsActivity activity, SearchType st) {
        // The limit is the same for every search type and activity.
        return 1000;
    }

    @Override
    public String getDictionaryTitle(Dictionary d, ActionBarActivity ctx) {
        // Header string chosen by the UI language code of ctx; the subtitle below reads a
        // different index from the same header.
        return d.getHeader().getHeaderString(Language.codeOf(ctx), 3);
    }

    @Override
    public String getBarSubtitle(Dictionary d, ActionBarActivity ctx, WordItem currentWord) {
        return d.getHeader().getHeaderString(Language.codeOf(ctx), 7);
    }

    @Override
    public String getFindDictionaryTitle() {
        return ResourceUtils.getString(R.string.drawer_item_catalog);
    }

    @Override
    public void setCurrentList(CoreController result) {
        // The base list setup runs first, so HistoryRestorer.restoreAll works on a controller
        // whose current list is already set.
        super.setCurrentList(result);
        HistoryRestorer.restoreAll(result);
    }

    @Override
    public boolean showsCatalogMenu() {
        return true;
    }

    @Override
    public ListNavigator createListNavigator(ActionBarActivity ctx, DictionarySet langs) {
        // Each call wraps langs in a new catalog navigator; ctx is not used.
        return new ListNavigator.CatalogListNavigator(langs);
    }

	public Boolean isFavoritesEnabled() {
		return true;
	}

    @Override
    public int getMaxSuggestions() {
        return 20;
    }
    
    public boolean shouldAddAsArticle(WordItem w) {
        return true;
    };
    
    @Override
    public int getItemHeight(Context ctx, WordItem w, BitmapFactory.Options optons) {
        // Items with path ids collapse to zero height; all others keep the superclass height.
        return w.hasPathIds() ? 0 : super.getItemHeight(ctx, w, optons);
    }

	@Override
	public Collection<? extends InputHandler> getWordListItems(WordsActivity activity,
			CoreController controller, PanelCallback callback) {
		// Returns an immutable empty collection, so no word-list input handlers appear.
		return Collections.emptyList();
	}

    @Override
    public SearchState createSearchState() {
        // The three keys name the stored user input, search type and full-text tab under a
        // phrasebook prefix.
        return new FieldSearchState("phrasebook:user_input", "phrasebook:search_type", "phrasebook:fts_tab");
    }
}
