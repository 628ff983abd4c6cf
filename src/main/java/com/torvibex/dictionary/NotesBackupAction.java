/*
 * Adapts stored notes to the shared export/import flow through ExportCallbacks. createExportData
 * writes every stored note into a JSON array under the current product code. formatExportData
 * reads the array under that same key back into Note objects and saves them in one call. The
 * remaining methods give the flow its file prefix, analytics labels and user messages. They also
 * supply a progress dialog that onImportStarted shows and onImportFinished dismisses, so those two
 * belong together.
 */
package com.torvibex.dictionary;

import android.support.v4.app.FragmentActivity;

import com.google.android.vending.licensing.util.Base64DecoderException;
import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.transfer.ExportCallbacks;
import com.torvibex.container.notes.Note;
import com.torvibex.container.notes.NotesManager;
import com.torvibex.container.notes.NotesStore;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.widget.ImportProgressDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotesBackupAction implements ExportCallbacks {

    private ImportProgressDialog importHelper = new ImportProgressDialog();

    @Override
    public String formatExportData(JSONObject json) throws JSONException {
        try {
            NotesStore notesStore = NotesManager.getInstance(LaunchApplication.getInstance()).getStore();

            List<Note> notes = new ArrayList<>();
            JSONArray notesJsonArray = json.getJSONArray(LaunchApplication.getCurrentProduct().code);
            for (int i = 0; i < notesJsonArray.length(); i++) {
                notes.add(Note.fromJson(notesJsonArray.getJSONObject(i)));
            }

            if (!notes.isEmpty()) {
                notesStore.saveNotes(notes);
                return null;
            }
        } catch (SQLException | Base64DecoderException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public JSONObject createExportData() {
        // Notes are stored under the current product code, matching the key formatExportData reads
        // back. With no notes, an empty object is returned; when they can't be read, null.
        JSONObject exportJson = new JSONObject();
        try {
            NotesStore notesStore = NotesManager.getInstance(LaunchApplication.getInstance()).getStore();
            List<Note> notes = notesStore.getNotes();

            if (notes != null && !notes.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Note note : notes) {
                    array.put(note.toJson());
                    exportJson.putOpt(LaunchApplication.getCurrentProduct().code, array);
                }
            }

        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        return exportJson;
    }

    @Override
    public void onImportStarted(FragmentActivity activity) {
        importHelper.show(activity);
    }

    @Override
    public String getAnalyticsCategory() {
        return "IMPORT_NOTES_ACTION";
    }

    @Override
    public void onImportFinished(FragmentActivity activity) {
        // Rebuilds the options menu so it reflects the imported notes before the progress dialog
        // goes away.
        activity.invalidateOptionsMenu();
        importHelper.dismiss();
    }

    @Override
    public String getAnalyticsExportAction() {
        return "EXPORT_NOTES_ACTION";
    }

    @Override
    public String getFilePrefix() {
        return "notes_";
    }

    @Override
    public String getUnknownErrorMessage() {
        return ResourceUtils.getString(R.string.notes_problem_with_import_file);
    }

    @Override
    public String getSuccessMessage() {
        return ResourceUtils.getString(R.string.notes_import_is_done);
    }

    @Override
    public String getWrongFormatMessage() {
        return ResourceUtils.getString(R.string.notes_import_file_wrong);
    }
}
