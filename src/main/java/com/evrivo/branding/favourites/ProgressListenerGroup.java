/*
 * Forwards progress and finish notifications to every registered ImportProgressListener. Removal
 * requests made while a pass is running are queued and applied when that pass ends.
 */
package com.evrivo.branding.favourites;

import java.util.ArrayList;
import java.util.List;

public class ProgressListenerGroup implements ImportProgressListener {
    private List<ImportProgressListener> listeners = new ArrayList<ImportProgressListener>();
    /**
     * Listeners whose removal was asked for while notifying was false. Each pass ends by removing
     * them from listeners.
     */
    private List<ImportProgressListener> pendingRemovals = new ArrayList<ImportProgressListener>();
    // true only after a notification pass has finished; removals requested otherwise are deferred
    private boolean notifying;


    @Override
    public void onProgress(int respondId, int of) {
        // Cleared before the loop so that a removeListener call from inside a callback is queued.
        // Removing from the list during the for-each could throw ConcurrentModificationException.
        notifying = false;
        for (ImportProgressListener l : listeners) {
            l.onProgress(respondId, of);
        }
        notifying = true;
        listeners.removeAll(pendingRemovals);
    }

    public void addListener(ImportProgressListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onFinished(boolean success) {
        notifying = false;
        for (ImportProgressListener l : listeners) {
            l.onFinished(success);
        }
        notifying = true;
        listeners.removeAll(pendingRemovals);
    }

    public void removeListener(ImportProgressListener listener) {
        if (notifying) {
            listeners.remove(listener);
        }
        else {
            pendingRemovals.add(listener);
        }
    }
}
