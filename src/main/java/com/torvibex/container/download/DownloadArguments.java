/*
 * Carries one download event (the catalog component, its status and the event kind) and converts
 * it to and from an Android Bundle so it can travel in a broadcast. One constructor reads the
 * three values back from a received bundle and keeps that bundle. The other takes them from a
 * running task and builds a fresh bundle. Both throw NullPointerException if any value is missing.
 */
package com.torvibex.container.download;

import android.os.Bundle;

import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadStatus;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.container.catalog.Component;

/**
 * Model to save download something events.
 */
public class DownloadArguments {
    public final Component baseItem;
    /**
     * Current status
     */
    public final DownloadStatus statusItem;
    public final DownloadListener.DownloadEvent downloadType;
    private Bundle state;
    private boolean consumed;

    /**
     * Keys "base", "status" and "type" must match saveToBundle. An empty bundle fails here with
     * IllegalArgumentException, while a bundle missing only some keys fails later in
     * validateFields.
     */
    public DownloadArguments(Bundle arguments) {
        if (arguments.isEmpty()) {
            throw new IllegalArgumentException("Bundle is empty");
        }

        baseItem = (Component) arguments.getSerializable("base");
        statusItem = (DownloadStatus) arguments.getSerializable("status");
        downloadType = (DownloadListener.DownloadEvent) arguments.getSerializable("type");
        state = arguments;

        validateFields();
    }

    public DownloadArguments(DownloadTask task, DownloadListener.DownloadEvent eventType) {
        this.baseItem = (Component) task.request.extras.get("base");
        this.statusItem = task.status;
        this.downloadType = eventType;

        validateFields();
        saveToBundle();
    }

    private void validateFields() {
        Object[] fields = new Object[]{
                baseItem, statusItem, downloadType
        };

        for (Object field : fields) {
            if (field == null) {
                throw new NullPointerException();
            }
        }
    }

    private void saveToBundle() {
        state = new Bundle();
        state.putSerializable("base", baseItem);
        state.putSerializable("status", statusItem);
        state.putSerializable("type", downloadType);
    }

    public Bundle getBundle() {
        return state;
    }

    /**
     * Returns true on the first call for this instance and false on every later call, so a caller
     * that checks it handles the event at most once.
     */
    public boolean consumeFirst() {
        boolean needConsume = !consumed;
        consumed = true;
        return needConsume;
    }
}
