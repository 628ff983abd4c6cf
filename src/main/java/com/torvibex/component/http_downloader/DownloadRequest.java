package com.torvibex.component.http_downloader;

import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What to download and where. Requests are equal when their URLs are, so forUrl(url) finds a queued task.
 */
public class DownloadRequest {
    public String url;
    public File directory;
    public String fileName;
    /** expected size in bytes, 0 or less when unknown */
    public long size;
    /** continue a partial file instead of starting over */
    public boolean allowResume;
    public boolean showNotification;
    /** when false, an existing target file is kept and the task succeeds without fetching */
    public boolean overwrite = true;
    /**
     * Sent again on every redirect hop, together with the Range header.
     */
    public List<Pair<String, String>> headers = new LinkedList<Pair<String, String>>();
    public final Map<String, Object> extras = new HashMap<String, Object>();

    /**
     * Directory and fileName stay null here and must be set before the task writes the file.
     */
    public static DownloadRequest forUrl(String url) {
        DownloadRequest request = new DownloadRequest();
        request.url = url;
        return request;
    }

    /**
     * With a null directory the File is just fileName, resolved against the working directory.
     */
    public File getFile() {
        return new File(directory, fileName);
    }

    /**
     * Only url counts, so a second request to the same URL with another file or headers maps to
     * the same task.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadRequest && url != null && url.equals(((DownloadRequest) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
