/*
 * Builds the dialogs that create folders and that file a WordItem into a folder of a
 * WordListStore. All of them use ThemedDialog, which inflates its own title, body frame and
 * three-button bar. showAddFolderDialog is a standalone create-folder dialog run by
 * FolderDialogListener, which loads sibling folder names when shown and enables the create button
 * only for a new, non-empty name. showFolderDialog either adds the word directly or builds a body
 * with a FolderListView and a hidden new-folder form. It then hands control to a
 * FolderDialogController, or its breadcrumb subclass, which switches between the two forms through
 * setMode and saves the word when a folder is picked.
 */
package com.evrivo.core.storage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.FontHelper;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.ToastUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FolderDialogs {

    public interface FolderAddedCallback {
        void onFolderAdded(String folderName);
    }

    /**
     * Holds the context weakly so a pending callback does not keep it alive; once the context is
     * gone, the toast is skipped.
     */
    static class WeakCallback implements FolderAddedCallback {

        WeakReference<Context> contextRef;

        WeakCallback(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onFolderAdded(String folderName) {
            Context context = contextRef.get();
            if (context != null) {
                ToastUtils.showMessageToast(context, context.getString(R.string.folder_added));
            }
        }

    }

    static class FolderDialogListener implements
            DialogInterface.OnClickListener, DialogInterface.OnShowListener {

        /**
         * saveFolder copies this into a local before use, so the null check and the call see the
         * same value.
         */
        private volatile FolderAddedCallback callback;
        /**
         * Case-insensitive order, so the TreeSet treats names that differ only in case as equal:
         * with an existing Verbs, a new verbs counts as taken.
         */
        private final Comparator<String> folderComparator = new Comparator<String>() {
            public int compareNames(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }

            @Override
            public int compare(String lhs, String rhs) {
                return compareNames(lhs, rhs);
            }
        };
        /**
         * Filled in onShow and shared by reference with NameTextWatcher, so the names loaded here
         * also decide whether the create button is enabled.
         */
        private Set<String> existingNames = new TreeSet<String>(folderComparator);
        /**
         * Kept so detachListeners can remove exactly the watcher that onShow added.
         */
        private TextWatcher nameWatcher = null;
        private WordListStore folderStore;
        /**
         * Parent folder path for new folders. FolderDialogController passes its selectedFolders
         * list object here.
         */
        private List<String> parentPath;

        public FolderDialogListener(WordListStore folderStore, List<String> parentPath) {
            this.folderStore = folderStore;
            this.parentPath = parentPath;
        }

        /**
         * Returns null unless the dialog is a ThemedDialog whose content has an EditText with id
         * new_folder_name. Each successful lookup also applies the brand text colour to that
         * field.
         */
        static EditText findNameField(DialogInterface dialog) {

            EditText nameField = null;

            if (dialog instanceof ThemedDialog) {
                View nameView = ((ThemedDialog) dialog).findViewById(R.id.new_folder_name);
                if (nameView instanceof EditText) {
                    // -1 means no brand-specific text color
                    if (BrandSpecs.getInstance().getNewFolderTextColor() != -1) {
                        ((EditText) nameView).setTextColor(BrandSpecs.getInstance().getNewFolderTextColor());
                    }
                    nameField = (EditText) nameView;
                }
            }

            return nameField;

        }

        private void loadExistingFolders() {

            // Every folder row under parentPath adds its non-empty name; other entry types are
            // ignored.
            Cursor cursor = folderStore.queryFolder(parentPath);

            if (cursor != null) {
                // On an empty cursor isAfterLast is already true, so nothing is added.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ListEntry entry = EntryMapper.fromCursor(cursor);
                    String word = entry.getWord();
                    if (entry.type() == ListEntry.EntryType.Folder && !TextUtils.isEmpty(word)) {
                        existingNames.add(entry.getWord());
                    }
                    cursor.moveToNext();
                }
                AppUtils.closeCursor(cursor);
            }

        }

        private void saveFolder(String name) {
            // Empty names and names already taken (compared case-insensitively) are dropped
            // without feedback. The callback fires only when addFolder reports success.
            if (!TextUtils.isEmpty(name) && !existingNames.contains(name)) {
                if (folderStore.addFolder(name, parentPath)) {
                    FolderAddedCallback callback = this.callback;
                    if (callback != null) {
                        callback.onFolderAdded(name);
                    }
                }
            }
        }

        /**
         * Null when there is no name field; otherwise the raw text, which may be empty and is not
         * trimmed.
         */
        static String readName(DialogInterface dialog) {
            String name = null;
            EditText nameField = findNameField(dialog);
            if (nameField != null) {
                name = nameField.getText().toString();
            }
            return name;
        }

        public FolderDialogListener setCallback(FolderAddedCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Called when leaving the form, so a later onShow does not add a second watcher to the
         * same field.
         */
        public void detachListeners(DialogInterface dialog) {
            EditText nameField = findNameField(dialog);
            if (nameField != null) {
                nameField.setOnEditorActionListener(null);
                if (nameWatcher != null) {
                    nameField.removeTextChangedListener(nameWatcher);
                    nameWatcher = null;
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // which is not read. When this runs through a ThemedDialog button, the dialog is
            // dismissed after it returns; FolderDialogController instead calls it directly from
            // handleSave.
            String name = readName(dialog);

            // A null store or path makes the click do nothing.
            if (name != null && folderStore != null && parentPath != null) {
                saveFolder(name);
            }

        }

        @Override
        public void onShow(DialogInterface dialog) {

            // The name set is not cleared first, so repeated calls add to the names already held.
            loadExistingFolders();
            EditText nameField = findNameField(dialog);
            ThemedDialog themedDialog = dialog instanceof ThemedDialog ? (ThemedDialog) dialog : null;

            if (nameField != null && themedDialog != null) {
                nameField.setOnEditorActionListener(new EditorActionHandler(themedDialog));
                nameWatcher = new NameTextWatcher(themedDialog, existingNames);
                nameField.addTextChangedListener(nameWatcher);
                // Runs the check once on the current text, so an empty field starts with the
                // create button disabled.
                nameWatcher.afterTextChanged(nameField.getText());
            }

        }
    }

    public static void showAddFolderDialog(Context context, WordListStore folderStore, List<String> parentPath) {

        ThemedDialog addFolderDialog = new ThemedDialog(context);
        FolderDialogListener listener = new FolderDialogListener(folderStore, parentPath);

        // The toast callback is attached only when the brand asks for it.
        if (BrandSpecs.getInstance().hasCreateFolderCallback()) {
            listener.setCallback(new WeakCallback(context));
        }

        addFolderDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.create), listener);
        // A null listener still gets the ThemedDialog wrapper, so Cancel simply dismisses.
        addFolderDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        addFolderDialog.setCustomView(createFolderView(context));
        addFolderDialog.setTitleText(context.getString(R.string.add_folder));
        // The show listener loads the folder names and wires the name field once the dialog is
        // showing.
        addFolderDialog.setOnShowListener(listener);
        addFolderDialog.show();

    }

    static View createFolderView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.add_folder, null);
    }

    private static class EditorActionHandler implements TextView.OnEditorActionListener {

        ThemedDialog dialog;

        public EditorActionHandler(ThemedDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;

            // The keyboard Done action presses the create button only while it is enabled, but the
            // action is consumed either way.
            if (dialog != null && actionId == EditorInfo.IME_ACTION_DONE) {
                View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null && positiveButton.isEnabled()) {
                    ClipboardUtils.performClick(positiveButton);
                }
                handled = true;
            }

            return handled;

        }
    }

    private static class NameTextWatcher implements TextWatcher {

        private ThemedDialog dialog;
        private Set<String> existingNames;

        public NameTextWatcher(ThemedDialog dialog, Set<String> existingNames) {
            this.dialog = dialog;
            this.existingNames = existingNames;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Enabled only for non-empty text not already in existingNames, compared through the
            // set's case-insensitive comparator. Empty text, or verbs next to an existing Verbs,
            // disables it; spaces count as text.
            boolean enabled = s.length() > 0;

            if (enabled) {
                enabled = !existingNames.contains(s.toString());
            }

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);

        }
    }

    /**
     * One shared empty list is sent for the root row, so every listener receives the same instance
     * and must not change it.
     */
    private static List<String> noFolders = new ArrayList<String>(0);

    public static void showFolderDialog(final Context context,
                                        final WordListStore store,
                                        final WordItem word,
                                        final int action) {
        // A null word does nothing.
        if (word == null)
            return;
        // 0: add directly, 1: pick a folder, other: pick with the given action
        if (action == 0) {
            store.addWord(word);
        } else {
            final LinearLayout root;
            final FolderPicker picker;
            final String positive;
            final FolderDialogController controller;

            // Both branches build the same body: the select_folder layout with the picker inside
            // its selection_control_frame, followed by the new-folder form. They differ in the
            // root row label, the controller and the neutral button text.
            if (action == 1) {
                picker = new FolderListView(context, context.getString(R.string.root_folder));
                controller = new FolderDialogController(store, word);

                final View folderRoot =
                        LayoutInflater.from(context).inflate(R.layout.select_folder, null);
                ((ViewGroup) folderRoot.findViewById(R.id.selection_control_frame)).addView(
                        picker.asView(), matchParentParams());

                root = new LinearLayout(context);
                root.addView(folderRoot, matchParentParams());
                root.addView(FolderDialogs.createFolderView(context), matchParentParams());
                // Child 1 is the add_folder form; setMode later toggles it by id against
                // select_folder.
                root.getChildAt(1).setVisibility(View.GONE);
                positive = context.getString(R.string.add_folder);
            } else {
                picker = new FolderListView(context, context.getString(R.string.add_folder));
                // action is used as maxDepth, so action 2 allows two folder levels.
                controller = new BreadcrumbFolderDialog(store, word, action);

                final View folderRoot =
                        LayoutInflater.from(context).inflate(R.layout.select_folder, null);
                ((ViewGroup) folderRoot.findViewById(R.id.selection_control_frame)).addView(
                        picker.asView(), matchParentParams());

                root = new LinearLayout(context);
                root.addView(folderRoot, matchParentParams());
                root.addView(FolderDialogs.createFolderView(context), matchParentParams());
                root.getChildAt(1).setVisibility(View.GONE);
                positive = ResourceUtils.getStringByName("save");
            }

            final ThemedDialog dlg = new ThemedDialog(context);
            // The buttons get no listeners here. FolderDialogController.onShow replaces each
            // button's click listener, so ThemedDialog's automatic dismiss does not apply to them.
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), null);
            dlg.setButton(DialogInterface.BUTTON_NEUTRAL, positive, null);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.create), null);
            dlg.setCustomView(root);
            // The controller receives the dialog only in onShow, so it cannot touch the dialog
            // before show.
            dlg.setOnShowListener(controller);
            dlg.show();
        }
    }

    private static ViewGroup.LayoutParams matchParentParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private interface FolderPicker {

        public interface FolderSelectionListener {

            /**
             * @return true if save successful
             */
            public boolean onFoldersSelected(List<String> folders);

        }

        public View asView();

        /**
         * selected names a row to scroll to; selectedFolders is the parent path whose children are
         * listed; isMultiSelect controls the subfolder arrows.
         */
        public void populate(Context context,
                             WordListStore store,
                             String selected,
                             List<String> selectedFolders,
                             boolean isMultiSelect);

        public void setOnSelectListener(FolderSelectionListener listener);

    }

    private static class FolderListView extends ListView implements FolderPicker {

        private String rootName;
        private Context context;

        public FolderListView(Context context, String rootName) {
            super(context);
            this.context = context;
            this.rootName = rootName;
        }

        @Override
        public View asView() {
            return this;
        }

        @Override
        public void populate(Context context, final WordListStore store, final String selected,
                             final List<String> selectedFolders, final boolean isMultiSelect) {
            // Lists the folders directly under selectedFolders; a null cursor leaves only the
            // fixed leading rows.
            final Cursor cursor = store.queryFolder(selectedFolders);
            int listSize = 1;
            if (cursor != null) {
                listSize = cursor.getCount() + 1;
            }

            final List<String> folders = new ArrayList<String>(listSize);
            // Row order matters, because the click handler decodes positions by it. With the root
            // option on, row 0 is save_option_none, row 1 is rootName, and rows 2 and up are real
            // folders; with it off, everything shifts down by one.
            if (BrandSpecs.getInstance().isRootFolderEnabled()) {
                folders.add(this.context.getString(R.string.save_option_none));
            }
            folders.add(rootName);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final ListEntry item = EntryMapper.fromCursor(cursor);
                    final String folderName = item.getWord();
                    if (item.type() == ListEntry.EntryType.Folder && !TextUtils.isEmpty(folderName)) {
                        folders.add(item.getWord());
                    }
                    cursor.moveToNext();
                }
            }
            AppUtils.closeCursor(cursor);

            final FolderListAdapter adapter = new FolderListAdapter(context, folders, isMultiSelect);
            setAdapter(adapter);
            
            // Scrolls to the row whose text equals selected, such as a folder just created.
            // ArrayAdapter.getPosition gives -1 when the name is absent, and the range check
            // ignores that.
            if (!TextUtils.isEmpty(selected)) {
                final int pos = adapter.getPosition(selected);
                if (0 <= pos && pos < adapter.getCount()) {
                    setSelection(pos);
                }
            }
        }

        @Override
        public void setOnSelectListener(final FolderSelectionListener listener) {
            // A null listener removes item clicks. Real folder rows send a one-element list with
            // just that name, not a full path, so receivers add their own parent path.
            setOnItemClickListener(listener != null ? new OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parent,
                        View view, int position, long id) {
                    if (!BrandSpecs.getInstance().isRootFolderEnabled()) {
                        if (position == 0) {
                            listener.onFoldersSelected(noFolders);
                        } else {
                            final List<String> selectedFolders = new ArrayList<String>(1);
                            selectedFolders.add((String) getItemAtPosition(position));
                            listener.onFoldersSelected(selectedFolders);
                        }
                    } else {
                        if (position == 0) {
                            final List<String> selectedFolders = new ArrayList<String>();
                            selectedFolders.add(context.getString(R.string.save_option_none));
                            listener.onFoldersSelected(selectedFolders);
                        } else {
                            if (position == 1) {
                                listener.onFoldersSelected(noFolders);
                            } else {
                                final List<String> selectedFolders = new ArrayList<String>(1);
                                selectedFolders.add((String) getItemAtPosition(position));
                                listener.onFoldersSelected(selectedFolders);
                            }
                        }
                    }
                };
            } : null);
        }

    }

    private static class FolderListAdapter extends ArrayAdapter<String> {

        /**
         * When true, real folder rows show a right arrow, meaning picking them goes one level
         * deeper.
         */
        private final boolean hasSubfolders;

        public FolderListAdapter(Context context, List<String> list, boolean hasSubfolders) {
            // ArrayAdapter binds each name into the folder_name view of list_item_history.
            super(context, R.layout.list_item_history, R.id.folder_name, list);
            this.hasSubfolders = hasSubfolders;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Context context = getContext();

            final View root = super.getView(position, convertView, parent);
            // The ItemViewHolder is stored as the row's tag and created only once per row view,
            // even when the row is recycled.
            ItemViewHolder holder = (ItemViewHolder) root.getTag();
            if (holder == null) {
                holder = new ItemViewHolder(context, root);
                holder.updateTextSizes();
                root.setTag(holder);
            }

            // Row 0 gets the alternate typeface and style 2; all other rows use style 0.
            final boolean isRoot = position == 0;
            boolean isDefaultFolder = false;

            holder.text3View.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            FontHelper.TypefaceApplier.applyTypefaceStyle(holder.textView,
                    FontManager.getTypeface(context, false, isRoot),
                    isRoot ? 2 : 0);
            // With the root option on, the styling runs again so row 1, the root name, takes the
            // special look and row 0 returns to normal. Both rows still get the root folder icon.
            if (BrandSpecs.getInstance().isRootFolderEnabled()) {
                isDefaultFolder = position == 1;
                FontHelper.TypefaceApplier.applyTypefaceStyle(holder.textView,
                        FontManager.getTypeface(context, false, isDefaultFolder),
                        isDefaultFolder ? 2 : 0);
            }

            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageResource(isRoot || isDefaultFolder
                    ? R.drawable.icn_gray_folder_root : R.drawable.icn_gray_folder);

            // Leading rows never show an arrow, whatever hasSubfolders says.
            if (!isRoot && hasSubfolders && !isDefaultFolder) {
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.rightIconView.setImageResource(R.drawable.icn_gray_arrow_right);
            } else {
                holder.rightIconView.setVisibility(View.GONE);
            }

            return root;
        }

    }

    public static class ThemedDialog extends Dialog {

        private final Context context;
        private View contentView;
        private Map<Integer, TextView> buttons;
        private int[] buttonIds = { DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
        private TextView title;

        /**
         * Inflates dlg_themed once. findViewById, the buttons and show all work on this one
         * contentView.
         */
        ThemedDialog(Context context) {
            super(context, R.style.ContainerDialogTheme);
            this.context = context;
            
            contentView = LayoutInflater.from(this.context).inflate(R.layout.dlg_themed, null);
            bindViews(contentView);
        }

        private ViewGroup.LayoutParams wrapContentParams() {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private void bindViews(View view) {
            this.title = (TextView) view.findViewById(R.id.title);

            this.buttons = new HashMap<Integer, TextView>(buttonIds.length);
            this.buttons.put(DialogInterface.BUTTON_POSITIVE, (TextView) view.findViewById(R.id.positive));
            this.buttons.put(DialogInterface.BUTTON_NEUTRAL, (TextView) view.findViewById(R.id.neutral));
            this.buttons.put(DialogInterface.BUTTON_NEGATIVE, (TextView) view.findViewById(R.id.negative));
        }

        public View getButton(int which) {
            // Null for ids other than positive, neutral and negative.
            return this.buttons.get(which);
        }

        /**
         * Makes the button visible and wraps the listener, so after the click the dialog is always
         * dismissed. A later setOnClickListener on the same button replaces that wrapper.
         */
        public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
            final TextView btn = this.buttons.get(which);
            btn.setText(text);
            btn.setOnClickListener(new ButtonClickListener(which, listener));
            btn.setVisibility(View.VISIBLE);
        }
        
        public void setCustomView(View contentView) {
            // Replaces any earlier custom view; it fills the width and wraps its height.
            final ViewGroup group = (ViewGroup) this.contentView.findViewById(R.id.custom_view_layout);
            group.removeAllViews();
            group.addView(contentView, wrapContentParams());
        }
        
        public void setTitleText(String title) {
            this.title.setText(title);
        }

        /**
         * Searches the inflated content directly, so lookups work even before show attaches it to
         * the window.
         */
        @Override
        public View findViewById(int id) {
            return contentView.findViewById(id);
        }
        
        /**
         * Writes into the custom title view, not the platform's own title.
         */
        @Override
        public void setTitle(int titleId) {
            this.title.setText(titleId);
        }

        @Override
        public void show() {
            // The content view is attached only here, with wrap-content size in both directions.
            setContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            super.show();
        }

        private class ButtonClickListener implements View.OnClickListener {

            private final int buttonId;
            private final DialogInterface.OnClickListener listener;

            public ButtonClickListener(int buttonId, DialogInterface.OnClickListener listener) {
                this.buttonId = buttonId;
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                // The listener is optional; dismiss runs in every case.
                if (listener != null)
                    listener.onClick(ThemedDialog.this, buttonId);
                dismiss();
            }

        }
        
    }

    /**
     * Runs the add-to-folder dialog in two modes: 0 shows the folder list with the neutral button,
     * and 1 shows the new-folder form with the create button. setMode switches views, buttons,
     * keyboard and the FolderDialogListener between them.
     */
    public static class FolderDialogController implements DialogInterface.OnKeyListener,
            DialogInterface.OnShowListener, FolderPicker.FolderSelectionListener {

        /**
         * Set only in onShow, so every other method requires the dialog to have been shown.
         */
        protected ThemedDialog dialog;
        
        /**
         * Non-null only while the form is open: setMode(1) creates it and setMode(0) detaches and
         * clears it.
         */
        protected FolderDialogs.FolderDialogListener folderAction;
        
        protected WordListStore store;
        protected WordItem item;
        // 0: folder list is shown, 1: new folder form is shown
        protected int mode;
        
        /**
         * Parent path for listing and creating folders; this base class never changes it, so it
         * stays at the top level.
         */
        protected List<String> selectedFolders;
        
        public FolderDialogController(WordListStore store, WordItem item) {
            this.store = store;
            this.item = item;
            this.selectedFolders = new ArrayList<String>(0);
        }

        /**
         * In list mode cancel closes the dialog; in the form it returns to the list.
         */
        private void handleCancel() {
            if (mode == 0) {
                dialog.dismiss();
            } else if (mode == 1) {
                switchMode(0);
            }
        }
        
        /**
         * Only in the form: creates the folder, then returns to the list with the typed name as
         * selected so the new row is scrolled into view.
         */
        private void handleSave() {
            if (mode == 1) {
                if (folderAction != null) {
                    folderAction.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }

                final String name = FolderDialogs.FolderDialogListener.readName(dialog);
                setMode(0, name);
            }
        }
        
        protected void showAddFolder() {
            if (mode == 0) {
                switchMode(1);
            }
        }
        
        protected void switchMode(int mode) {
            setMode(mode, null);
        }
        
        protected void setMode(int mode, String selected) {
            // Stored before branching; any value other than 0 or 1 only changes the field.
            this.mode = mode;

            if (this.mode == 0) {
                dialog.setTitle(R.string.select_folder);
                // Hides the keyboard from whichever view holds focus before the list comes back.
                final View focused = dialog.getCurrentFocus();
                if (focused != null) {
                    inputMethodManager().hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                
                // Drops the form's listeners so the name field no longer drives the create button.
                if (folderAction != null) {
                    folderAction.detachListeners(dialog);
                    folderAction = null;
                }

                dialog.findViewById(R.id.select_folder).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.add_folder).setVisibility(View.GONE);

                // List mode shows the neutral button and hides create; form mode swaps them.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                // Refills the list on every return to list mode, so newly created folders appear.
                this.folderView().populate(dialog.getContext(), store, selected, selectedFolders, isMultiSelect());
                dialog.findViewById(R.id.select_folder).requestFocus();
            } else if (this.mode == 1) {
                dialog.setTitle(R.string.add_folder);
                dialog.findViewById(R.id.select_folder).setVisibility(View.GONE);
                dialog.findViewById(R.id.add_folder).setVisibility(View.VISIBLE);

                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                // Requires the new_folder_name field from the add_folder layout, since
                // findNameField returns null without it. The text is cleared on each opening.
                final EditText nameField = FolderDialogs.FolderDialogListener.findNameField(dialog);
                nameField.setText("");

                // A fresh listener is made each time the form opens, aimed at the current path.
                // Calling its onShow directly loads the sibling names and wires the create-button
                // check.
                folderAction = new FolderDialogs.FolderDialogListener(store, selectedFolders);
                // Here the toast callback depends on isFolderCreationEnabled.
                if (BrandSpecs.getInstance().isFolderCreationEnabled()) {
                    folderAction.setCallback(new FolderDialogs.WeakCallback(dialog.getContext()));
                }
                folderAction.onShow(dialog);

                nameField.requestFocus();
                inputMethodManager().showSoftInput(nameField, 0);
            }
        }
        
        @Override
        public boolean onFoldersSelected(List<String> folders) {
            final Context context = dialog.getContext();
            final boolean isSuccess;

            if (store.isWordInFolder(item, folders)) {
                ToastUtils.showMessageToast(context, context.getString(R.string.folder_already_has_entry));
                isSuccess = false;
            } else {
                isSuccess = store.addWordToFolder(item, folders);
                BrandSpecs.getInstance().saveFolderChoice(context, isSuccess);
                dialog.dismiss();
            }

            return isSuccess;
        }
        
        /**
         * False means the list never shows subfolder arrows.
         */
        protected boolean isMultiSelect() {
            return false;
        }
        
        InputMethodManager inputMethodManager() {
            return (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        
        /**
         * The picker must be the first child of selection_control_frame, as showFolderDialog
         * arranges it.
         */
        FolderPicker folderView() {
            final ViewGroup frame = (ViewGroup) dialog.findViewById(R.id.selection_control_frame);
            return (FolderPicker) frame.getChildAt(0);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back on key-down is always consumed; the matching key-up is not handled here.
            final boolean isBackKey = keyCode == KeyEvent.KEYCODE_BACK;
            if (isBackKey && event.getAction() == KeyEvent.ACTION_DOWN) {
                handleCancel();
                return true;
            }
            return false;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // A dialog that is not a ThemedDialog is ignored, leaving the controller unbound.
            if (dialog instanceof ThemedDialog) {
                this.dialog = (ThemedDialog) dialog;

                // These listeners replace the ButtonClickListener from setButton, so the buttons
                // no longer dismiss by themselves; the controller decides when the dialog closes.
                this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleCancel();
                    }
                });
                this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddFolder();
                    }
                });
                this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleSave();
                    }
                });
                
                this.dialog.setOnKeyListener(this);
                this.folderView().setOnSelectListener(this);
                
                // The dialog always opens in list mode.
                switchMode(0);
            }
        }
        
    }

}
