/*
 * Receives download broadcasts whose action is the application's package name followed by
 * ".DownloadBroadcast".
 */
package com.torvibex.container.download;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Interface for broadcast subscription.
 */
public interface DownloadListener {
    String downloadAction = LaunchApplication.getInstance().getPackageName() + ".DownloadBroadcast";

    void onDownloadChanged(DownloadArguments args);
}
