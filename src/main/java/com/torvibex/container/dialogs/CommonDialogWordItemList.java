/*
 * Shows a list dialog whose rows are built from WordItem objects rather than plain text.
 * newInstance puts the WordItem array on a WordItemListBuilder and shows the dialog. When the view
 * is created, each item is turned into display text, and that text list is stored on the same
 * builder. On a click, the row index is sent back in a broadcast together with the matching
 * WordItem, so the caller gets the object and not just its text.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

import java.util.ArrayList;

public class CommonDialogWordItemList extends CommonDialogCharSequenceList {

    public static CommonDialogCharSequenceList newInstance(FragmentActivity activity, WordItem[] items, DialogTag dialogTag, BroadcastReceiver receiver) {
        return (CommonDialogCharSequenceList) new CommonDialogWordItemList().showWithType(activity, new WordItemListBuilder().setItems(items), dialogTag, receiver);
    }
    
    @Override
    protected CharSequenceListArgs getListArgs() {
        return getWordItemBuilder();
    }

    /**
     * The dialog's args are always a WordItemListBuilder when created through newInstance, so the
     * cast holds on that path.
     */
    protected WordItemListBuilder getWordItemBuilder() {
        return (WordItemListBuilder) args;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.common_dialog_string_list, container, false);
        WordItem[] items = getWordItemBuilder().getItems();
        ArrayList<CharSequence> charSequences = new ArrayList<CharSequence>();
        // Build the display text for each word item
        for (WordItem item : items) {
          CharSequence word = BrandSpecs.getInstance().getItemText(item, getActivity(), true);
          charSequences.add(word);
        }
        // The text list goes on the builder through the inherited setItems before the list and
        // both titles are set up.
        getWordItemBuilder().setItems(charSequences);
        setupList((ListView) rootView.findViewById(R.id.list));
        setupTitle((TextView) rootView.findViewById(R.id.common_dialog_message));
        setupTitle((TextView) rootView.findViewById(R.id.common_dialog_message2));
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
        dismissOnAction();
        // itemIndex indexes the original array: tapping the third row sends index 2 and items[2].
        sendBroadcast(createIntent(ON_ITEM_ACTION).putExtra(ITEM_INDEX_EXTRA, itemIndex).putExtra(ITEM_VALUE_EXTRA, getWordItemBuilder().items[itemIndex]));
    }
    
    public static class WordItemListBuilder extends CharSequenceListArgs {
        /**
         * Kept next to the inherited text list so a click can return the WordItem itself.
         */
        private WordItem[] items;
        
        public <T extends CharSequenceListArgs> T setItems(WordItem[] items) {
            this.items = items;
            return (T) this;
        }

        public WordItem[] getItems() {
            return items;
        }
    }
}
