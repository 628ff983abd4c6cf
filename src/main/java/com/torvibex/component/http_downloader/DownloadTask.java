/*
 * Carries out one download: run reports CONNECTING, transfer checks the target file, follows
 * redirects and maps the HTTP response to a status, copy streams the body into the file, and the
 * final status goes back through Downloader.update. The worker thread reads the request and the
 * cancelled flag and keeps its own byte count in current, while status, downloadedBytes and speed
 * change only in the main-thread updates. A partial file can be continued with a Range request
 * when the request allows resume.
 */
package com.torvibex.component.http_downloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

import android.util.Pair;

/**
 * One download of a request into its file. The fields are updated on the main thread, right before the
 * listeners hear of the change; the transfer itself runs on the Downloader's worker thread.
 */
public class DownloadTask {
    /**
     * At most five redirects are followed; the sixth ends the task with TOO_MANY_REDIRECTS.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Its hash code is the notification id the Downloader uses for this task.
     */
    public final String id = UUID.randomUUID().toString();
    public final DownloadRequest request;
    public DownloadStatus status = DownloadStatus.CONNECTING;
    public long downloadedBytes;
    /** bytes per second */
    public long speed;
    public final long startTime = System.currentTimeMillis();

    private final Downloader downloader;
    /**
     * Set from other threads by cancel or remove; volatile so the worker sees it at its next
     * check: before connecting, after the response, or before each read.
     */
    volatile boolean cancelled;

    DownloadTask(Downloader downloader, DownloadRequest request) {
        this.downloader = downloader;
        this.request = request;
    }

    public static boolean isSizeKnown(DownloadTask task) {
        return task != null && task.request.size > 0;
    }

    /**
     * True when no other task of the same downloader is still running or waiting.
     */
    public boolean isFinal() {
        return !downloader.hasActiveTasks();
    }

    public boolean shouldNotify() {
        return request.showNotification;
    }

    void run() {
        if (cancelled) {
            downloader.update(this, DownloadStatus.CANCELED, downloadedBytes, 0, DownloadListener.DownloadEvent.STATE);
            return;
        }
        downloader.update(this, DownloadStatus.CONNECTING, 0, 0, DownloadListener.DownloadEvent.STATE);
        DownloadStatus result;
        try {
            result = transfer();
        } catch (RuntimeException e) {
            result = DownloadStatus.UNKNOWN_ERROR;
        }
        // Speed 0 here leaves the last measured speed in place, since update stores only a
        // positive speed.
        downloader.update(this, result, current, 0, DownloadListener.DownloadEvent.STATE);
    }

    private long current;

    private DownloadStatus transfer() {
        File target = request.getFile();
        if (!request.overwrite && target.exists()) {
            current = target.length();
            return DownloadStatus.SUCCESSFULL;
        }
        // Bytes already on disk to resume from; for example, 400 bytes of a 1000-byte file lead to
        // a Range of bytes=400-.
        long existing = request.allowResume && target.isFile() ? target.length() : 0;
        // A file already as long as the expected size is finished without connecting.
        if (existing > 0 && existing == request.size) {
            current = existing;
            return DownloadStatus.SUCCESSFULL;
        }
        HttpURLConnection connection = null;
        try {
            String url = request.url;
            int code;
            int redirects = 0;
            while (true) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so the headers and the Range are set again on
                // each new connection and the hops can be counted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                for (Pair<String, String> header : request.headers) {
                    connection.setRequestProperty(header.first, header.second);
                }
                if (existing > 0) {
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) {
                        return DownloadStatus.HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT;
                    }
                    if (++redirects > MAX_REDIRECTS) {
                        return DownloadStatus.TOO_MANY_REDIRECTS;
                    }
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                break;
            }
            if (cancelled) {
                return DownloadStatus.CANCELED;
            }
            // 416 means the server refused the Range; 500 and 503 are tested before the 400 to 600
            // range that would also match them.
            if (code == 416) {
                return DownloadStatus.HTTP_CANNOT_RESUME;
            }
            if (code == 500) {
                return DownloadStatus.HTTP_CODE_500_INTERNAL_ERROR;
            }
            if (code == 503) {
                return DownloadStatus.HTTP_CODE_503_UNAVAILABLE;
            }
            if (code >= 300 && code < 400) {
                return DownloadStatus.HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT;
            }
            if (code >= 400 && code < 600) {
                return DownloadStatus.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return DownloadStatus.HTTP_CODE_all_UNHANDLED_OTHER;
            }
            // A 200 means the whole body is coming because the Range was ignored, so the file is
            // rewritten from the start and existing drops to 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                existing = 0;
            }
            long length = connection.getContentLength();
            // The content length is -1 when unknown; for a 206 it covers only the rest, so 400
            // bytes on disk plus 600 sent set size to 1000.
            if (request.size <= 0 && length > 0) {
                request.size = existing + length;
            }
            // Space still needed, for example 600 of 1000; when neither size nor length is known
            // this is -1 and the space check is skipped.
            long needed = request.size > 0 ? request.size - existing : length;
            if (needed > 0 && !StorageStats.hasFreeSpace(request.directory, needed)) {
                return DownloadStatus.STORAGE_INSUFFICIENT_SPACE;
            }
            return copy(connection, target, append, existing);
        } catch (UnknownHostException e) {
            return DownloadStatus.NETWORK_UNAVAILABLE;
        } catch (ConnectException e) {
            return DownloadStatus.NETWORK_UNAVAILABLE;
        } catch (SocketTimeoutException e) {
            return DownloadStatus.NETWORK_UNAVAILABLE;
        } catch (IOException e) {
            return DownloadStatus.HTTP_DATA_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private DownloadStatus copy(HttpURLConnection connection, File target, boolean append, long existing) throws IOException {
        // If the directory cannot be made, the stream open below fails and the task ends with
        // FILE_ERROR.
        if (request.directory != null && !request.directory.exists()) {
            request.directory.mkdirs();
        }
        OutputStream out;
        try {
            out = new FileOutputStream(target, append);
        } catch (FileNotFoundException e) {
            return DownloadStatus.FILE_ERROR;
        }
        // Counting starts at the resumed length, so progress and the final size check cover the
        // whole file.
        current = existing;
        InputStream in = null;
        try {
            in = connection.getInputStream();
            byte[] buffer = new byte[16 * 1024];
            long lastReport = 0;
            long lastBytes = current;
            boolean reported = false;
            int read;
            while (true) {
                // A cancel stops between reads and leaves the bytes written so far in the file.
                if (cancelled) {
                    return DownloadStatus.CANCELED;
                }
                read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    return DownloadStatus.FILE_ERROR;
                }
                current += read;
                long now = System.currentTimeMillis();
                // The first chunk switches the status to DOWNLOADING; later reports carry a speed,
                // for example 512000 bytes in 500 ms give 1024000 bytes per second.
                if (!reported) {
                    reported = true;
                    lastReport = now;
                    downloader.update(this, DownloadStatus.DOWNLOADING, current, 0, DownloadListener.DownloadEvent.STATE);
                } else if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    long bytesPerSecond = (current - lastBytes) * 1000 / (now - lastReport);
                    lastReport = now;
                    lastBytes = current;
                    downloader.update(this, DownloadStatus.DOWNLOADING, current, bytesPerSecond, DownloadListener.DownloadEvent.PROGRESS);
                }
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A count that differs from a known size, such as a body cut short, is a data error; with
        // an unknown size any length succeeds.
        if (request.size > 0 && current != request.size) {
            return DownloadStatus.HTTP_DATA_ERROR;
        }
        return DownloadStatus.SUCCESSFULL;
    }
}
