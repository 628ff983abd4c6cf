/*
 * Points the session dictionary, each time software rows are built, at the entry whose language
 * matches the device locale, and lets drawer child rows wrap onto several lines. getSoftwareItems
 * first does the switch, then hands the same state to the inherited version, which builds the
 * rows.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.drawer.DrawerAdapter;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;

import java.util.List;
import java.util.Locale;

/**
 * switches dictionary to match current system locale language
 */
public class LocaleDrawerMenu extends BaseDrawerMenu {

    public LocaleDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected List<DrawerItem> getSoftwareItems(BaseDownloadManager.DownloadState state) {
        // Unlike the inherited check, the session is opened here regardless of download state.
        final Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionary();
        List<Integer> indexes = dictionary.getDictionarySet().getAdditionalInfoLists();
        if (!indexes.isEmpty()) {
            dictionary.selectList(indexes.get(0));
            // English is the default; only a locale whose language code equals Russian's code
            // selects Russian.
            Language language = Language.English;
            Locale locale = Locale.getDefault();
            if (locale != null && TextUtils.equals(locale.getLanguage(), Language.Russian.getLanguageCode()))
                language = Language.Russian;
            int wordCount = dictionary.getWordCount();
            // With zero words, setDictionaryIndex is skipped entirely.
            if (wordCount > 0) {
                int wordIndex = 0;
                // Finds the first word whose byte-swapped language code equals the language id;
                // with three words and a match at index 2 it stops at 2, and with no match it ends
                // at 3.
                for (; wordIndex < wordCount &&
                        DictionaryUtils.swapBytes(dictionary.getLangCode(wordIndex)) != language.getId();
                     wordIndex++);
                // No match falls back to the first entry, so setDictionaryIndex always gets an
                // index from 0 to wordCount-1.
                if (wordIndex >= wordCount)
                    wordIndex = 0;
                dictionary.setDictionaryIndex(wordIndex);
            }
        }
        // The inherited method selects the first additional-info list again and builds rows only
        // for qualifying states.
        return super.getSoftwareItems(state);
    }

    @Override
    protected DrawerAdapter createAdapter() {
        // allow menu items of more than 1 line each
        return new DrawerAdapter(this, buildItems()) {
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                // The title is looked up by id and changed only if it really is a TextView.
                View titleView = view.findViewById(R.id.drawer_child_item_title);
                if (titleView instanceof TextView)
                    ((TextView)titleView).setSingleLine(false);
                return view;
            }
        };
    }
}
