package com.evrivo.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.torvibex.container.catalog.Product2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shares one open SQLite database per dictionary and hands out integer ids that callers pass back
 * to release.
 */
public class DatabaseHandle {

    /**
     * Holds at most one entry: acquiring a handle for a different dictionary replaces the map, so
     * the earlier handle is no longer returned.
     */
    private static Map<Product2, DatabaseHandle> instances = Collections.emptyMap();

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private AtomicInteger refCount = new AtomicInteger(0);

    private static final Set<Integer> ids = new HashSet<Integer>();
    /**
     * Ids start at the lowest int and count upward.
     */
    private static int nextId = Integer.MIN_VALUE;

    private DatabaseHandle(HistoryDatabase helper) {
        this.helper = helper;
    }

    public static synchronized DatabaseHandle acquire(Context context, Product2 dictionary) {
        DatabaseHandle instance = instances.get(dictionary);
        if (instance == null) {
            instance = new DatabaseHandle(new HistoryDatabase(context, dictionary));
            instances = Collections.singletonMap(dictionary, instance);
        }

        return instance;
    }

    /**
     * The id returned is the one that was recorded, so passing it straight back to release
     * matches it; this method is not synchronized.
     */
    public static Integer allocateId() {
        Integer id = nextId++;
        ids.add(id);
        return id;
    }

    /**
     * Releases one open() when the id is known, and closes once no open() is still counted and
     * the database is still open.
     */
    public synchronized void release(Integer id) {
        if (id != null && ids.remove(id)) {
            if (refCount.decrementAndGet() == 0 && database != null && database.isOpen())
                database.close();
        }
    }

    /**
     * Only the first open() gets the database from the helper; later calls reuse the same
     * instance.
     */
    public synchronized Pair<SQLiteDatabase, Integer> open() {
        if (refCount.incrementAndGet() == 1)
            database = helper.getWritableDatabase();
        return new Pair<SQLiteDatabase, Integer>(database, allocateId());
    }

}
