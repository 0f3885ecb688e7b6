/* Stand-in for the Kinsight analytics SDK (not served): the per-app-key store, kept in memory; nothing is uploaded. */
package com.kakao.kinsight.sdk.android;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables are lists of rows. "info" holds one row (app_key, then play_attribution, adid,
 * do_not_track_adid as they are set); "sessions", "screens" and "events" get a row per record.
 */
public class KinsightResolver {

    private static final Map<String, KinsightResolver> sInstances = new HashMap<>();

    private Map<String, List<ContentValues>> mTables = new HashMap<>();

    private KinsightResolver(String appKey) {
        ContentValues info = new ContentValues();
        info.put("app_key", appKey);
        insert("info", info);
    }

    /**
     * One store per app key for the life of the process.
     */
    public static KinsightResolver getInstance(Context context, String appKey) {
        synchronized (sInstances) {
            KinsightResolver resolver = sInstances.get(appKey);
            if (resolver == null) {
                resolver = new KinsightResolver(appKey);
                sInstances.put(appKey, resolver);
            }
            return resolver;
        }
    }

    public synchronized long insert(String table, ContentValues values) {
        List<ContentValues> rows = mTables.get(table);
        if (rows == null) {
            rows = new ArrayList<>();
            mTables.put(table, rows);
        }
        rows.add(new ContentValues(values));
        return rows.size();
    }

    /**
     * Puts the values into the matching rows of the table and returns how many rows changed. The
     * selection is null (every row) or a single "column = ?" with its one argument.
     */
    public synchronized int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        String column = null;
        if (selection != null) {
            String[] parts = selection.split("=");
            if (parts.length != 2 || !"?".equals(parts[1].trim())
                    || selectionArgs == null || selectionArgs.length != 1) {
                throw new UnsupportedOperationException("Kinsight stand-in selection: " + selection);
            }
            column = parts[0].trim();
        }
        List<ContentValues> rows = mTables.get(table);
        if (rows == null) {
            return 0;
        }
        int count = 0;
        for (ContentValues row : rows) {
            if (column == null || selectionArgs[0].equals(row.getAsString(column))) {
                row.putAll(values);
                count++;
            }
        }
        return count;
    }

    /**
     * Copies of the table's rows in insertion order; empty for an unknown table.
     */
    public synchronized List<ContentValues> query(String table) {
        List<ContentValues> copy = new ArrayList<>();
        List<ContentValues> rows = mTables.get(table);
        if (rows != null) {
            for (ContentValues row : rows) {
                copy.add(new ContentValues(row));
            }
        }
        return copy;
    }

    synchronized Map<String, List<ContentValues>> snapshot() {
        Map<String, List<ContentValues>> copy = new HashMap<>();
        for (String table : mTables.keySet()) {
            copy.put(table, query(table));
        }
        return copy;
    }

    synchronized void restore(Map<String, List<ContentValues>> snapshot) {
        mTables = snapshot;
    }
}
