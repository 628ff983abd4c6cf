/*
 * Folder picker controller that lets the user go down through nested folders, up to maxDepth
 * levels, before saving a word. selectedFolders holds the path chosen so far. Picking a folder
 * below the limit pushes it and redraws the list. Picking at the last level saves the word into
 * the full path. Back or a tap on the breadcrumb pops one level. In list mode a breadcrumb bar
 * with the deepest chosen folder replaces the title once the path is non-empty.
 */
package com.evrivo.core.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FolderDialogs.FolderDialogController;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbFolderDialog extends FolderDialogController {

    /**
     * Number of path levels; showFolderDialog passes its action value here. With action 3, picks
     * one and two descend, and pick three saves into a three-folder path.
     */
    private final int maxDepth;

    public BreadcrumbFolderDialog(WordListStore folderStore, WordItem item, int maxDepth) {
        super(folderStore, item);
        this.maxDepth = maxDepth;
    }

    /**
     * Saves only when the word is not already in that path; otherwise a toast appears and the
     * dialog stays open. After a save attempt the finally block always dismisses the dialog, even
     * when addWordToFolder throws IllegalStateException, which is swallowed and reported as false.
     */
    private boolean saveFolderPath(List<String> path) {

        boolean added = false;
        Context context = dialog.getContext();

        if (!store.isWordInFolder(item, path)) {
            try {
                added = store.addWordToFolder(item, path);
                BrandSpecs.getInstance().notifyFolderSaved(context, added);
            } catch (IllegalStateException ignored) {
                return false;
            } finally {
                dialog.dismiss();
            }
        } else {
            ToastUtils.showMessageToast(context, context.getString(R.string.folder_already_has_entry));
        }

        return added;

    }

    /**
     * Pops the deepest folder, if there is one, and redraws list mode one level up.
     */
    private void handleCancel() {
        if (!selectedFolders.isEmpty()) {
            selectedFolders.remove(selectedFolders.size() - 1);
        }
        switchMode(0);
    }

    @Override
    protected void showAddFolder() {
        // Replaces the base behaviour of opening the new-folder form. In list mode the neutral
        // button saves the word into the current path, which may be empty.
        if (mode == 0) {
            saveFolderPath(selectedFolders);
        }
    }

    @Override
    protected void setMode(int mode, String title) {
        super.setMode(mode, title);
        // Reads this.mode after super.setMode has stored the new value and rebuilt the list.
        if (this.mode == 0) {
            dialog.findViewById(R.id.title_view).setVisibility(selectedFolders.isEmpty() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.bread_crumbs_view).setVisibility(selectedFolders.isEmpty() ? View.GONE : View.VISIBLE);
            TextView tv = (TextView) dialog.findViewById(R.id.bread_crumbs_text);
            // Shows only the last path element: for the path [A, B] the bar reads B.
            tv.setText(selectedFolders.isEmpty() ? "" : (String) selectedFolders.get(selectedFolders.size() - 1));
            tv.setTextColor(LaunchApplication.getInstance().getResources().getColor(android.R.color.black));
        } else if (this.mode == 1) {
            dialog.findViewById(R.id.title_view).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.bread_crumbs_view).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onFoldersSelected(List<String> folderPath) {

        boolean saved;
        // Works on a copy, so selectedFolders changes only when the user actually goes down a
        // level.
        List<String> tmpSelectedFolders = new ArrayList<String>(selectedFolders);

        if (!folderPath.isEmpty()) {
            tmpSelectedFolders.add(folderPath.get(0));
        }

        // FolderListView sends an empty list for the row carrying the picker's root name, which
        // here is the add-folder label, so this opens the new-folder form.
        if (folderPath.isEmpty()) {
            switchMode(1);
            saved = false;
        } else if (folderPath.get(0).equals(dialog.getContext().getString(R.string.save_option_none))) {
            showAddFolder();
            saved = false;
        } else if (tmpSelectedFolders.size() < maxDepth) {
            selectedFolders = tmpSelectedFolders;
            switchMode(0);
            saved = false;
        } else {
            saved = saveFolderPath(tmpSelectedFolders);
        }

        return saved;

    }

    @Override
    protected boolean isMultiSelect() {
        // At depth maxDepth-1 the next pick saves, so subfolder arrows stop showing. With maxDepth
        // 3, arrows appear at depths 0 and 1 only.
        return selectedFolders.size() < maxDepth - 1;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // In list mode with a non-empty path, back pops one level. Otherwise the base handling
            // applies: it closes the list, or returns from the form to the list.
            if (mode == 0 && !selectedFolders.isEmpty()) {
                handleCancel();
                handled = true;
            } else {
                handled = super.onKey(dialog, keyCode, event);
            }
        }

        return handled;

    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Registered after super.onShow, because that call binds this.dialog.
        this.dialog.findViewById(R.id.bread_crumbs_view_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancel();
            }
        });
    }

}
