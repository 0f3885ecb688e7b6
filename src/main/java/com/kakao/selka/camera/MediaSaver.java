/*
 * Runs a background thread, started by its constructor, that saves images handed in by other
 * threads and reports each result through a callback. Callers queue a request with either overload
 * of addImage, and the queue holds at most three requests; a caller adding to a full queue blocks
 * until the saver thread removes one. The thread takes requests in arrival order and writes each
 * through Storage.addImage with the stored ContentResolver. It then passes the returned Uri to
 * that request's listener, on the saver thread. finish sets a stop flag, and any requests still
 * queued when the loop sees that flag are dropped with an error log, with the queue and flag
 * always read and changed under the instance monitor.
 */
package com.kakao.selka.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class MediaSaver extends Thread {
    private static final String TAG = "MediaSaver";
    /**
     * Capacity used by queueFull and both addImage overloads; with three requests pending, the
     * next caller waits in addImage until run removes one.
     */
    private static final int SAVE_QUEUE_LIMIT = 3;
    private ContentResolver mContentResolver;

    private ArrayList<SaveRequest> mQueue;
    /**
     * Written only by finish and read only by run, both while holding this object's monitor, so
     * the saver thread sees the change.
     */
    private boolean mStop;

    public MediaSaver(ContentResolver resolver) {
        mContentResolver = resolver;
        mQueue = new ArrayList<>();
        // The thread is running as soon as construction ends, so requests can be queued at once;
        // run sleeps on the monitor while nothing is queued.
        start();
    }

    /**
     * Lets a caller check before calling addImage to avoid blocking, though the answer can change
     * as soon as the lock is released.
     */
    public synchronized boolean queueFull() {
        return mQueue.size() >= SAVE_QUEUE_LIMIT;
    }

    public void addImage(final Bitmap bitmap, String title, long date, Location loc,
                         int width, int height, int orientation, OnMediaSavedListener l) {
        SaveRequest r = new SaveRequest();
        r.bitmap = bitmap;
        r.date = date;
        r.title = title;
        r.loc = (loc == null) ? null : new Location(loc); // make a copy
        r.width = width;
        r.height = height;
        r.rotation = orientation;
        r.listener = l;
        synchronized (this) {
            // The wait is in a loop because notifyAll also fires for other events, such as an
            // empty queue in run, and an interrupt is ignored so the caller keeps waiting until
            // there is room.
            while (mQueue.size() >= SAVE_QUEUE_LIMIT) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // ignore.
                }
            }
            mQueue.add(r);
            notifyAll(); // Tell saver thread there is new work to do.
        }
    }

    /**
     * Same as the Bitmap overload but carries encoded bytes; run stores data only when bitmap is
     * null, which is always the case for requests built here.
     */
    public void addImage(final byte[] data, String title, long date, Location loc,
                         int width, int height, int orientation, OnMediaSavedListener l) {
        SaveRequest r = new SaveRequest();
        r.data = data;
        r.date = date;
        r.title = title;
        r.loc = (loc == null) ? null : new Location(loc); // make a copy
        r.width = width;
        r.height = height;
        r.rotation = orientation;
        r.listener = l;
        synchronized (this) {
            while (mQueue.size() >= SAVE_QUEUE_LIMIT) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // ignore.
                }
            }
            mQueue.add(r);
            notifyAll(); // Tell saver thread there is new work to do.
        }
    }

    @Override
    public void run() {
        while (true) {
            SaveRequest r;
            synchronized (this) {
                // With nothing queued, waiting producers are woken, then a pending stop ends the
                // loop; otherwise the thread sleeps until addImage or finish notifies and
                // re-checks from the top.
                if (mQueue.isEmpty()) {
                    notifyAll();
                    if (mStop) break;
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // ignore.
                    }
                    continue;
                }
                // A stop wins over queued work, so requests still pending at this point are left
                // for the cleanup below rather than saved.
                if (mStop) break;
                r = mQueue.remove(0);
                notifyAll(); // the main thread may wait in addImage
            }


            // Storing and the listener call happen outside the lock, so producers can queue more
            // requests while this image is written.
            Uri uri;
            if (r.bitmap == null) {
                uri = storeImage(r.data, r.title, r.date, r.loc, r.width, r.height, r.rotation);
            } else {
                uri = storeImage(r.bitmap, r.title, r.date, r.loc, r.width, r.height, r.rotation);
            }
            r.listener.onMediaSaved(uri);
        }

        // Requests left after a stop are logged and cleared, and producers blocked in addImage are
        // woken because the queue now has room.
        synchronized (this) {
            if (!mQueue.isEmpty()) {
                Log.e(TAG, "Media saver thread stopped with " + mQueue.size() + " images unsaved");
                mQueue.clear();
                notifyAll(); // the main thread may wait in addImage
            }
        }
    }

    /**
     * Returns without waiting for the thread to end; a save already in progress completes, but
     * requests still queued are discarded.
     */
    public void finish() {
        synchronized (this) {
            mStop = true;
            notifyAll();
        }
    }

    private Uri storeImage(final byte[] data, String title, long date, Location loc,
                           int width, int height, int orientation) {
        return Storage.addImage(
                mContentResolver, title, date, loc, width, height, orientation,
                data);
    }

    private Uri storeImage(final Bitmap bitmap, String title, long date, Location loc,
                           int width, int height, int orientation) {
        return Storage.addImage(mContentResolver, title, date, loc, width, height, orientation, bitmap);
    }

    /**
     * Called once for each processed request, on the saver thread, with the Uri that
     * Storage.addImage returned.
     */
    public interface OnMediaSavedListener {
        void onMediaSaved(Uri uri);
    }

    /**
     * One pending save: run uses bitmap when it is non-null and data otherwise, passing the same
     * title, date, location, size and rotation either way.
     */
    private static class SaveRequest {
        String title;
        long date;
        Location loc;
        int width, height;
        int rotation;
        byte[] data;
        Bitmap bitmap;
        MediaSaver.OnMediaSavedListener listener;
    }
}
