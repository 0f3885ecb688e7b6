/* Stand-in for the Kakao digital-item SDK (not served): loads an item image file into an AnimatedItemImageView. */
package com.kakao.digitalitem.image.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kakao.fotocell.webplibrary.WebpImage;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loading happens later on the main looper, so a load can still be cancelled right after it was
 * asked for. A ".png" file is shown as a still bitmap; any other file is opened as an animated
 * WebP.
 */
public class AnimatedItemImageLoader {

    private static final String TAG = "AnimatedItemImageLoader";

    private static AnimatedItemImageLoader sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<AnimatedItemImageView, Runnable> mPending = new WeakHashMap<>();

    private AnimatedItemImageLoader() {
    }

    public static synchronized AnimatedItemImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new AnimatedItemImageLoader();
        }
        return sInstance;
    }

    /**
     * Replaces any pending load for the view. A file that cannot be opened leaves the view as it
     * is.
     */
    public void loadImage(final AnimatedItemImageView view, final String path) {
        cancelLoadingImage(view);
        Runnable load = new Runnable() {
            @Override
            public void run() {
                mPending.remove(view);
                if (path.toLowerCase(Locale.US).endsWith(".png")) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap == null) {
                        Log.w(TAG, "Cannot decode " + path);
                        return;
                    }
                    view.setAnimatedImage(null);
                    view.setImageBitmap(bitmap);
                } else {
                    WebpImage image = WebpImage.create(path, WebpImage.WEBP_CSP_MODE.MODE_RGBA);
                    if (image == null) {
                        Log.w(TAG, "Cannot open " + path);
                        return;
                    }
                    view.setAnimatedImage(image);
                }
            }
        };
        mPending.put(view, load);
        mMainHandler.post(load);
    }

    public void cancelLoadingImage(AnimatedItemImageView view) {
        Runnable load = mPending.remove(view);
        if (load != null) {
            mMainHandler.removeCallbacks(load);
        }
    }
}
