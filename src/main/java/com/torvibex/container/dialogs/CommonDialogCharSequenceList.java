/*
 * Extends the single-message dialog with a list of tappable rows and a second message. The args
 * store the items as HTML strings, which setupList parses back into trimmed spans and shows
 * through an adapter that subclasses can replace via createAdapter. A tap dismisses the dialog
 * when the args allow it, then broadcasts the row's index and plain text on the instance's action,
 * tagged ON_ITEM_ACTION.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class CommonDialogCharSequenceList extends CommonDialogCharSequence implements AdapterView.OnItemClickListener {

    /**
     * Action names embed the class, giving "class com.torvibex....CommonDialogFragment.onitem";
     * receivers must match this exact string.
     */
    public static final String ON_ITEM_ACTION = CommonDialogFragment.class + ".onitem";
    /**
     * Extra keys for the tapped row's position and its plain text; they are built the same way as
     * the action name.
     */
    public static final String ITEM_INDEX_EXTRA = CommonDialogFragment.class + ".item_index";
    public static final String ITEM_VALUE_EXTRA = CommonDialogFragment.class + ".item_value";

    /**
     * Builds args that hold only the items, then shows a new instance under the given tag and
     * registers the receiver for its events.
     */
    @SuppressWarnings("unchecked")
    public static CommonDialogCharSequenceList show(FragmentActivity activity,
                                                     List<CharSequence> data,
                                                     DialogTag listenerType,
                                                     BroadcastReceiver receiver) {
        return (CommonDialogCharSequenceList) new CommonDialogCharSequenceList().showWithType(
                activity,
                new CharSequenceListArgs().setItems(data),
                listenerType,
                receiver);
    }

    /**
     * Hook for subclasses; the default puts each row's text into custom_text_1 of the simple item
     * layout.
     */
    protected ArrayAdapter createAdapter(ArrayList<Spanned> data) {
        return new ArrayAdapter<>(getActivity(),
                                  R.layout.simple_list_item,
                                  R.id.custom_text_1,
                                  data);
    }

    /**
     * A null or empty item list hides the list view. The click listener is attached only when
     * items exist, so taps can occur only when htmlItems is non-empty.
     */
    protected void setupList(ListView list) {
        if ((getListArgs().htmlItems != null) && !getListArgs().htmlItems.isEmpty()) {
            ArrayList<Spanned> data = new ArrayList<>();
            for (String htmlItem : getListArgs().htmlItems) {
                final SpannableStringBuilder item = (SpannableStringBuilder) Html.fromHtml(htmlItem);
                TextFormatter.trimSpaces(item);
                data.add(item);
            }
            list.setAdapter(createAdapter(data));
            list.setOnItemClickListener(this);
        } else {
            list.setVisibility(View.GONE);
        }
    }

    protected CharSequenceListArgs getListArgs() {
        return (CharSequenceListArgs) args;
    }

    /**
     * Fills three parts in order: the list, the first message from the inherited HTML args, and
     * the second message from this class's own text and resource id, each shown or hidden as
     * showMessage decides.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.common_dialog_string_list, parent, false);
        setupList((ListView) ret.findViewById(R.id.list));
        setupMessage((TextView) ret.findViewById(R.id.common_dialog_message));
        showMessage(((TextView) ret.findViewById(R.id.common_dialog_message2)),
                    ((CharSequenceListArgs) getListArgs()).message,
                    getListArgs().messageResId2);
        return ret;
    }

    /**
     * Dismisses first and then broadcasts. The value extra is the row's text with markup dropped
     * and outer whitespace trimmed, looked up at the same position as the tapped row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismissOnAction();
        sendBroadcast(createIntent(ON_ITEM_ACTION)
        .putExtra(ITEM_INDEX_EXTRA, position)
        .putExtra(ITEM_VALUE_EXTRA, getListArgs().getItemTexts().get(position)));
    }

    public static class CharSequenceListArgs extends CharSequenceArgs {

        /**
         * Placeholder resource for the second message; setTitleText clears it to 0.
         */
        private int messageResId2;
        private String message;
        protected List<String> htmlItems;

        /**
         * Despite its name, this sets the text of the second message view, not the dialog title.
         */
        public <T extends CharSequenceListArgs> T setTitleText(String message) {
            this.message = message;
            messageResId2 = 0;
            return (T) this;
        }

        /**
         * Each item is converted to HTML so its spans survive serialization. A null or empty list
         * stores null, which later hides the list view.
         */
        public <T extends CharSequenceListArgs> T setItems(List<CharSequence> data) {
            if ((data != null) && !data.isEmpty()) {
                ArrayList<String> htmlItems = new ArrayList<>();
                for (CharSequence item : data) {
                    htmlItems.add(Html.toHtml(new SpannableString(item)));
                }
                this.htmlItems = htmlItems;
            } else {
                htmlItems = null;
            }
            return (T) this;
        }

        /**
         * Adds the items' hash on top of the message and HTML parts; the second message is not
         * included.
         */
        @Override
        protected int computeHash() {
            return super.computeHash() + (31 * hashOf(htmlItems));
        }

        /**
         * Rebuilds plain strings from the stored HTML on every call; it expects htmlItems to be
         * non-null, which holds whenever a row can be tapped.
         */
        public List<String> getItemTexts() {
            List<String> ret = new ArrayList<>();
            for (String htmlItem : htmlItems) {
                ret.add(Html.fromHtml(htmlItem).toString().trim());
            }
            return ret;
        }
    }
}
