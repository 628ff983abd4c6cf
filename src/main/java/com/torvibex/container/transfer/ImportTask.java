/*
 * Reads a gzip-compressed JSON file picked by the user and hands it to
 * ExportCallbacks.formatExportData off the UI thread. The background step checks the reported size
 * and the gzip header, decompresses and reads the text under a 50 MB cap, and parses it. Failures
 * become an error key instead of being thrown. On completion deliverResult packs either that key
 * or the returned product id into an Intent for the listener, and a cancelled task sends a
 * canceled flag instead.
 */
package com.torvibex.container.transfer;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.torvibex.container.util.IoUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

class ImportTask extends AsyncTask<Intent, Void, Void> {
    private ExportCallbacks callbacks;
    private ImportResultListener listener;
    /**
     * These three fields are written on the background thread and read in onPostExecute, and
     * AsyncTask makes those writes visible there.
     */
    private String productId = null;
    private boolean failed = false;
    private String errorKey;

    ImportTask(ExportCallbacks callbacks, ImportResultListener listener) {
        this.callbacks = callbacks;
        this.listener = listener;
    }

    /**
     * Bounds the decompressed text, which the size check in importFile, made on the compressed
     * file, cannot. The cap counts decoded characters and is checked after each chunk of up to
     * 100, so the text can pass 52428800 by at most 100 characters before the IOException stops
     * it.
     */
    private CharArrayWriter readLimitedText(BufferedReader br) throws IOException {
        // 50 MB
        long maxLimitReadBytes = 20971520 * 2 + 10 * 1024 * 1024;
        CharArrayWriter f = new CharArrayWriter();
        char[] chars = new char[100];

        int read = 0;
        while ((read = br.read(chars, 0, chars.length)) > -1) {
            f.write(chars, 0, read);
            if (f.size() > maxLimitReadBytes) {
                throw new IOException("File size is too big");
            }
        }
        return f;
    }

    /**
     * Opens the URI once to compare the leading bytes with the gzip magic 0x1F 0x8B, then closes
     * that probe. It reopens the URI so that the returned stream starts at its first byte for
     * GZIPInputStream. importFile skips a null result.
     */
    private InputStream openInputStreamUnzipped(Uri zipFile, ContentResolver resolver)
            throws FileNotFoundException, ZipException, IOException {
        InputStream fis = null;
        try {
            fis = resolver.openInputStream(zipFile);
            if (fis != null) {
                InputStream bis = new BufferedInputStream(fis);
                // The second byte is read only when the first is not 0x1F, and the exception is
                // thrown only when the first byte is not 0x1F and the next is not 0x8B.
                if (0x1F != bis.read() && 0x8B != bis.read()) {
                    throw new ZipException("It is not a zip package");
                }
            }

        } catch (ZipException zex) {
            throw new ZipException("It is not a zip package");
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            IoUtils.closeQuietly(fis);
        }
        fis = resolver.openInputStream(zipFile);
        return fis;
    }

    protected Void importFile(Intent... param) {
        Uri mInputFileUri = param[0].getData();
        ContentResolver resolver = LaunchApplication.getInstance().getApplicationContext().getContentResolver();
        InputStream in = null;
        BufferedReader wholeFile = null;
        try {
            long fileSize = IoUtils.getFileSize(resolver, mInputFileUri);
            // 50 MB
            long maxLimitReadBytes = 20971520 * 2 + 10 * 1024 * 1024;
            // A negative size is rejected as well. Example: a 60 MB file of 62914560 bytes exceeds
            // 52428800, so it is reported as error_wrong_file before it is opened.
            if (fileSize > maxLimitReadBytes || fileSize < 0) {
                throw new java.lang.UnsupportedOperationException("File must be < " + maxLimitReadBytes);
            }
            in = openInputStreamUnzipped(mInputFileUri, resolver);
            if (in != null) {
                GZIPInputStream gz = new GZIPInputStream(in);
                InputStreamReader b = new InputStreamReader(gz, "UTF-8");
                wholeFile = new BufferedReader(b);
                CharArrayWriter writer = readLimitedText(wholeFile);
                JSONObject exportedObject = new JSONObject(writer.toString());
                // A task cancelled during reading skips formatExportData, so the callbacks never
                // receive the parsed data.
                if (!isCancelled()) {
                    this.productId = callbacks.formatExportData(exportedObject);
                }
            }
        } catch (ZipException | java.lang.UnsupportedOperationException e1) {
            failed = true;
            errorKey = "error_wrong_file";
            e1.printStackTrace();

        } catch (JSONException jse) {
            failed = true;
            // Only a message exactly equal to error_another_container gets the separate catalog
            // error. Any other JSON failure counts as a wrong file.
            if (jse.getMessage().equals("error_another_container")) {
                errorKey = "error_another_container";
            } else {
                errorKey = "error_wrong_file";
            }
            jse.printStackTrace();

        } catch (IOException e1) {
            failed = true;
            errorKey = "error_unknown";
            e1.printStackTrace();

        } finally {
            // Closing the reader also closes the gzip and input streams it wraps.
            IoUtils.closeQuietly(wholeFile);
        }
        return null;
    }

    @Override
    protected Void doInBackground(Intent... params) {
        return importFile(params);
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }
    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so this is the only result a
        // cancelled task sends.
        Intent intent = new Intent().putExtra("canceled", true);
        listener.onResult(intent);
        super.onCancelled();
    }
    protected void deliverResult(Void result) {
        // Each error branch sets errorKey together with failed, so the error Intent always carries
        // a key. On success productIdInFile is present even when productId is null.
        Intent data = failed ? new Intent().putExtra("exceptionWas", failed).putExtra("error_import_async_task", errorKey)
                : new Intent().putExtra("productIdInFile", productId);
        listener.onResult(data);
        super.onPostExecute(result);
    }
}
