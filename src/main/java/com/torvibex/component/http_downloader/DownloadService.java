package com.torvibex.component.http_downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Downloader while a download runs, so the process is kept as a service process; stopping it
 * ends nothing by itself (cancel the tasks first).
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it; a task lost that way is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }
}
