/* Stand-in for the Kinsight analytics SDK (not served): records sessions, screens and events into the in-memory KinsightResolver. */
package com.kakao.kinsight.sdk.android;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A session runs from the first open to the matching last close. Without an app key (see
 * DatapointHelper) nothing is recorded.
 */
public class KinsightSession {

    private final KinsightResolver mResolver;
    private int mOpenCount;
    private String mSessionId;

    public KinsightSession(Context context) {
        String appKey = DatapointHelper.getKinsightAppKeyOrNull(context);
        mResolver = (appKey == null || appKey.length() == 0)
                ? null : KinsightResolver.getInstance(context, appKey);
    }

    public synchronized void open() {
        if (mOpenCount++ > 0 || mResolver == null) {
            return;
        }
        mSessionId = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("session_id", mSessionId);
        values.put("open_time", System.currentTimeMillis());
        mResolver.insert("sessions", values);
    }

    /**
     * Resume and pause do not change the session, which spans from open to close.
     */
    public void resume() {
    }

    public void pause() {
    }

    public synchronized void close() {
        if (mOpenCount == 0 || --mOpenCount > 0 || mResolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("close_time", System.currentTimeMillis());
        mResolver.update("sessions", values, "session_id = ?", new String[] {mSessionId});
        mSessionId = null;
    }

    public synchronized void tagScreen(String screen) {
        if (mResolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("session_id", mSessionId);
        values.put("name", screen);
        values.put("time", System.currentTimeMillis());
        mResolver.insert("screens", values);
    }

    public void addEvent(String event) {
        addEvent(event, null);
    }

    /**
     * The attributes are kept as a JSON object string, or null without attributes.
     */
    public synchronized void addEvent(String event, Map<String, Object> attributes) {
        if (mResolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("session_id", mSessionId);
        values.put("name", event);
        values.put("attributes", attributes == null ? null : new JSONObject(attributes).toString());
        values.put("time", System.currentTimeMillis());
        mResolver.insert("events", values);
    }

    public void setADID(String adid) {
        updateInfo("adid", adid);
    }

    public void setDoNotTrackADID(boolean doNotTrack) {
        updateInfo("do_not_track_adid", doNotTrack ? "1" : "0");
    }

    private void updateInfo(String column, String value) {
        if (mResolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        mResolver.update("info", values, null, null);
    }

    public static final class TransactionHelper {

        private TransactionHelper() {
        }

        /**
         * Runs the operation with the resolver locked; if it throws, the resolver's tables are
         * put back as they were and the exception goes on to the caller.
         */
        public static void transactOperation(KinsightResolver resolver, Runnable operation) {
            synchronized (resolver) {
                Map<String, List<ContentValues>> before = resolver.snapshot();
                try {
                    operation.run();
                } catch (RuntimeException e) {
                    resolver.restore(before);
                    throw e;
                }
            }
        }
    }
}
