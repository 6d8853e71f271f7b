/*
 * Gives a list view over three segments, in order: oldVirtualElements, the rows of an Android
 * Cursor mapped lazily to objects by an ORMLite query, and virtualElements. Mapped rows are cached
 * by cursor row in dataCache and share one LRU object cache of 100 entries. requery reloads the
 * cursor and empties both caches and both virtual lists, so callers must add virtual elements
 * again afterwards.
 */
package com.ixrero.mtproto.vk.persistence.adapter;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ORMCursor<T> {

    private final List<T> virtualElements;
    private final PreparedQuery<T> query;
    private final Cursor cursor;
    private final ObjectCache ormCache;
    private final List<T> oldVirtualElements;
    private HashMap<Integer, T> dataCache;


    public ORMCursor(PreparedQuery<T> query, Cursor cursor) {

        ormCache = new LruObjectCache(100);
        dataCache = new HashMap<Integer, T>();
        oldVirtualElements = new ArrayList<T>();
        virtualElements = new ArrayList<T>();

        this.query = query;
        this.cursor = cursor;
    }

    public int getCount() {
        return oldVirtualElements.size() + cursor.getCount() + virtualElements.size();
    }


    /**
     * Example: with 2 old elements, 10 cursor rows and 3 virtual ones, position 1 returns old[1],
     * position 5 maps cursor row 3, and position 13 becomes 11, which is past the 10 rows, so it
     * returns virtualElements[1].
     */
    public T getObjectAtPosition(int position) {
        if (position < oldVirtualElements.size()) {
            return oldVirtualElements.get(position);
        }

        position = position - oldVirtualElements.size();

        if (position >= cursor.getCount()) {
            return virtualElements.get(position - cursor.getCount());
        }


        T object;
        // Keys are cursor rows, not list positions, so adding old virtual elements at the front
        // leaves cached entries valid.
        if (dataCache.containsKey(position)) {
            object = dataCache.get(position);
        } else {
            // The cursor must be on the target row first, because the results wrapper maps
            // whatever row is current. A mapping SQLException is rethrown unchecked.
            cursor.moveToPosition(position);

            AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, ormCache);
            try {
                object = query.mapRow(results);
                dataCache.put(position, object);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return object;

    }

    public void requery() {
        cursor.requery();
        dataCache.clear();
        ormCache.clearAll();
        virtualElements.clear();
        oldVirtualElements.clear();
    }

    public void close() {
        cursor.close();
    }

    /**
     * Warms the cache with up to 100 rows from the end of the cursor. Example: with 250 rows it
     * maps rows 249 down to 150. The old-element offset is added because getObjectAtPosition
     * subtracts it again.
     */
    public void preload() {
        int count = cursor.getCount();
        int limit = count < 100 ? count : 100;

        for (int i = 0; i < limit; i++) {
            getObjectAtPosition(oldVirtualElements.size() + count - 1 - i);
        }
    }

    public void addVirtualElement(T element) {
        virtualElements.add(element);
    }

    public void addOldVirtualElements(List<T> elements) {
        // Inserts at index 0, so each new batch goes in front of the batches added before it.
        oldVirtualElements.addAll(0, elements);
    }

    public void trimCaches() {
        dataCache.clear();
        ormCache.clearAll();
    }

    /**
     * Returns the live list, so changes made through it show up in getCount and
     * getObjectAtPosition.
     */
    public List<T> getVirtualElements() {
        return virtualElements;
    }

    public List<T> getOldVirtualElements() {
        return oldVirtualElements;
    }

    public void removeVirtualElement(T element) {
        virtualElements.remove(element);
    }
}
