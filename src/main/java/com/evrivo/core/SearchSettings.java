/*
 * Keeps process-wide search and display state in static fields. This covers the ready and changed
 * flags, font scale and list text size, the active list index and localization language, a
 * one-shot pending result and whether the result panel is hidden. Search text, search type and
 * full-text tab go through a SearchState that BrandSpecs creates lazily. loadState reads these
 * values from a SharedPreferences file, with several keys suffixed by the current product code,
 * and saveState writes them back. The panel flag and switch-block states use the Preferences store
 * instead and are committed as soon as they change.
 */
package com.evrivo.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.SettingsFontFragment;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.input.SearchType;
import com.evrivo.preferences.Preferences;
import com.evrivo.translation.block.HideBlock;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class SearchSettings {
	
    public static final String PREF_PANEL_HIDE			= "hide_blocks";

    /**
     * Built once when the class is first initialized, so LaunchApplication's instance must already
     * exist by then.
     */
    private static final String preferencesName = LaunchApplication.getInstance().getPackageName() + "_preferences";
    
    private static boolean ready = false;
	private static boolean changed = false;
	
	private static int blockSize;
	private static float scale;
	/**
	 * Nullable one-shot value: setPendingResult stores it and takePendingResult hands it out once
	 * and clears it.
	 */
	private static Integer pendingResult;
	private static int activeListIndex;
	private static int activeListLanguage;
	private static boolean blocksHidden;
	/**
	 * Once enableOdApi sets this it stays on, since reset does not clear it; it switches the
	 * settings file name and the open mode.
	 */
	private static boolean odApiMode = false;
	
	private static SearchState searchState;
	/**
	 * Clears only memory, leaving stored preferences untouched; nulling searchState makes the next
	 * access build a fresh one from BrandSpecs.
	 */
	public static void reset()
	{
		searchState = null;
		ready = false;
		changed = false;
		blockSize = 0;
		scale = 0;
		pendingResult = null;
		activeListIndex = 0;
		activeListLanguage = 0;
		blocksHidden	= false;
	}
	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean ready) {
		SearchSettings.ready = ready;
	}

	public static boolean isChanged() {
		return changed;
	}

	public static void setChanged(boolean changed) {
		SearchSettings.changed = changed;
	}
    public static int getBlockSize() {
		return blockSize;
	}

	public static void setBlockSize(int blockSize) {
		SearchSettings.blockSize = blockSize;
	}

	public static float getScale() {
		return scale;
	}

	public static void setScale(float scale) {
		SearchSettings.scale = scale;
	}
	

    public static int getActiveListIndex() {
    	return activeListIndex;
    }
	
	public static void setActiveListIndex(int activeListIndex)  {
		SearchSettings.activeListIndex = activeListIndex;
	}
	
    public static int getActiveListLanguage() {
    	return activeListLanguage;
    }
	
	public static void setActiveListLanguage(int nActiveListLanguage)  {
		activeListLanguage = nActiveListLanguage;
	}
	
    public static SearchType getSearchType(WordsActivity activity) {
    	return getSearchState().getSearchType(activity);
    }
	
	public static void setSearchType(WordsActivity activiy, SearchType searchType) {
		getSearchState().setSearchType(activiy, searchType);
	}

    public static String getUserInput(WordsActivity activity) {
    	return getSearchState().getUserInput(activity);
    }
	
	public static void setUserInput(WordsActivity activity, String input) {
		getSearchState().setUserInput(activity, input);
	}

    public static String getFtsTab(WordsActivity activity) {
    	return getSearchState().getFtsTab(activity);
    }
	
	public static void setFtsTab(WordsActivity activity, String tab) {
		getSearchState().setFtsTab(activity, tab);
	}
	
	/**
	 * A hidden panel reports Close, otherwise Open.
	 */
	public static HideBlock.HideState getPanelState() {
		return blocksHidden ? HideBlock.HideState.Close : HideBlock.HideState.Open;
	}

    /**
     * The file name depends on odApiMode, so enableOdApi has to run before the first load or save
     * for both to use the same file.
     */
    public static SharedPreferences getSettingsPreferences(Context activity)
    {
		return openPreferences(activity, odApiMode ? "Settings_ODAPI" : "Settings");
    }
    public static SharedPreferences getPreferences(Context context)
    {
		return openPreferences(context, preferencesName);
    }
	private static SharedPreferences openPreferences(Context context, String name)
	{
		// Standalone builds and OD API mode open the file with MODE_MULTI_PROCESS; otherwise it is
		// private to the app.
		int mode = PreferenceGroup.isStandalone() || odApiMode ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
		return context.getSharedPreferences(name, mode);
    }
	/**
	 * Only the scale is set here; blockSize comes from saveFontSettings, and both read the
	 * package-named preferences, not the settings file.
	 */
	public static void loadFontSettings(Context context)
	{
		setScale(SettingsFontFragment.getArticleFontSize(SearchSettings.getPreferences(context)));
	}
	public static void saveFontSettings(Context context)
	{
		setBlockSize(SettingsFontFragment.getListTextSize(SearchSettings.getPreferences(context)));
	}
    public static void loadState(Context context)
    {
    	SharedPreferences preferences = getSettingsPreferences(context);
    	Product2 currentProduct;
        // With premium active, the brand's premium product supplies the key suffix instead of the
        // launched product.
        if (ProductCatalog.getInstance().isPremium()) {
            currentProduct = BrandSpecs.getInstance().getPremiumProduct();
        } else {
            currentProduct = LaunchApplication.getCurrentProduct();
        }
    	// A missing product yields an empty code, so keys become for example "activeListIndex_"
    	// with nothing appended.
    	String code = currentProduct == null ? "" : currentProduct.code;
        // When the brand skips this, the SearchState keeps whatever values it already holds in
        // memory.
        if (BrandSpecs.getInstance().shouldLoadSearchState()) {
    	    getSearchState().load(preferences, code);
        }
        
    	// -1 marks that no list index was stored for this product.
    	activeListIndex = preferences.getInt("activeListIndex_" + code, -1);
        activeListLanguage = preferences.getInt("activeListLocalizationLanguageCode", 0);
    
        loadBlocksHidden();
    }
    public static void saveState(Context context)
    {
        // Phrasebook builds never write state, though loadState still reads it.
        if (PreferenceGroup.isPhrasebook())
        	return;
        
        savePreferences(getSettingsPreferences(context));
    }
    
    private static void savePreferences(SharedPreferences preferences)
    {
    	SharedPreferences.Editor editor = preferences.edit();
        String code	= LaunchApplication.getCurrentProduct().code;
        getSearchState().save(editor, code);
        editor.putInt("activeListIndex_" + code, getActiveListIndex());
        // 0 means no language was chosen, so the previously stored code is left in place.
        if (activeListLanguage != 0)
        	editor.putInt("activeListLocalizationLanguageCode", activeListLanguage);
        // apply writes in the background, unlike the commit calls used for the panel and
        // switch-block flags.
        editor.apply();
    }
    
    /**
     * Persists immediately and returns the argument so a caller can use the new value inline.
     */
    public static boolean setBlocksHidden(boolean hidden) {
        blocksHidden = hidden;
        saveBlocksHidden();
        return hidden;
    }
    
    public static void setLanguage(Context context) {
        setActiveListLanguage(Language.fromContext(context).getId());
    }

    public static void setLanguage(Context context, Product2 product) {
        Language selectedUILanguage = Language.fromCode(product.langFrom);
        // The language is applied when it resolves to something other than English, or when
        // langFrom is exactly "en". A product whose langFrom maps to English without being "en"
        // leaves the active language unchanged.
        if (selectedUILanguage != Language.English || TextUtils.equals(product.langFrom, "en"))
        {
	        setActiveListLanguage(selectedUILanguage.getId());
	        saveState(context);
        }
    }
    
    public static void enableOdApi()
    {		
    	odApiMode = true;
    }
	/**
	 * Cuts input to the dict_max_length_input resource value. With a limit of 50, a 60-character
	 * string keeps its first 50 characters, while null and shorter strings pass through unchanged.
	 */
	public static String truncateInput(String input)
	{
		int length = LaunchApplication.getAppResources().getInteger(R.integer.dict_max_length_input);
        if (input != null && input.length() > length)
            input = input.substring(0, length);
        return input;
	}
    public static void setPendingResult(Integer pendingResult)
    {
    	SearchSettings.pendingResult = pendingResult;
    }
    
    public static Integer takePendingResult()
    {
    	// The finally block clears the field after the return value is taken, so a second call
    	// returns null until a new result is set.
    	try {
    		return pendingResult;
    	} finally {
    		pendingResult = null;
    	}
    }
    
    private static void loadBlocksHidden() {
        blocksHidden = Preferences.getPreferences().getBoolean(PREF_PANEL_HIDE, false);
    }
    private static void saveBlocksHidden() {
        Preferences.getPreferences().edit().putBoolean(PREF_PANEL_HIDE, blocksHidden).commit();
    }
    /**
     * @param states JSON array with the states of the switch blocks
     */
    public static void saveSwitchBlockStates( String states )
    {
        Preferences.getPreferences().edit().putString( "switch_blocks_states", states ).commit();
    }
    
    /**
     * A missing or unparsable stored string falls back to the brand default for this index.
     */
    public static int getSwitchBlockState( int index ) {
        String value = Preferences.getPreferences().getString( "switch_blocks_states", null );
        JSONArray json_value = null;

        if ( value != null ) {
            try {
                json_value = new JSONArray( value );
            }
            catch ( JSONException e ) {
                e.printStackTrace();
            }
        }

        int defaultState = BrandSpecs.getInstance().getDefaultSwitchBlockState(index);
        // optInt returns the default both for an index equal to the array length and for a
        // non-integer entry. With three stored entries, index 1 yields the stored value and index
        // 5 the default.
        return json_value != null && index <= json_value.length() ? json_value.optInt(index, defaultState) : defaultState;
    }
    
    public static int[] getSwitchBlockStates() {
        String value = Preferences.getPreferences().getString( "switch_blocks_states", null );
        JSONArray json_value = null;

        if ( value != null ) {
            try {
                json_value = new JSONArray( value );
            }
            catch ( JSONException e ) {
                e.printStackTrace();
            }
        }

        // one state per switch block
        int[] state = new int[ 17 ];
        
        // Each slot starts at the brand default and is overwritten only by a stored entry, so a
        // shorter stored array leaves the remaining slots at their defaults.
        for ( int i = 0; i < state.length; i++ )
        {
        	int defaultState = BrandSpecs.getInstance().getDefaultSwitchBlockState(i);
        	state[i] = defaultState;
        	
        	if ( json_value != null && i <= json_value.length() )
        	{
        		state[i] = json_value.optInt(i, defaultState);
        	}
        }
        
        return state;
    }

	/**
	 * Every accessor receives the activity, letting an implementation keep separate values
	 * depending on which activity asks.
	 */
	public static interface SearchState
	{
		public void setSearchType(WordsActivity activity, SearchType type);
		public void setUserInput(WordsActivity activity, String input);
		public void setFtsTab(WordsActivity activity, String tab);
		
		public SearchType getSearchType(WordsActivity activity);
		public String getUserInput(WordsActivity activity);
		public String getFtsTab(WordsActivity activity);
		
		public void save(SharedPreferences.Editor editor, String code);
		public void load(SharedPreferences preferences, String code);
	}

	/**
	 * Holds one value per field and ignores the activity. The stored user-input key is shared
	 * across products, while the search type and tab keys get "_" plus the product code.
	 */
	public static class FieldSearchState implements SearchState
	{
		private String userInputKey;
		private String ftsTabKey;
		private String searchTypeKey;
		
		private String userInput;
		private String ftsTab;
		private SearchType searchType;
		
		public FieldSearchState(String userInputKey, String searchTypeKey, String ftsTabKey)
		{
			this.userInputKey = userInputKey;
			this.searchTypeKey = searchTypeKey;
			this.ftsTabKey = ftsTabKey;
		}
		
		@Override
		public void save(SharedPreferences.Editor editor, String code) {
			// Null fields are skipped, so whatever value was stored earlier stays in the file.
			if (userInput != null)
				editor.putString(userInputKey, userInput);
			if (searchType != null)
				editor.putString(searchTypeKey + "_" + code, searchType.key);
			if (ftsTab != null)
				editor.putString(ftsTabKey + "_" + code, ftsTab);
		}

		@Override
		public void load(SharedPreferences preferences, String code) {
			userInput = truncateInput(preferences.getString(userInputKey, ""));
			// A missing stored type falls back to the brand default key, and HEADWORD is passed to
			// SearchType.fromKey as its fallback.
			searchType = SearchType.fromKey(preferences.getString(searchTypeKey + "_"  + code, BrandSpecs.getInstance().getDefaultSearchType().key), SearchType.HEADWORD);
			ftsTab = preferences.getString(ftsTabKey + "_"  + code, null);
		}

		@Override
		public void setSearchType(WordsActivity activity, SearchType type) 	{
			searchType = type; 
		}

		@Override
		public void setUserInput(WordsActivity activity, String input) {
			userInput = input;
		}

		@Override
		public void setFtsTab(WordsActivity activity, String tab) {
			ftsTab = tab;
		}

		@Override
		public SearchType getSearchType(WordsActivity activity) {
			return searchType;
		}

		@Override
		public String getUserInput(WordsActivity activity) {
			return userInput;
		}

		@Override
		public String getFtsTab(WordsActivity activity) {
			return ftsTab;
		}		
	}

	/**
	 * Keeps values in a map under keys like "dictionary:user_input", with one set for phrasebook
	 * and one for dictionary, and lets the subclass decide which set an activity uses.
	 */
	public static abstract class MapSearchState implements SearchState
	{
		private final String[] modes = { "phrasebook", "dictionary" }; 
		
		private HashMap<String, String> values = new HashMap<String, String>();
		
		@Override
		public void save(SharedPreferences.Editor editor, String code) {
			
			// Missing map entries reach putString as null, which Android's editor treats as
			// removing that key.
			for (String mode : modes)
			{
				String key = mode + ":user_input";
				editor.putString(key, values.get(key));
			}
			for (String mode : modes)
			{
				// The map key has no product code, but the stored key does, for example
				// "phrasebook:search_type_" plus the code.
				String key = mode + ":search_type_" + code;
				editor.putString(key, values.get(mode + ":search_type"));
			}
			for (String mode : modes)
			{
				String key = mode + ":fts_tab_" + code;
				editor.putString(key, values.get(mode + ":fts_tab"));
			}
		}

		@Override
		public void load(SharedPreferences preferences, String code) {
			for (String mode : modes)
			{
				String key = mode + ":user_input";
				values.put(key, truncateInput(preferences.getString(key, "")));
			}
			for (String mode : modes)
			{
				String key = mode + ":search_type_" + code;
				// The search type is stored as its key string and converted back only in
				// getSearchType.
				values.put(mode + ":search_type", preferences.getString(key, BrandSpecs.getInstance().getDefaultSearchType().key));				
			}
			for (String mode : modes)
			{
				String key = mode + ":fts_tab_" + code;
				values.put(mode + ":fts_tab", preferences.getString(key, null));
			}			
		}
		
		/**
		 * A dictionary activity asking for "fts_tab" gets "dictionary:fts_tab"; anything else gets
		 * the phrasebook prefix.
		 */
		private String keyFor(WordsActivity activity, String key)
		{
			return (isDictionary(activity) ? "dictionary" : "phrasebook") + ":" + key;
		}

		@Override
		public void setSearchType(WordsActivity activity, SearchType type) 	{
			values.put(keyFor(activity, "search_type"), type.key); 
		}

		@Override
		public void setUserInput(WordsActivity activity, String input) {
			values.put(keyFor(activity, "user_input"), input);
		}

		@Override
		public void setFtsTab(WordsActivity activity, String tab) {
			values.put(keyFor(activity, "fts_tab"), tab);
		}

		@Override
		public SearchType getSearchType(WordsActivity activity) {
			// Before any load or set, the map has no entry, and HEADWORD is then passed as the
			// fallback.
			return SearchType.fromKey(values.get(keyFor(activity, "search_type")), SearchType.HEADWORD);
		}

		@Override
		public String getUserInput(WordsActivity activity) {
			return values.get(keyFor(activity, "user_input"));
		}

		@Override
		public String getFtsTab(WordsActivity activity) {
			return values.get(keyFor(activity, "fts_tab"));
		}

		
		protected abstract boolean isDictionary(WordsActivity activity);
	}
	
	
	/**
	 * Created lazily on first use, so any earlier call to reset or load works against the instance
	 * BrandSpecs provides at that moment.
	 */
	private static SearchState getSearchState()
	{
		if (searchState == null) {
			searchState = BrandSpecs.getInstance().createSearchState();
		}
		return searchState;
	}
	
}
