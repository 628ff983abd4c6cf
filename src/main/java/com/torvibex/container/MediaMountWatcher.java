/*
 * Keeps one process-wide watcher that registers a broadcast receiver for storage mount, unmount
 * and removal events and passes each event's action on to the registered listeners. When an event
 * arrives, cached volume data and download statuses are cleared before the listeners hear of it,
 * so they read fresh state.
 */
package com.torvibex.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvibex.dictionary.LaunchApplication;

import java.util.HashSet;

public class MediaMountWatcher {
	private static MediaMountWatcher instance;
	/**
	 * A set, so a listener added twice is still notified once per event.
	 */
	private HashSet<MediaListener> listeners = new HashSet<MediaListener>(2);

	private BroadcastReceiver receiver;

	private MediaMountWatcher() {
	}

	public static MediaMountWatcher getInstance() {
		if (instance == null) {
			instance = new MediaMountWatcher();
		}
		return instance;
	}

	public void addListener(MediaListener listener) {
		listeners.add(listener);
	}

	void notifyListeners(String action) {
		for (MediaListener listener : listeners) {
			listener.onMediaChanged(action);
		}
	}

	public void startWatching() {
		// Any earlier receiver is unregistered first, so repeated calls never leave two receivers
		// registered and each event is delivered once.
		stopWatching();
		IntentFilter filter = new IntentFilter();
		filter.addDataScheme("file");
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StorageVolumes.clearCache();
				BaseDownloadManager.clearStatuses();
				notifyListeners(intent.getAction());
			}
		};
		LaunchApplication.getInstance().registerReceiver(receiver, filter);
	}

	public void removeListener(MediaListener listener) {
		listeners.remove(listener);
	}

	public void stopWatching() {
		if (receiver != null) {
			LaunchApplication.getInstance().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public interface MediaListener {
		void onMediaChanged(String action);
	}
}
