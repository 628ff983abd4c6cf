/*
 * Lets Downloader ask for a task's notification layout, the ids of its views, its texts and icons,
 * and the intent run when the notification is tapped.
 */
package com.torvibex.component.http_downloader;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * Supplies the layout, views, texts and icons of a task's notification.
 */
public interface NotificationStyle {

    enum ViewId { LARGE_ICON, TITLE, WHEN, PROGRESS, TEXT, SUB_TEXT, INFO, SMALL_ICON }

    enum LayoutType { NOTIFICATION }

    enum TextType { TITLE, TEXT, SUB_TEXT, SIZE, REMAINING, SPEED }

    /**
     * Maps each ViewId to a view id inside the layout that getNotificationLayout returns.
     */
    int getViewId(ViewId viewId);

    int getNotificationLayout(DownloadTask task, LayoutType layoutType);

    PendingIntent createContentIntent(DownloadTask task, DownloadListener.DownloadEvent event);

    Bitmap getLargeIcon(DownloadTask task);

    String getNotificationText(DownloadTask task, TextType textType);

    int getSmallIcon(DownloadTask task);
}
