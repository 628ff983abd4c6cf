/*
 * Connects flash cards to the shared export/import flow through ExportCallbacks. Export turns the
 * session's default flashcard store into JSON, and imported JSON is handed back to that same
 * store. Around an import, a progress dialog is shown at the start and dismissed at the end, after
 * the flashcard screen has been refreshed. The remaining methods supply the analytics names, file
 * name prefix and user messages the flow uses.
 */
package com.torvibex.container.flashcard;

import android.support.v4.app.FragmentActivity;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.transfer.ExportCallbacks;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.widget.ImportProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export callbacks for flash cards: the export file holds the card boxes of the current product,
 * and an import merges its boxes into the store.
 */
public class FlashCardImportExport implements ExportCallbacks {

    /**
     * One dialog per instance, so onImportFinished must be called on the same object as
     * onImportStarted to dismiss what it showed.
     */
    private ImportProgressDialog importHelper = new ImportProgressDialog();

    private static FlashcardStore getStore() {
        // Looked up on every call, so each callback sees the store of the session current at that
        // moment.
        return LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards();
    }

    @Override
    public String formatExportData(JSONObject fileData) throws JSONException {
        return getStore().importJson(fileData);
    }

    @Override
    public JSONObject createExportData() {
        return getStore().toJson();
    }

    @Override
    public void onImportStarted(FragmentActivity activity) {
        importHelper.show(activity);
    }

    /**
     * Shows the imported cards on the flashcard screen before the progress dialog is closed.
     */
    @Override
    public void onImportFinished(FragmentActivity activity) {
        // Only done on the flashcard screen and only once the store holds at least one card box;
        // other activities just get their menu rebuilt.
        if (activity instanceof FCMainActivity && !getStore().getCardBoxes().isEmpty()) {
            ((FCMainActivity) activity).flashcardMenuFragment.setContentVisible(true);
            ((FCMainActivity) activity).checkLicense();
        }
        activity.invalidateOptionsMenu();
        importHelper.dismiss();
    }

    @Override
    public String getAnalyticsCategory() {
        return "IMPORT_FLASHCARDS_ACTION";
    }

    @Override
    public String getAnalyticsExportAction() {
        return "EXPORT_FLASHCARDS_ACTION";
    }

    @Override
    public String getFilePrefix() {
        return "flashcards_";
    }

    @Override
    public String getUnknownErrorMessage() {
        return ResourceUtils.getString(R.string.flashcard_problem_with_import_file);
    }

    @Override
    public String getWrongFormatMessage() {
        return ResourceUtils.getString(R.string.flashcard_import_file_wrong);
    }

    @Override
    public String getSuccessMessage() {
        return ResourceUtils.getString(R.string.flashcard_import_is_done);
    }
}
