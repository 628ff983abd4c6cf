/*
 * Keeps a set of state listeners and passes each query and notification to every one of them.
 */
package com.torvibex.container.account;

import com.torvibex.container.catalog.Product2;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerHub {
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while another thread
     * iterates, and a null listener is rejected.
     */
    private final Set<StateListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<StateListener, Boolean>(0));


    public void addListener(StateListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public boolean hasAnyPending() {
        boolean oneOrMore = false;
        // The |= keeps asking every listener rather than stopping at the first true; with no
        // listeners the result is false.
        for (StateListener listener : listeners) {
            oneOrMore |= listener.hasPendingPurchases();
        }
        return oneOrMore;
    }

    public boolean isAnySyncing() {
        boolean oneOrMore = false;
        // Same pattern: every listener is queried, and the result is false when there are none.
        for (StateListener listener : listeners) {
            oneOrMore |= listener.isSyncing();
        }
        return oneOrMore;
    }

    public void notifyProductsChanged(List<Product2> added, List<Product2> removed) {
        for (StateListener listener : listeners) {
            listener.onProductsChanged(added, removed);
        }
    }

    public void notifyRefresh() {
        for (StateListener listener : listeners) {
            listener.onRefresh();
        }
    }
}
