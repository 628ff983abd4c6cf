/*
 * Starts a file download by opening a download dialog, after first checking the network and, when
 * no positive size is given, fetching the size from the URL in the background. With no connection,
 * an error dialog is shown whose try-again runnable reruns the same startDownload call with the
 * same arguments. The size lookup runs as an AsyncTask and hands its result back on the main
 * thread, where the dialog is opened with auto-start enabled and the caller's callback passed
 * along as its handler.
 */
package com.torvibex.dictionary;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadHelper {

    /**
     * Extends Serializable, so anything an implementation captures must also be serializable if
     * the callback is ever serialized.
     */
    public interface DownloadCallback extends Serializable {
        void onDownloaded(File downloadedFile);
    }

    /**
     * A size of zero or less is treated as unknown: the size is fetched from the URL first, and
     * the dialog opens only after that lookup returns. The activity is captured by the retry
     * runnable and the async callback, so it is used after this method has returned.
     */
    public static void startDownload(final FragmentActivity activity,
                                     final String url,
                                     long mFileSize, final File file,
                                     final DownloadCallback callback) {
        // The runnable passed with the try-again label calls this method again, so the network
        // check repeats on every retry.
        if (!AppUtils.isNetworkConnected(activity))
            DialogFactory.showDialog(activity, true,
                    activity.getString(R.string.shdd_error),
                    activity.getString(R.string.cant_start_download_network_unavailable),
                    activity.getString(R.string.try_again),
                    DialogTag.DOWNLOAD_UTILS_NETWORK_UNAVAILABLE_TAG, createDownloadRunnable(
                            activity, url, mFileSize, file, callback));
        else if (mFileSize <= 0) {
            // A failed lookup reports 0, so the dialog still opens, with size 0, rather than the
            // download being dropped.
            fetchContentLength(url, new AppUtils.Converter<Integer, Void>() {
                @Override
                public Void apply(Integer length) {
                    showDownloadDialog(activity, url, length, file, callback);
                    return null;
                }
            });
        } else showDownloadDialog(activity, url, mFileSize, file, callback);
    }

    public static void startDownload(final FragmentActivity activity,
                                     final String url, final File file,
                                     final DownloadCallback callback) {
        // Passing -1 always sends the call through the size lookup branch.
        startDownload(activity, url, -1, file, callback);
    }

    /**
     * Runs getContentLength off the main thread and calls converter on the main thread; an
     * IOException yields 0, and a server that reports no length yields -1.
     */
    public static void fetchContentLength(final String url,
                                          final AppUtils.Converter<Integer, Void> converter) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer length = null;
                try {
                    length = getContentLength(url);
                } catch (IOException e) {
                }

                return length;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                converter.apply(integer == null ? 0 : integer);
            }
        }.execute();
    }

    /**
     * Opens a real connection only to read the length; HTTP connections are disconnected
     * afterwards.
     */
    private static int getContentLength(final String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();
        urlConnection.connect();
        // URLConnection.getContentLength returns -1 when the length is unknown or larger than
        // Integer.MAX_VALUE.
        int size = urlConnection.getContentLength();
        if (urlConnection instanceof HttpURLConnection) {
            ((HttpURLConnection) urlConnection).disconnect();
        }
        return size;
    }

    /**
     * Captures the original size as well, so a retry with a known size skips the lookup.
     */
    private static Runnable createDownloadRunnable(final FragmentActivity activity,
                                                   final String url, final long mFileSize,
                                                   final File file,
                                                   final DownloadCallback callback) {
        return new Runnable() {
            @Override
            public void run() {
                startDownload(activity, url, mFileSize, file, callback);
            }
        };
    }

    /**
     * Packs file, URL, size and callback into the dialog arguments with auto-start enabled, then
     * shows the dialog under its fixed tag.
     */
    private static void showDownloadDialog(final FragmentActivity activity, String url,
                                           long fileSize, final File file, DownloadCallback callback) {
        final DownloadUtilsDialog.DownloadArgs args = new DownloadUtilsDialog.DownloadArgs();
        args.setFile(file);
        args.setUrl(url);
        args.setSize(fileSize);
        args.setAutoStart(true);
        args.setHandler(callback);

        new DownloadUtilsDialog().showWithType(activity, args, DialogTag.DOWNLOAD_UTILS_DIALOG_TAG, null);
    }

}
