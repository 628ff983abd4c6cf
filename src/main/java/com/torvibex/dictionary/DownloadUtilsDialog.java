/*
 * Downloads one file to a given location inside a dialog, showing progress and turning failures
 * into an error dialog. When the content view is built, it creates a Downloader once and enqueues
 * a request built from DownloadArgs if auto-start is set. It then attaches a listener bound to the
 * layout's progress bar and two status labels. On success the listener hands the file to the
 * caller's callback and closes the dialog. On failure it closes the dialog and shows an error
 * dialog whose retry restarts the download through DownloadHelper, and cancelling the dialog
 * cancels the stored request.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadRequest;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.component.http_downloader.Downloader;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.util.TextFormatter;
import com.evrivo.branding.BrandSpecs;

import java.io.File;

/**
 * Dialog capable of downloading single file.
 */
public class DownloadUtilsDialog extends CommonDialogFragment {

    private Downloader downloader;
    /**
     * Set only by createRequest, which runs only when autoStart is true; onCancel passes this same
     * object to the downloader.
     */
    private DownloadRequest request;

    /**
     * Downloader request creation.
     *
     * @return download request
     */
    private DownloadRequest createRequest() {
        // Stored in the field as well as returned, so onCancel cancels exactly the request that
        // was enqueued.
        request = new DownloadRequest();
        request.url = getArgs().url;
        // The target file is split into its parent directory and bare name, as the request takes
        // them separately.
        request.directory = getArgs().file.getParentFile();
        request.fileName = getArgs().file.getName();
        request.size = getArgs().size;
        // Resuming is allowed, and progress is shown in this dialog rather than in a notification.
        request.allowResume = true;
        request.showNotification = false;
        return request;
    }

    /**
     * Get arguments.
     *
     * @return Arguments
     */
    private DownloadArgs getArgs() {
        // The base class holds the arguments untyped; this cast expects them to be a DownloadArgs.
        return (DownloadArgs) args;
    }

    /**
     * Downloader listener creation.
     *
     * @param view View
     * @return Downloader listener
     */
    private DownloadListener createListener(final View view) {
        // Views are looked up once in the given content view and captured by the listener for
        // every later event.
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        final TextView statusLeft = (TextView) view.findViewById(R.id.status_left);
        final TextView statusRight = (TextView) view.findViewById(R.id.status_right);
        return new DownloadListener() {
            @Override
            public void onEvent(DownloadTask sender, DownloadEvent reason) {
                String errorMessage = null;
                // The branch follows the task's current status; the event reason parameter is not
                // consulted.
                switch (sender.status) {
                    case CONNECTING:
                        statusLeft.setText(BrandSpecs.getInstance().getDownloadingLabel((Context) getActivity()));
                        progressBar.setIndeterminate(true);
                        statusRight.setVisibility(View.INVISIBLE);
                        break;
                    case DOWNLOADING:
                        // With an unknown size no percentage can be computed, so the UI falls back
                        // to the same indeterminate state as connecting.
                        if (DownloadTask.isSizeKnown(sender)) {
                            // The cast to double avoids integer division; 512000 of 2048000 bytes
                            // gives 0.25 * 100 = 25.
                            int progress = (int) (sender.downloadedBytes / (double) sender.request.size * 100);
                            statusLeft.setText(getActivity().getString(R.string.download_size_of,
                                    TextFormatter.formatByteSize(sender.downloadedBytes),
                                    TextFormatter.formatByteSize(sender.request.size)));
                            statusRight.setText(progress + "%");
                            statusRight.setVisibility(View.VISIBLE);
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(progress);
                        } else {
                            statusLeft.setText(BrandSpecs.getInstance().getDownloadingLabel((Context) getActivity()));
                            progressBar.setIndeterminate(true);
                            statusRight.setVisibility(View.INVISIBLE);
                        }
                        break;
                    // Paused and canceled leave the UI as it is and raise no error dialog.
                    case PAUSED:
                    case CANCELED:
                        break;
                    // Network loss and broken data both map to the check-network message, which
                    // differs from the try-later message for server-side failures.
                    case NETWORK_UNAVAILABLE:
                    case HTTP_DATA_ERROR:
                        errorMessage = getActivity().getString(R.string.cant_download_base_check_network);
                        break;
                    case HTTP_CODE_500_INTERNAL_ERROR:
                    case HTTP_CODE_503_UNAVAILABLE:
                    case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                    case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                    case HTTP_CODE_all_UNHANDLED_OTHER:
                    case HTTP_CANNOT_RESUME:
                    case TOO_MANY_REDIRECTS:
                        errorMessage = getActivity().getString(R.string.cant_download_base_try_later);
                        break;
                    case FILE_ERROR:
                        errorMessage = getActivity().getString(R.string.cant_download_base_fs_error);
                        break;
                    case STORAGE_INSUFFICIENT_SPACE:
                        errorMessage = getActivity().getString(R.string.cant_download_base_ext_storage_insufficient_space);
                        break;
                    case UNKNOWN_ERROR:
                        errorMessage = getActivity().getString(R.string.cant_download_base);
                        break;
                    // The target file from the arguments is passed to the callback before the
                    // dialog closes.
                    case SUCCESSFULL:
                        getArgs().handler.onDownloaded(getArgs().file);
                        dismissDialog();
                        break;
                    default:
                        // Any status not listed above fails loudly instead of being ignored.
                        throw new IllegalArgumentException();
                }
                // Every error case ends here: this dialog is closed first, then an error dialog
                // offers a retry button bound to the action below.
                if (errorMessage != null) {
                    dismissDialog();
                    DialogFactory.showDialog(getActivity(), true,
                            getActivity().getString(R.string.shdd_error),
                            errorMessage,
                            getActivity().getString(R.string.try_again),
                            DialogTag.DOWNLOAD_UTILS_DIALOG_ERROR_TAG,
                            createRetryAction()
                    );
                }
            }

            /**
             * Create an action that starts the download again.
             * @return retry action
             */
            private Runnable createRetryAction() {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Retry does not reuse this dialog's downloader; it starts a fresh
                        // download with the same url, size, file and callback.
                        DownloadHelper.startDownload(getActivity(), getArgs().url, getArgs().size, getArgs().file, getArgs().handler);
                    }
                };
            }
        };
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.mpenreader_download, null);
        // The downloader is created only on the first call, so a second call for the same fragment
        // enqueues nothing and the listener stays bound to the first content view.
        if (downloader == null) {
            downloader = new Downloader(getActivity(), null);
            if (getArgs().autoStart) {
                downloader.enqueue(createRequest());
            }
            downloader.setStateListener(createListener(contentView));
        }
        return contentView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The request is cancelled before the base class handles the cancel.
        downloader.cancel(request);
        super.onCancel(dialog);
    }

    /**
     * Download arguments.
     */
    public static class DownloadArgs extends CommonDialogFragment.Args {
        private String url;
        /**
         * Expected size in bytes, copied into the request and used as the denominator of the
         * progress percentage.
         */
        private long size;
        private File file;
        /**
         * Receives the downloaded file on success and is handed on unchanged to any retry.
         */
        private DownloadHelper.DownloadCallback handler;
        /** the download starts as soon as the dialog shows */
        private boolean autoStart;

        /**
         * Set the download size, in bytes.
         *
         * @param size the size in bytes
         */
        public void setSize(long size) {
            this.size = size;
        }

        /**
         * Set the download callback interface.
         *
         * @param handler the callback
         */
        public void setHandler(DownloadHelper.DownloadCallback handler) {
            this.handler = handler;
        }

        /**
         * Set the file to be downloaded.
         *
         * @param file the file
         */
        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Set the download url.
         *
         * @param url the url
         */
        public void setUrl(String url) {
            this.url = url;
        }

        public void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
        }
    }
}
