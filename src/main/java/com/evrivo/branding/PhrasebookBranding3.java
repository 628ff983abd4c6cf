/*
 * Adapts the word screens to one of two modes decided by isPhrasebookMode, the inverse of drawer
 * navigation. The mode picks the words fragment, list limit, search types, list navigator, option
 * menu items, input handlers and search state. Action bar logo setup lives in
 * hasCustomActionBarIcon and createLogoDrawable, and several title methods call it for its side
 * effects. Many methods cast their activity to WordsActivity, so callers must pass one there.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.SupportMailHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.torvibex.dictionary.WordsFragmentPhrasebook;
import com.evrivo.core.CoreController;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.SearchSettings.MapSearchState;
import com.evrivo.core.SearchSettings.SearchState;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhrasebookBranding3 extends BrandSpecs {

    /**
     * getDefaultBlockIds returns this same array on every call, so a caller that changes it
     * changes what later callers see.
     */
    private final static int[] hiddenItemIds = {0, -1};

    /**
     * Phrasebook mode is exactly the case where the phrasebook fragment reports no drawer
     * navigation.
     */
    protected static boolean isPhrasebookMode(WordsActivity activity) {
        return !WordsFragmentPhrasebook.isDrawerNavigation(activity);
    }

    @Override
    public int[] getDefaultBlockIds() {
        return hiddenItemIds;
    }

    @Override
    public int getItemHeight(Context context, WordItem item, BitmapFactory.Options flagOptions) {
        // When the decoded flag bitmap reports an outHeight of 16, the item gets zero height.
        if (flagOptions.outHeight == 16) {
            return 0;
        }
        // Tablets that are not large screens and are in portrait use 64 dp; every other case uses
        // 96 dp. For example, 96 dp at density 2 gives 192 px.
        boolean toSmall = DeviceUtils2.isTablet() && !DeviceUtils2.isLargeScreen() && ResourceUtils.isPortrait();
        int height = toSmall ? 64 : 96;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, displayMetrics));
    }

    @Override
    public CoreController.ProductType getProductType(Product2 product) {
        return CoreController.ProductType.PHRASEBOOK;
    }

    @Override
    public String getFindDictionaryTitle() {
        return ResourceUtils.getString(R.string.drawer_item_catalog);
    }

    @Override
    public int getListLimit(WordsActivity activity, SearchType searchType) {
        // In phrasebook mode the base limit applies; otherwise the list is capped at 1000.
        return isPhrasebookMode(activity)  ? super.getListLimit(activity, searchType) : 1000;
    }

    @Override
    public Drawable createLogoDrawable(ActionBarActivity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Inset of 4 dp on the left and half of that on the right (size >> 1): density 2 gives 8
        // px left and 4 px right.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));

        return new InsetDrawable(activity.getResources().getDrawable(R.drawable.action_bar_logo), size, 0, size >> 1, 0);
    }

    @Override
    public WordsFragment createWordsFragment(WordsActivity activity, Dictionary currentDictionary) {
        // In phrasebook mode a WordsFragmentDictionary is created; otherwise the base decides.
        return isPhrasebookMode(activity) ? new WordsFragmentDictionary(): super.createWordsFragment(activity, currentDictionary);
    }

    @Override
    public BrandSpecs.OpenMode getOpenMode(DrawerMenuItem item, Activity act, boolean isFragment, Class<?> realityFragment) {
        // Applies when the target class is WordsActivity or a subclass; act is then cast to
        // WordsActivity, so it must be one. Phrasebook mode opens the target as a child activity,
        // and every other case falls through to the base.
        if (WordsActivity.class.isAssignableFrom(realityFragment)) {
            if (isPhrasebookMode((WordsActivity) act)) {
                return OpenMode.AS_CHILD_ACTIVITY;
            }
        }
        return super.getOpenMode(item, act, isFragment, realityFragment);
    }

    @Override
    public ListNavigator createListNavigator(ActionBarActivity act, DictionarySet dictionarySet) {
        // Casts act to WordsActivity. Phrasebook mode gets a plain ListNavigator, and drawer
        // navigation gets the catalog navigator.
        return isPhrasebookMode((WordsActivity) act) ? new ListNavigator(dictionarySet) : new ListNavigator.CatalogListNavigator(dictionarySet);
    }

    @Override
    public String getDictionaryTitle(Dictionary dict, ActionBarActivity act){
        // Called only so the action bar logo is set up before the title is chosen.
        hasCustomActionBarIcon(act);
        // Because && binds tighter than ||, the header label is used either for a translation
        // screen whose language ids lack the from-language index, or for a words screen in
        // phrasebook mode.
        if (act instanceof TranslationActivity && !dict.getLanguageIds().contains(dict.getFromLanguageIndex())
                || act instanceof WordsActivity && isPhrasebookMode((WordsActivity) act)) {
            return dict.getHeader().getLabel(Language.fromContext(act), 1);
        }
        // Every other screen gets the current product's localized text, requested with a single
        // space as its argument.
        return LaunchApplication.getCurrentProduct().getLocalizedText(" ");
    }

    @Override
    public boolean canUseSearch() {
        return true;
    }

    @Override
    public List<SearchType> getSearchTypes(WordsActivity activity) {
        // Outside phrasebook mode only wildcard search is offered, as a fixed-size list.
        return isPhrasebookMode(activity) ? super.getSearchTypes(activity): Arrays.asList(SearchType.WILDCARD);
    }

    public boolean supportsAudio() {
        return false;
    }

    @Override
    public boolean usesCompactLayout() {
        return true;
    }

    @Override
    public String getBarSubtitle(Dictionary dict, ActionBarActivity act, WordItem item){
        return null;
    }

    @Override
    public String getPassthroughString(Context context, String term) {
        // The context is cast to Activity, so it must be one. The current product is passed only
        // on the main screen; otherwise null is passed.
        String userTitle = SupportMailHelper.getDictionaryTitle(context,
                                    SupportMailHelper.isMainScreen((Activity) context) ?
                                    LaunchApplication.getCurrentProduct() : null);
        // Every ${report_subject} placeholder is replaced. quoteReplacement makes any $ or \ in
        // the title literal, so a title such as "A$B" is inserted as written.
        return super.getPassthroughString(context, term.replaceAll("\\$\\{report_subject\\}", java.util.regex.Matcher.quoteReplacement(userTitle)));
    }

    @Override
    public String getMappTitle(ActionBarActivity activity) {
        // Runs the logo setup as a side effect before returning the base title.
        hasCustomActionBarIcon(activity);
        return super.getMappTitle(activity);
    }
    @Override
    public String getWordText(WordItem wordItem) {
        // Encodes the headword and the item's position together as a two-part path.
        return AppUtils.encodePath(new String[]{wordItem.getHeadword(), String.valueOf(wordItem.getPosition())});
    }
    @Override
    public void bindDetails(ItemViewHolder holder, WordItem wordItem) {
        // Items with translate arguments show a lock icon and skip the base detail binding
        // entirely.
        if (wordItem.hasTranslateArgs()) {
            holder.leftIconView.setImageResource(R.drawable.lock);
            holder.leftIconView.setVisibility(View.VISIBLE);
        } else {
            super.bindDetails(holder, wordItem);
        }
    }

    @Override
    public Collection<? extends InputHandler> getWordListItems(WordsActivity act, CoreController coreController, PanelCallback panelCallback) {
        // Outside phrasebook mode no input handlers are offered, and the empty list returned
        // cannot be modified.
        if (!isPhrasebookMode(act)) {
            return Collections.emptyList();
        }
        // Voice input is added before the pen reader, and the linked list keeps that order for the
        // caller.
        LinkedList<InputHandler> handlers = new LinkedList<>();
        VoiceInput voiceInput = new VoiceInput(act, coreController);
        handlers.add(voiceInput);
        PenReaderInput penReaderInput = new PenReaderInput(panelCallback, act, coreController);
        handlers.add(penReaderInput);
        return  handlers;
    }

    @Override
    public boolean hasCustomActionBarIcon(ActionBarActivity activity) {
        // Catalog and product screens get the same title and logo setup, and other activities are
        // left untouched. The method returns true regardless of the activity.
        if (activity instanceof CatalogoActivity) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            Drawable logoDrawable = createLogoDrawable(activity);
            if (logoDrawable != null) {
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                activity.getSupportActionBar().setHomeButtonEnabled(true);
                activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
                activity.getSupportActionBar().setLogo(logoDrawable);
            }
        } else if (activity instanceof ProductActivity) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            Drawable logoDrawable = createLogoDrawable(activity);
            if (logoDrawable != null) {
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                activity.getSupportActionBar().setHomeButtonEnabled(true);
                activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
                activity.getSupportActionBar().setLogo(logoDrawable);
            }
        }
        return true;
    }

    @Override
    public boolean canShowDictionary(WordsActivity activity) {
        // The dictionary can be shown only when drawer navigation is active.
        return !isPhrasebookMode(activity);
    }

    @Override
    public void adjustLanguages(LinkedList<String> langs) {
        // LinkedList.remove(Object) drops only the first "de" entry; any later duplicates stay.
        langs.remove("de");
    }

    @Override
    public void applyDrawerBranding(View hostView, ActionBarActivity activity) {
        // Home display and the home button are enabled in every case, but the logo, full app title
        // and cleared subtitle are applied only when a logo was built.
        Drawable logoDrawable = createLogoDrawable(activity);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        if (logoDrawable != null) {
            activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
            activity.getSupportActionBar().setLogo(logoDrawable);
            activity.getSupportActionBar().setTitle(activity.getString(R.string.mapp_name_full));
            activity.getSupportActionBar().setSubtitle((CharSequence)null);
        }
    }

    @Override
    public boolean acceptsItem(CoreController coreController, WordItem wordItem) {
        // An item passes only if the base accepts it and it is either not deleted, or deleted but
        // has neither translate arguments nor a word form. For example, a deleted item with a word
        // form is rejected.
        return super.acceptsItem(coreController, wordItem) && (!wordItem.isDeleted() || (!wordItem.hasTranslateArgs() && !wordItem.hasWordForm()));
    }

    @Override
    public void prepareCatalogMenu(CatalogoFragment.Mode mode, Menu menu) {
        // Manage mode removes every menu item without consulting the base; other modes use the
        // base menu.
        if (mode == CatalogoFragment.Mode.MANAGE) {
            menu.clear();
        } else {
            super.prepareCatalogMenu(mode, menu);
        }
    }

    @Override
    public void createOptionsMenu(WordsActivity act, Menu menu, CoreController coreController, ListNavigator navigator) {
        // The base builds the menu first. In phrasebook mode every item except favorites and
        // history is then hidden, and the continue skips those two.
        super.createOptionsMenu(act, menu, coreController, navigator);
        if (isPhrasebookMode(act)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                switch(item.getItemId()) {
                    case R.id.favorites:
                    case R.id.history:
                        continue;
                    default:
                        item.setVisible(false);
                }
            }
        }
    }

    protected boolean isSearchTableEnabled() {
        return true;
    }

    @Override
    public boolean isSpecialItem(WordItem wordItem) {
        return true;
    }

    @Override
    public boolean isSoundEnabled() {
        return true;
    }

    @Override
    public int getTitleFontSize() {
        return 19;
    }

    @Override
    public BrandSpecs.BlockLayout getBlockLayout(View frame) {
        // The block takes 84% of the frame width, with 70% of its height in landscape and 60%
        // otherwise. A 1000 x 1600 portrait frame gives 840 x 960, with the int casts truncating
        // any fraction.
        int orientation = frame.getContext().getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        return new BrandSpecs.BlockLayout(false,(int)(frame.getWidth() * 0.84), (int)(frame.getHeight()* (isLandscape ? 0.7 : 0.6)));
    }

    @Override
    public String getWebFontCss() {
        // Returns the current product's localized text, requested with "<br>" as its argument.
        return LaunchApplication.getCurrentProduct().getLocalizedText("<br>");
    }

    @Override
    public boolean hasFooterText() {
        return false;
    }

    @Override
    public Boolean isWordListEnabled() {
        return true;
    }

    @Override
    public boolean isSpeechEnabled() {
        return  false;
    }

    @Override
    public SearchState createSearchState() {
        // The search state treats the screen as a dictionary exactly when it is in phrasebook
        // mode.
        return new MapSearchState() {
            @Override
            protected boolean isDictionary(WordsActivity act) {
                return isPhrasebookMode(act);
            }
        };
    }

    @Override
    public boolean supportsNightMode() {
        return false;
    }

    @Override
    public boolean showsSearchBar() {
        return true;
    }
}
