/*
 * Exports and imports data through the supplied ExportCallbacks. Export builds JSON from the
 * callbacks, gzips it into the app's files/export folder, and offers it through a share chooser
 * started with request code 1122. The URIs granted for that share are kept in shareUris and
 * revoked when that result returns. Import opens a file chooser with request code 666. The hosting
 * activity must forward its onActivityResult here, which starts an ImportTask. A listener turns
 * the task's result Intent into an error dialog, an install prompt or a success toast, and every
 * listener path ends with onImportFinished.
 */
package com.torvibex.container.transfer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.flashcard.ui.FlashCardDialogs;
import com.torvibex.container.util.IoUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.export.ShareExporter;
import com.evrivo.branding.BrandSpecs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ExportManager {
    /**
     * Passed to ShareExporter when a share starts and again when request 1122 comes back, so the
     * grants made for a share can be revoked.
     */
    private final Queue<Uri> shareUris = new LinkedList<Uri>();
    private ImportTask importTask;
    /**
     * Set by cancelImport when no task exists yet, and cleared by onActivityResult before a new
     * import starts.
     */
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private ExportCallbacks callbacks;

    public ExportManager(ExportCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Returns the written file, or null if any write fails, in which case shareExportFile shares
     * nothing. The name comes from the current product's localized text, so each export for the
     * same product reuses one path.
     */
    private File writeExportFile(JSONObject exportData) {
        File exportToDir = new File(LaunchApplication.getInstance().getFilesDir(), "export");
        exportToDir.mkdir();
        File exportFileDir = new File(exportToDir, toSafeFileName(LaunchApplication.getCurrentProduct().getLocalizedText(" ")));
        GZIPOutputStream fileOutputStream = null;
        try {
            // Write failures are logged and null is returned, so no incomplete file is shared.
            fileOutputStream = new GZIPOutputStream(new FileOutputStream(exportFileDir));
            byte[] dataBytes = exportData.toString().getBytes();
            fileOutputStream.write(dataBytes);
            // Closed inside the try so that an error while finishing the gzip stream is caught and
            // yields null. closeQuietly in finally covers the paths where writing failed earlier.
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
        return exportFileDir;
    }

    private String toSafeFileName(String fileName) {
        // Replacement order follows HashMap iteration and is not fixed, but none of these keys
        // produces another key, so the result is the same. Example: "A&lt;B C" becomes prefix +
        // "AB_C.bin".
        HashMap map = new HashMap<String, String>();
        map.put("&lt;", "");
        map.put("&gt;", "");
        map.put("/", "");
        map.put("NULL", "");
        map.put(" ", "_");
        Iterator iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> entry;
            entry = (Map.Entry<String, String>) iter.next();
            fileName = fileName.replace(entry.getKey(), entry.getValue());
        }
        String fileExtension = ".bin";
        // The callbacks' prefix comes first, and every name ends in .bin.
        return callbacks.getFilePrefix() + fileName + fileExtension;
    }

    /**
     * Maps the error keys set by ImportTask to a message and an analytics event type. A key that
     * matches no case shows nothing.
     */
    private void handleError(FragmentActivity activity, String error) {

        switch (error) {
            case "error_unknown":
                showError(activity, callbacks.getUnknownErrorMessage(), "ERR_IO_FILE_NOT_FOUND");
                break;
            case "error_wrong_file":
                showError(activity, callbacks.getWrongFormatMessage(), "ERR_WRONG_FORMAT");
                break;
            case "error_another_container":
                showError(activity, ResourceUtils.getString(BrandSpecs.getInstance().getAnotherCatalogErrorMessageId()), "ERR_ANOTHER_CATALOG");
                break;
            default:
        }
    }

    private void showError(FragmentActivity activity, String errorMessage, String type) {
        LaunchApplication.getInstance().getEngine().trackEvent(callbacks.getAnalyticsCategory(), type);
        // Exceptions from showing the dialog are ignored, so the listener still reaches
        // notifyImportFinished after reporting an error.
        try {
            DialogFactory.showDialog(activity, (CharSequence) errorMessage);
        } catch (Exception e) {
        }
    }

    private void notifyImportStarted(FragmentActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.onImportStarted(activity);
            }
        });
    }

    private void notifyImportFinished(FragmentActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.onImportFinished(activity);
            }
        });
    }

    /**
     * Runs from ImportTask's onPostExecute or onCancelled. It handles three shapes: an error key
     * flagged by exceptionWas, a canceled flag that goes straight to onImportFinished, or
     * productIdInFile.
     */
    private ImportResultListener createImportResultListener(final FragmentActivity activity) {
        return new ImportResultListener() {
            @Override
            public void onResult(Intent data) {
                if (data.hasExtra("exceptionWas")) {
                    String error = data.getStringExtra("error_import_async_task");
                    handleError(activity, error);
                } else if (!data.hasExtra("canceled")) {
                    // deliverResult puts this key on every successful run, even when the id is
                    // null. A null id means success, while a non-null id is looked up in the
                    // catalog and offered in an install dialog.
                    if (data.hasExtra("productIdInFile")) {
                        String catalogueId = data.getStringExtra("productIdInFile");

                        if (catalogueId != null) {
                            LaunchApplication.getInstance().getEngine().trackEvent(callbacks.getAnalyticsCategory(), "ERR_ANOTHER_PRODUCT_IN_CATALOG");
                            Product2[] productsToInstall = new Product2[1];
                            productsToInstall[0] = ProductCatalog.getInstance().getProduct(catalogueId);
                            FlashCardDialogs.showInstallProductDialog(activity, productsToInstall);
                        } else {
                            LaunchApplication.getInstance().getEngine().trackEvent(callbacks.getAnalyticsCategory(), "SUCCESS");
                            Toast.makeText(activity, callbacks.getSuccessMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                notifyImportFinished(activity);
            }
        };
    }

    /**
     * Cancels an existing task with interruption. Otherwise it only records the request in
     * cancelRequested.
     */
    public void cancelImport() {
        if (importTask != null) {
            importTask.cancel(true);
        } else {
            cancelRequested.set(true);
        }
    }

    public void startFileChooser(FragmentActivity activity) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        try {
            // Request code 666 must reach onActivityResult for the chosen file to be imported.
            // When no app handles ACTION_GET_CONTENT, a toast asks for a file manager instead.
            activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.flashcard_choose_app_title)), 666);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(R.string.flashcard_need_file_manager),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Must be called from the activity's own onActivityResult. Other request codes, and file
     * choices that do not end in RESULT_OK, are ignored.
     */
    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 666:
                if (resultCode == Activity.RESULT_OK) {
                    cancelRequested.set(false);
                    notifyImportStarted(activity);
                    ImportResultListener listener = createImportResultListener(activity);
                    importTask = new ImportTask(callbacks, listener);
                    if (!cancelRequested.get()) {
                        // THREAD_POOL_EXECUTOR lets the import run alongside other AsyncTasks
                        // instead of waiting on the default serial executor.
                        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {
                        notifyImportFinished(activity);
                    }
                }
                break;
            case 1122:
                // The share chooser has returned, so the grants recorded for it in shareUris are
                // handed back for revocation.
                ShareExporter.revokeUriPermissions(activity, shareUris);
                break;
        }
    }

    /**
     * Does nothing when the callbacks return no data or the file cannot be written.
     */
    public void shareExportFile(FragmentActivity activity) {
        JSONObject exportData = callbacks.createExportData();
        File exportFile = exportData == null ? null : writeExportFile(exportData);
        if (exportFile == null) {
            return;
        }

        // FileProvider requires this authority, the package name plus .export, to match a provider
        // declared under that name.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".export", exportFile);
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setType("application/octet-stream");
        builder.setStream(uri);
        final Intent intent = builder.getIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // shareUris is handed over with the grant so the same URI can be revoked when request 1122
        // returns.
        ShareExporter.grantUriPermissions(activity, intent, uri, shareUris);
        LaunchApplication.getInstance().getEngine().trackEvent(callbacks.getAnalyticsExportAction(), null);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.flashcard_choose_app_title)), 1122);

    }
}
