package com.torvibex.component.http_downloader;

/**
 * Receives the events of a Downloader's tasks, on the main thread.
 */
public interface DownloadListener {

    enum DownloadEvent {
        /** the task's status changed */
        STATE,
        /** more bytes arrived */
        PROGRESS
    }

    /**
     * Called for every update, after the task's fields already hold the new values.
     */
    void onEvent(DownloadTask task, DownloadEvent event);
}
