package com.evrivo.core.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.ToastUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.storage.FolderDialogs2.ThemedDialog;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FolderDialogs {

    public interface FolderAddedCallback {
        void onFolderAdded(String folderName);
    }

    /**
     * Holds the context weakly so a pending callback does not keep a closed screen alive; a
     * cleared reference skips the toast.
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

        private volatile FolderAddedCallback callback;
        /**
         * Case-insensitive ordering makes the name set treat names differing only in case as
         * duplicates.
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
        private Set<String> existingNames = new TreeSet<String>(folderComparator);
        private TextWatcher nameWatcher = null;
        private WordListStore folderStore;
        private List<String> parentPath;

        public FolderDialogListener(WordListStore folderStore, List<String> parentPath) {
            this.folderStore = folderStore;
            this.parentPath = parentPath;
        }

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

            Cursor cursor = folderStore.queryFolder(parentPath);

            if (cursor != null) {
                // Rows without a word or that are not folders are skipped; the cursor is closed
                // after the scan.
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
            // Empty names and case-insensitive duplicates are dropped without notice.
            if (!TextUtils.isEmpty(name) && !existingNames.contains(name)) {
                if (folderStore.addFolder(name, parentPath)) {
                    // Read once into a local so a concurrent setCallback cannot null it between
                    // check and call.
                    FolderAddedCallback callback = this.callback;
                    if (callback != null) {
                        callback.onFolderAdded(name);
                    }
                }
            }
        }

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
         * Removes the editor and text listeners so the field no longer references this dialog's
         * state.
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

            String name = readName(dialog);

            // Nothing is saved when the store or parent path is missing.
            if (name != null && folderStore != null && parentPath != null) {
                saveFolder(name);
            }

        }

        @Override
        public void onShow(DialogInterface dialog) {

            // Names must be loaded before the watcher below first checks the field.
            loadExistingFolders();
            EditText nameField = findNameField(dialog);
            ThemedDialog themedDialog = dialog instanceof ThemedDialog ? (ThemedDialog) dialog : null;

            if (nameField != null && themedDialog != null) {
                nameField.setOnEditorActionListener(new EditorActionHandler(themedDialog));
                nameWatcher = new NameTextWatcher(themedDialog, existingNames);
                nameField.addTextChangedListener(nameWatcher);
                // Runs the check once so the create button starts disabled for an empty field.
                nameWatcher.afterTextChanged(nameField.getText());
            }

        }
    }

    public static void showAddFolderDialog(Context context, WordListStore folderStore, List<String> parentPath) {

        ThemedDialog addFolderDialog = new ThemedDialog(context);
        FolderDialogListener listener = new FolderDialogListener(folderStore, parentPath);

        if (BrandSpecs.getInstance().hasCreateFolderCallback()) {
            listener.setCallback(new WeakCallback(context));
        }

        addFolderDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.create), listener);
        addFolderDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        addFolderDialog.setCustomView(createFolderView(context));
        addFolderDialog.setTitleText(context.getString(R.string.add_folder));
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

            // Done on the keyboard acts like tapping create, but only when it is enabled; the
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

            // Create is enabled only for a non-empty name not already in the folder, ignoring
            // case.
            boolean enabled = s.length() > 0;

            if (enabled) {
                enabled = !existingNames.contains(s.toString());
            }

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);

        }
    }

}
