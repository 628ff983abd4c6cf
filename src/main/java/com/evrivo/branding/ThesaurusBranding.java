/*
 * Adjusts the Cambridge-based branding for a thesaurus-style dictionary. It styles result items by
 * engine flags: boundary items get a highlighted background and bold brown text, and headwords are
 * re-rendered in a shared bold style. Navigation, search and chevrons are limited to lists of type
 * DICTIONARY_FOR_SEARCH, and only headword search plus voice and pen input are offered.
 * resolveItem maps an item from the single additional-info list back to the matching entry in the
 * single dictionary list. isSearchable and isNotLocked depend on it, and through it they switch
 * the session's default dictionary to that list.
 */
package com.evrivo.branding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.wordsfragments.WordsFragmentCambridgeRuPlTr;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.WordSpanRenderer;
import com.evrivo.core.storage.WordItemRecord;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.jni.engine.SearchConstants.FlagModes;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.ArticleLink;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.LinkType;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.JNIEngine.eWordListType;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ThesaurusBranding extends CambridgeBranding {
    /**
     * These colours mark boundary items: the text colour is applied in bindItemView, and the
     * background and pressed colours in getItemBackground.
     */
    public static final int BOLD_TEXT_COLOR = Color.rgb(0xAF, 0x46, 0x09);
    public static final int ITEM_BACKGROUND_COLOR = Color.rgb(0xFF, 0xCF, 0x76);
    public static final int ITEM_PRESSED_COLOR = Color.rgb(0xDB, 0xB9, 0x79);
    /**
     * This is one static style object, set up once in the static block: bold, colour 0x2560BF,
     * alpha 255. getItemText and bindWordViewHolder both share it, so changing it affects every
     * rendered headword.
     */
    public static final SldStyleInfo BOLD_STYLE = new SldStyleInfo();
    static {
        BOLD_STYLE.setBold(1);
        BOLD_STYLE.setColor(0x2560BF);
        BOLD_STYLE.setColorAlpha(255);
    }

    /**
     * Holds the same ids as getDefaultBlockIds, but the TreeSet iterates them in sorted order (0,
     * 3, 9, 18, 19). getHiddenBlocks returns this instance itself, not a copy.
     */
    Set<Integer> fieldIds = new TreeSet<>();
    {
        fieldIds.add(0);
        fieldIds.add(9);
        fieldIds.add(3);
        fieldIds.add(18);
        fieldIds.add(19);
    }

    @Override
    public int[] getDefaultBlockIds() {
        return new int[] {0, 9, 3, 18, 19};
    }

    @Override
    public int findWordIndex(Dictionary dictionary, String word) {
        // A negative index means not found. Only then is the three-argument lookup tried, and its
        // result, which may also be negative, is returned.
        int index = dictionary.findIndex(word);
        if(index < 0) {
            index = dictionary.findIndex(word, false, 1);
        }
        return index;
    }

    @Override
    public Drawable getItemBackground(WordItem wordItem, Context context, Dictionary dictionary, int position, DictionaryAdapter adapter) {
        Drawable background;
        // An item gets the coloured background only when its flags pass both inRange and
        // isBoundary. The pressed state is added before WILD_CARD because a StateListDrawable uses
        // the first state that matches, and WILD_CARD matches every state, so in the other order
        // the pressed colour would never show.
        int flags = dictionary.getFlags(position);
        if(FlagModes.inRange(flags) && FlagModes.isBoundary(flags)) {
            StateListDrawable stateDrawable = new StateListDrawable();
            background = stateDrawable;
            stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(ITEM_PRESSED_COLOR));
            stateDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(ITEM_BACKGROUND_COLOR));
        } else {
            background =  super.getItemBackground(wordItem, context, dictionary, position, adapter);
        }
        return background;
    }

    @Override
    public WordsFragment createWordsFragment(final WordsActivity wordsActivity, final Dictionary dictionary) {
        return new WordsFragmentCambridgeRuPlTr();
    }

    @Override
    public ListNavigator createListNavigator(ActionBarActivity boardCompat, DictionarySet dictionarySet) {
        // Replaces the default navigator so that list ids come only from search lists.
        return new DictionarySearchTask(dictionarySet);
    }

    private static class DictionarySearchTask extends ListNavigator {
        public DictionarySearchTask(DictionarySet owner) {
            super(owner);
        }

        @Override
        protected void loadListIds() {
            // The first search list becomes the active list. If the result is null or empty, the
            // active list index is left as it was.
            listIds = owner.getLists(JNIEngine.eWordListType.DICTIONARY_FOR_SEARCH);
            if ((listIds != null) && !listIds.isEmpty()) {
                SearchSettings.setActiveListIndex(listIds.get(0));
            }
        }
    }

    @Override
    public CharSequence getItemText(WordItem wordItem, Context context, Dictionary dictionary) {
        // Picks one of three renderings. An item with an entry shows its headword in BOLD_STYLE.
        // An item with a sort name shows field 9. Any other item shows field 0, or the headword if
        // field 0 renders empty. In the last two cases, ", " plus field 19 is appended when extra
        // field 2 is non-empty. Any exception gives an empty string.
        CharSequence description;
        try {
            WordSpanRenderer wordSpanRenderer = new WordSpanRenderer();
            if(wordItem.hasEntry()) {
                description = wordSpanRenderer.renderWithStyle(BOLD_STYLE, wordItem.getHeadword());
            } else if(!TextUtils.isEmpty(wordItem.getSortName())) {
                SpannableStringBuilder builder = wordSpanRenderer.renderItem(wordItem, 9);
                description = builder;
                if(!TextUtils.isEmpty(wordItem.getExtraField(2))) {
                    // For example, field 9 "run" with field 19 "verb" produces "run, verb".
                    description = builder.append(wordSpanRenderer.render(", ")
                            .append(wordSpanRenderer.renderItem(wordItem, 19)));
                }
            } else {
                SpannableStringBuilder builder = wordSpanRenderer.renderItem(wordItem, 0);
                description = builder;
                // description is the builder itself here, so an empty rendering of field 0 is
                // filled with the headword in place.
                if(TextUtils.isEmpty(description)) {
                    builder.append(wordItem.getHeadword());
                }
                if(!TextUtils.isEmpty(wordItem.getExtraField(2))) {
                    description = builder.append(wordSpanRenderer.render(", ")
                            .append(wordSpanRenderer.renderItem(wordItem, 19)));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            description = "";
        }
        return description;
    }

    @Override
    public String getBarSubtitle(Dictionary dictionary, ActionBarActivity activity, WordItem wordItem) {
        return null;
    }

    @Override
    public String getWordText(final WordItem wordItem) {
        // Encodes five parts in this order: headword, sort name, secondary text, extra field 1 and
        // extra field 2.
        return WordListStore.encodePath(wordItem.getHeadword(), wordItem.getSortName(), wordItem.getSecondary(),
                wordItem.getExtraField(1), wordItem.getExtraField(2));
    }

    @Override
    public Collection<? extends InputHandler> getWordListItems(final WordsActivity wordsActivity, final CoreController coreController, final PanelCallback panelCallback) {
        // Offers voice input first and pen input second.
        ArrayList<InputHandler> res = new ArrayList<InputHandler>(4);
        res.add(new VoiceInput(wordsActivity, coreController));
        res.add(new PenReaderInput(panelCallback, wordsActivity, coreController));
        return res;
    }

    @Override
    public List<SearchType> getSearchTypes(WordsActivity wordsActivity) {
        List<SearchType> supportedSearchTypes = new ArrayList<SearchType>(1);
        supportedSearchTypes.add(SearchType.HEADWORD);
        return supportedSearchTypes;
    }

    @Override
    protected void bindExtraLine(ItemViewHolder holder, WordItem wordItem, Context context) {
        // The parent binds first. The path view is then hidden when there is no secondary text,
        // and otherwise shows field 3.
        super.bindExtraLine(holder, wordItem, context);
        if(TextUtils.isEmpty(wordItem.getSecondary())) {
            holder.pathView.setVisibility(View.GONE);
        } else {
            SpannableStringBuilder text = new WordSpanRenderer().renderItem(wordItem, 3);
            holder.pathView.setText(text);
        }
    }

    @Override
    public void bindWordViewHolder(ItemViewHolder holder, WordItem wordItem, Context context, CoreController coreController, ResultListener listener,
            CharSequence filterTranscription, CharSequence filterHeadword) {
        super.bindWordViewHolder(holder, wordItem, context, coreController, listener, filterTranscription, filterHeadword);
        WordSpanRenderer wordSpanRenderer = new WordSpanRenderer();
        // The parent's text is re-rendered as a plain string in BOLD_STYLE, so any spans the
        // parent set are dropped.
        holder.textView.setText(wordSpanRenderer.renderWithStyle(BOLD_STYLE, holder.textView.getText().toString()));
    }

    @Override
    public void bindSmallText(ItemViewHolder holder, WordItem wordItem, ResultListener listener, Dictionary dictionary) {
        // This calls the parent's bindItemView, so the boundary colouring in this class's override
        // is not applied here. The icon is hidden first, and then the first matching case wins: a
        // position other than -1 shows the picture, a demo item with translate arguments shows the
        // lock, and a loaded item shows the folder. Otherwise the icon stays hidden.
        super.bindItemView(holder, wordItem, listener, dictionary);
        holder.leftIconView.setVisibility(View.GONE);
        if(wordItem.getPosition() != -1) {
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageBitmap(dictionary.getPicture(wordItem));
        } else if(LaunchApplication.isDemoMode() && wordItem.hasTranslateArgs()) {
            holder.leftIconView.setImageResource(R.drawable.lock);
            holder.leftIconView.setVisibility(View.VISIBLE);
        } else if(wordItem.isLoaded()) {
            holder.leftIconView.setImageResource(R.drawable.folder);
            holder.leftIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void display(final CoreController core, final WordItem wordItem, final boolean fromCrossRef) {
        // A cross-reference link is tagged with its own link type, so the listener can tell it
        // apart from a direct article open.
        ArticleLink link = fromCrossRef ? new ArticleLink(wordItem, LinkType.ARTICLE_FROM_CROSS_REF)
                : new ArticleLink(wordItem);
        core.getListener().onTranslationResult(link);
    }

    @Override
    public boolean isRecordRestorable(final Dictionary dictionary, final WordItemRecord wordItem) {
        // A record with a null id is never restorable. Otherwise its list must be of type
        // DICTIONARY, CATALOG or HIDDEN.
        if(wordItem.getId() != null) {
            WordListHeader header = dictionary.getWordListHeader(wordItem.getList());
            return EnumSet.of(eWordListType.DICTIONARY, eWordListType.CATALOG, eWordListType.HIDDEN).contains(header.getListType());
        }
        return false;
    }

    @Override
    public eWordListType getWordListType() {
        return eWordListType.DICTIONARY_FOR_SEARCH;
    }

    @Override
    public boolean isAutoSearchEnabled() {
        return true;
    }

    @Override
    public CharSequence getItemLabel(WordItem wordItem, Context context) {
        try {
            if(!TextUtils.isEmpty(wordItem.getExtraField(1))) {
                // When extra field 1 is non-empty the label is field 18. In every other case,
                // including an exception, the label is an empty string.
                return new WordSpanRenderer().renderItem(wordItem, 18);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void bindChevron(ItemViewHolder holder, WordItem wordItem) {
        try {
            // The chevron shows only for items whose dictionary id is among the search lists. A
            // null icon view is skipped, and any exception is swallowed, leaving the view as it
            // was.
            List<Integer> searchDictionaries =
                    LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getLists(eWordListType.DICTIONARY_FOR_SEARCH);
            if (holder.rightIconView != null) {
                if(searchDictionaries.contains(wordItem.getDictionaryId())) {
                    holder.rightIconView.setImageResource(R.drawable.ic_chevron_right_grey600_36dp);
                    holder.rightIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.rightIconView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public void bindItemView(ItemViewHolder holder, WordItem wordItem, ResultListener listener, Dictionary dictionary) {
        super.bindItemView(holder, wordItem, listener, dictionary);
        // The index is checked against the word count before the flags are read. Unlike
        // getItemBackground, bold colouring needs only isBoundary.
        if(wordItem.getDictionaryIndex() < dictionary.getWordCount()) {
            int flags = dictionary.getFlags(wordItem.getDictionaryIndex());
            if(FlagModes.isBoundary(flags)) {
                holder.textView.setTextColor(BOLD_TEXT_COLOR);
                holder.textView.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    @Override
    public boolean isRecordingEnabled() {
        return false;
    }

    @Override
    public Set<Integer> getHiddenBlocks() {
        return fieldIds;
    }

    @Override
    public boolean isSoundEnabled() {
        return false;
    }

    /**
     * Maps an item of the additional-info list back to the matching entry of the single dictionary list.
     */
    @Override
    public WordItem resolveItem(final WordItem wordItem) {
        // Requires exactly one DICTIONARY list and one ADDITIONAL_INFO list and throws
        // IllegalStateException otherwise. Items that do not come from the additional-info list
        // are returned unchanged.
        DictionarySet dictionarySet = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
        List<Integer> dictionaries = dictionarySet.getLists(eWordListType.DICTIONARY);
        if (1 != dictionaries.size()) {
            throw new IllegalStateException("CLD* must contains only one dictionary list");
        }
        List<Integer> extraDicts = dictionarySet.getLists(eWordListType.ADDITIONAL_INFO);
        if (1 != extraDicts.size()) {
            throw new IllegalStateException("Cant detect list with thesaurus");
        }

        if (extraDicts.get(0) == wordItem.getRealListId()) {
            if (wordItem != null) {
                Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary();
                // The list must be selected and activated before searching, because the lookups
                // below run against the session's default dictionary, which stays switched after
                // the call.
                dictionary.selectList(dictionaries.get(0));
                dictionary.activate();

                // Matches on headword, secondary text and extra field 1, dropping field 18 when
                // extra field 1 is empty. It tries the true variant, then the false variant, and
                // finally a plain headword lookup.
                int[] fields = new int[]{0, 3, 18};
                String[] values = new String[]{wordItem.getHeadword(), wordItem.getSecondary(), wordItem.getExtraField(1)};
                if (TextUtils.isEmpty(wordItem.getExtraField(1))) {
                    fields = new int[]{0, 3};
                    values = new String[]{wordItem.getHeadword(), wordItem.getSecondary()};
                }
                int i = dictionary.findByVariants(fields, values, true);
                if (i < 0) {
                    i = dictionary.findByVariants(fields, values, false);
                }
                if (i < 0) {
                    i = dictionary.findIndex(wordItem.getHeadword());
                }
                return dictionary.getWordItem(wordItem.getHeadword(), i, false);
            }
            return null;
        }
        return wordItem;
    }

    @Override
    public boolean isNotLocked(final WordItem wordItem) {
        CoreController coreController = LaunchApplication.getInstance().getOrCreateSession();
        // All three must hold: the item is not a catalog item in demo mode; it has no history, or
        // its dictionary is in the search dictionary; and isSearchable accepts it.
        return !(LaunchApplication.isDemoMode() && wordItem.getWordListType().equals(eWordListType.CATALOG)) &&
                (!wordItem.hasHistory || coreController.getDictionaries().getSearchDictionary().containsDictionary(wordItem.getDictionaryId())) &&
                isSearchable(wordItem);
    }

    @Override
    protected boolean showsExamples() {
        return false;
    }

    @Override
    public boolean isSearchable(final WordItem wordItem) {
        CoreController coreController = LaunchApplication.getInstance().getOrCreateSession();
        WordListHeader header = coreController.getDictionaries().getSearchDictionary().getWordListHeader(wordItem.getRealListId());
        // In demo mode catalog lists are never searchable. Otherwise the item is resolved, which
        // switches the default dictionary, and its headword must match the resolved one. The item
        // then qualifies either when it has no history, its list is not among the core lists and
        // the resolved list is a secondary list, or when its list type is DICTIONARY, CATALOG or
        // HIDDEN.
        if (!LaunchApplication.isDemoMode() || !eWordListType.CATALOG.equals(header.getListType())) {
            WordItem resolvedItem = resolveItem(wordItem);
            return wordItem.getHeadword().equals(resolvedItem.getHeadword()) && (
                    ((!wordItem.hasHistory && !coreController.isInLists(wordItem.getRealListId()) &&
                            coreController.isInSecondaryLists(resolvedItem.getRealListId()))) ||
                            EnumSet.of(eWordListType.DICTIONARY, eWordListType.CATALOG, eWordListType.HIDDEN).contains(header.getListType()));
        }
        return false;
    }
}
