/*
 * Keeps one task per request URL and runs the tasks in enqueue order on a single worker thread.
 * Each report from a task becomes a main-thread step that updates the task's fields, calls the
 * state listener and then the other listeners, refreshes the task's notification, and stops
 * DownloadService once nothing is running. cancel only flags a task, remove also forgets it and
 * its notification, and dismiss forgets only finished tasks. The tasks map and the task fields are
 * changed under this object's monitor.
 */
package com.torvibex.component.http_downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads its requests one after another on a worker thread and reports every change to its listeners
 * on the main thread. With a NotificationStyle, requests that ask for it get a status-bar notification.
 * DownloadService runs while a task is active.
 */
public class Downloader {
    private static final String CHANNEL_ID = "http_downloader";
    /**
     * Every update and listener call is posted to the main looper through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final NotificationStyle style;
    /**
     * There is one worker thread, so a task starts only after the one queued before it has ended.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by request, and requests are equal by URL, so a new request for a finished URL
     * replaces the old task; insertion order is kept.
     */
    private final Map<DownloadRequest, DownloadTask> tasks = new LinkedHashMap<DownloadRequest, DownloadTask>();
    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
    private DownloadListener stateListener;

    public Downloader(Context context, NotificationStyle style) {
        // Only the application context is stored, not the caller's.
        this.context = context.getApplicationContext();
        this.style = style;
    }

    public void setStateListener(DownloadListener listener) {
        stateListener = listener;
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public List<DownloadListener> getListeners() {
        return new ArrayList<DownloadListener>(listeners);
    }

    /**
     * Queues the request unless it is already running or waiting.
     */
    public synchronized void enqueue(DownloadRequest request) {
        // A new task starts in CONNECTING, so a request still waiting in the queue counts as
        // active and is not queued twice.
        if (isActive(request)) {
            return;
        }
        final DownloadTask task = new DownloadTask(this, request);
        tasks.put(request, task);
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (IllegalStateException ignored) {
            // not allowed from the background; the download runs anyway
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public synchronized boolean isActive(DownloadRequest request) {
        DownloadTask task = tasks.get(request);
        return task != null && task.status.isRunning();
    }

    /**
     * Waiting tasks count too, since their status stays CONNECTING until the worker reports
     * otherwise.
     */
    synchronized boolean hasActiveTasks() {
        for (DownloadTask task : tasks.values()) {
            if (task.status.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the request's task; a partial file stays for a later resume.
     */
    public synchronized void cancel(DownloadRequest request) {
        DownloadTask task = tasks.get(request);
        if (task != null) {
            // Only flags the task; its status stays running until the worker posts CANCELED, and
            // the task stays in the map.
            task.cancelled = true;
        }
    }

    /**
     * Stops the request's task and forgets it, with its notification.
     */
    public synchronized void remove(DownloadRequest request) {
        // The task is taken out of the map first, so the worker's later updates no longer touch
        // its notification and the service can stop now.
        DownloadTask task = tasks.remove(request);
        if (task != null) {
            task.cancelled = true;
            cancelNotification(task);
        }
        stopServiceIfIdle();
    }

    /**
     * Forgets a finished task and its notification; a running one is left alone.
     */
    public synchronized void dismiss(DownloadRequest request) {
        DownloadTask task = tasks.get(request);
        if (task != null && !task.status.isRunning()) {
            tasks.remove(request);
            cancelNotification(task);
        }
    }

    /**
     * Called from the worker thread; a speed of 0 keeps the last speed, so state events do not
     * reset it.
     */
    void update(final DownloadTask task, final DownloadStatus status, final long bytes, final long speed,
                final DownloadListener.DownloadEvent event) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // The fields are written under the monitor that isActive and hasActiveTasks use on
                // other threads.
                synchronized (Downloader.this) {
                    task.status = status;
                    task.downloadedBytes = bytes;
                    if (speed > 0) {
                        task.speed = speed;
                    }
                }
                if (stateListener != null) {
                    stateListener.onEvent(task, event);
                }
                for (DownloadListener listener : listeners) {
                    listener.onEvent(task, event);
                }
                // Only the task still held for its request gets a notification, not one that was
                // removed or replaced by a newer task for the same URL.
                if (tasks.get(task.request) == task) {
                    showNotification(task, event);
                }
                // A terminal status may leave nothing running, so the service is stopped at that
                // point.
                if (!status.isRunning()) {
                    stopServiceIfIdle();
                }
            }
        });
    }

    private void stopServiceIfIdle() {
        if (!hasActiveTasks()) {
            context.stopService(new Intent(context, DownloadService.class));
        }
    }

    private void cancelNotification(DownloadTask task) {
        if (style != null && task.request.showNotification) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(task.id.hashCode());
        }
    }

    private void showNotification(DownloadTask task, DownloadListener.DownloadEvent event) {
        // A cancelled task loses its notification instead of getting a final one.
        if (style == null || !task.request.showNotification || task.status == DownloadStatus.CANCELED) {
            if (task.status == DownloadStatus.CANCELED) {
                cancelNotification(task);
            }
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                style.getNotificationLayout(task, NotificationStyle.LayoutType.NOTIFICATION));
        views.setImageViewBitmap(style.getViewId(NotificationStyle.ViewId.LARGE_ICON), style.getLargeIcon(task));
        views.setImageViewResource(style.getViewId(NotificationStyle.ViewId.SMALL_ICON), style.getSmallIcon(task));
        views.setTextViewText(style.getViewId(NotificationStyle.ViewId.TITLE), style.getNotificationText(task, NotificationStyle.TextType.TITLE));
        views.setTextViewText(style.getViewId(NotificationStyle.ViewId.TEXT), style.getNotificationText(task, NotificationStyle.TextType.TEXT));
        views.setTextViewText(style.getViewId(NotificationStyle.ViewId.WHEN), DateFormat.getTimeFormat(context).format(new Date(task.startTime)));
        boolean sizeKnown = DownloadTask.isSizeKnown(task);
        if (task.status.isRunning()) {
            // Percent of a known size, for example 250 of 1000 bytes gives 25; an unknown size
            // shows an indeterminate bar.
            int percent = sizeKnown ? (int) (task.downloadedBytes * 100 / task.request.size) : 0;
            views.setProgressBar(style.getViewId(NotificationStyle.ViewId.PROGRESS), 100, percent, !sizeKnown);
            StringBuilder info = new StringBuilder();
            // The size text appears only while bytes flow toward a known size; speed and time left
            // are added after the first PROGRESS event has set a speed.
            if (sizeKnown && task.status == DownloadStatus.DOWNLOADING) {
                info.append(style.getNotificationText(task, NotificationStyle.TextType.SIZE));
                if (task.speed > 0) {
                    info.append("  ").append(style.getNotificationText(task, NotificationStyle.TextType.SPEED))
                            .append("  ").append(style.getNotificationText(task, NotificationStyle.TextType.REMAINING));
                }
            }
            views.setTextViewText(style.getViewId(NotificationStyle.ViewId.INFO), info);
        } else {
            String subText = style.getNotificationText(task, NotificationStyle.TextType.SUB_TEXT);
            if (subText != null) {
                views.setTextViewText(style.getViewId(NotificationStyle.ViewId.SUB_TEXT), subText);
            }
            // A finished task shows its size only when it succeeded and the size is known.
            views.setTextViewText(style.getViewId(NotificationStyle.ViewId.INFO),
                    task.status == DownloadStatus.SUCCESSFULL && sizeKnown ? style.getNotificationText(task, NotificationStyle.TextType.SIZE) : "");
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later, the low-importance channel named after the app label is created
            // once.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification is ongoing while running and auto-cancelled once finished; alerting
        // once keeps later progress updates silent.
        builder.setSmallIcon(style.getSmallIcon(task))
                .setContent(views)
                .setWhen(task.startTime)
                .setContentIntent(style.createContentIntent(task, event))
                .setOngoing(task.status.isRunning())
                .setOnlyAlertOnce(true)
                .setAutoCancel(!task.status.isRunning());
        // Using the same id each time replaces the task's earlier notification.
        manager.notify(task.id.hashCode(), builder.build());
    }
}
