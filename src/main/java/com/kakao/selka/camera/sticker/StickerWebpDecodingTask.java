/*
 * Decodes the WebP files of a sticker off the main thread and delivers them as drawing items to a
 * callback. doInBackground opens each background or face item as an RGBA WebpImage and wraps it in
 * the matching drawing item with the sticker's reference width. It checks for cancellation before
 * each file. onPostExecute hands the result to the callback if that callback is still reachable;
 * on cancellation, or when the callback has been collected, the decoded items are released here
 * instead.
 */
package com.kakao.selka.camera.sticker;

import android.os.AsyncTask;

import com.kakao.fotocell.webplibrary.WebpImage;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerItem;
import com.kakao.selka.camera.sticker.model.StickerType;
import com.kakao.selka.util.L;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StickerWebpDecodingTask extends AsyncTask<Void, Void, List<StickerDrawingItem>> {
    private final Sticker mSticker;
    /**
     * Held weakly so a pending task does not keep its callback reachable; a collected callback
     * makes onPostExecute release the items.
     */
    private final WeakReference<DecodingCallback> mCallbackRef;

    public interface DecodingCallback {
        void onDecoded(Sticker sticker, List<StickerDrawingItem> drawingItems);
    }

    public StickerWebpDecodingTask(Sticker sticker, DecodingCallback callback) {
        mSticker = sticker;
        mCallbackRef = new WeakReference<>(callback);
    }

    @Override
    protected List<StickerDrawingItem> doInBackground(Void... params) {
        long started = System.currentTimeMillis();
        ArrayList<StickerDrawingItem> items = new ArrayList<>();

        for (StickerItem item : mSticker.getItems()) {
            // Checked before each file so decoding stops early; the items built so far are
            // released and null is returned, which onCancelled then ignores.
            if (this.isCancelled()) {
                releaseItems(items);
                items = null;
                return items;
            }

            // Null entries in the sticker's item list are skipped with a warning.
            if (item == null) {
                L.w("StickerWebpDecodingTask:doInBackground - %s StickerItem is null, data WRONG!!!", mSticker.getName());
                continue;
            }

            // Only BG and FACE items are decoded; other types and files that fail to decode are
            // left out, so the result may be shorter than the item list or empty.
            if (item.getStickerType() == StickerType.BG || item.getStickerType() == StickerType.FACE) {
                String path = mSticker.getStickerPath() + File.separator + item.getFile();
                long begin = System.currentTimeMillis();
                WebpImage anim = WebpImage.create(path, WebpImage.WEBP_CSP_MODE.MODE_RGBA);
                if (anim != null) {
                    L.d("StickerWebpDecodingTask:doInBackground - %s create webp image:%s, time:%d, size:%dx%d, frame count:%d", mSticker.getName(), item.getFile(), (System.currentTimeMillis() - begin), anim.getWidth(), anim.getHeight(), anim.getFrameCount());
                    anim.updateAccDurations();

                    if (item.getStickerType() == StickerType.BG) {
                        // Background items take the sticker's reference background width, and face
                        // items take its reference face width.
                        items.add(new StickerBgDrawingItem(item, anim, mSticker.getRefBackgroundWidth()));
                    } else if (item.getStickerType() == StickerType.FACE) {
                        items.add(new StickerFaceDrawingItem(item, anim, mSticker.getRefFaceWidth()));
                    }
                } else {
                    L.e("StickerWebpDecodingTask:doInBackground - %s decoding fail: %s", mSticker.getName(), path);
                }
            } else {
                L.w("StickerWebpDecodingTask:doInBackground - Sticker Type error!");
            }
        }

        // A cancellation that arrives after the last file still releases everything here.
        if (this.isCancelled()) {
            releaseItems(items);
            items = null;
        } else {
            L.d("StickerWebpDecodingTask:doInBackground - %s decoding done: %d", mSticker.getName(), System.currentTimeMillis() - started);
        }

        return items;
    }

    private void releaseItems(List<StickerDrawingItem> items) {
        L.w("StickerWebpDecodingTask:releaseItems - %s", mSticker.getName());
        for (StickerDrawingItem it : items) {
            it.release();
        }
    }

    @Override
    protected void onCancelled() {
        L.w("StickerWebpDecodingTask:onCancelled - %s", mSticker.getName());
    }

    @Override
    protected void onCancelled(List<StickerDrawingItem> result) {
        // AsyncTask calls this instead of onPostExecute when the task is cancelled; result is null
        // if doInBackground already released its items, and otherwise the items are released here.
        if (result != null) {
            releaseItems(result);
        }
        // The super call runs the no-argument onCancelled, which logs.
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(List<StickerDrawingItem> animatedItemImage) {
        L.d("StickerWebpDecodingTask:onPostExecute - %s", mSticker.getName());
        // An empty list still reaches the callback; only a null result is dropped.
        if (animatedItemImage != null) {
            DecodingCallback cb = mCallbackRef.get();
            if (cb != null) {
                cb.onDecoded(mSticker, animatedItemImage);
            } else {
                // No receiver is left, so the decoded images are freed here rather than kept.
                releaseItems(animatedItemImage);
            }
        }
    }
}
