/*
 * Declares what a client of ExportManager and ImportTask supplies: analytics names, a file prefix,
 * UI hooks around an import, building export JSON, applying imported JSON, and the messages shown
 * to the user.
 */
package com.torvibex.container.transfer;

import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public interface ExportCallbacks {
    String getAnalyticsCategory();

    String getAnalyticsExportAction();

    String getFilePrefix();

    void onImportStarted(FragmentActivity activity);

    void onImportFinished(FragmentActivity activity);

    /**
     * Receives the parsed import JSON. A non-null return is treated as a catalog product id to
     * offer for installation, and null as success. A JSONException whose message is exactly
     * error_another_container gets its own error dialog.
     */
    String formatExportData(JSONObject fileData) throws JSONException;

    JSONObject createExportData();

    String getUnknownErrorMessage();

    String getWrongFormatMessage();

    String getSuccessMessage();
}
