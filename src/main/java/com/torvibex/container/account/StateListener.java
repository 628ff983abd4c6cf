/*
 * Callbacks a ListenerHub passes to each listener: product changes, refreshes, and
 * pending-purchase and sync queries.
 */
package com.torvibex.container.account;

import com.torvibex.container.catalog.Product2;

import java.util.List;

public interface StateListener {

    void onProductsChanged(List<Product2> added, List<Product2> removed);

    void onRefresh();

    boolean hasPendingPurchases();

    boolean isSyncing();
}
