/*
 * Static helpers that decode bitmaps from a file path, an asset or a raw resource, read whole text
 * files from assets or raw resources, and pack or unpack two ints with the Cantor pairing. Load
 * failures are logged through L or printed, then turned into a null or empty result instead of
 * being thrown.
 */
package com.kakao.fotolab.corinne.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.RawRes;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
    public static Bitmap loadBitmap(Context context, String path) {
        FileInputStream istr = null;
        Bitmap bitmap = null;

        try {
            istr = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception ex) {
            // Any exception, including a missing file, is logged and turns into a null result; the
            // finally block still closes the stream.
            L.e(ex.getMessage());
            return null;
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    public static Bitmap loadBitmapFromAsset(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            // Only IOException is caught here, so other exceptions propagate after the finally
            // block closes the stream.
            L.e(e.getMessage());
            return null;
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    public static Bitmap loadBitmapFromRawResource(Context context, @RawRes int resId) {
        InputStream istr = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(istr);

        try {
            istr.close();
        } catch (IOException e) {
            L.e(e.getMessage());
        }

        return bitmap;
    }

    public static String readTextFileFromAssets(Context context, String fileName) {
        InputStream ins = null;
        String jsonString = "";

        try {
            ins = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by one read, then decoded with the
            // platform default charset; on failure the empty string is returned.
            byte[] buf = new byte[ins.available()];
            ins.read(buf);

            jsonString = new String(buf);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        return jsonString;
    }

    public static String readTextFileFromRawResource(final Context context, final int resourceId) {
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        final StringBuilder body = new StringBuilder();

        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                // Each line gets a trailing newline, so non-empty output always ends with one.
                body.append('\n');
            }
        } catch (IOException e) {
            // A read failure returns null, unlike the assets reader's empty string.
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }

        return body.toString();
    }

    // Cantor pairing function
    public static int paring(int k1, int k2) {
        // Example: paring(1, 2) = 3 * 4 / 2 + 2 = 8. The product is computed in int, so large sums
        // wrap around.
        return (k1 + k2) * (k1 + k2 + 1) / 2 + k2;
    }

    // Inverse of the Cantor pairing function
    public static int[] unpairing(int z) {
        // w is the diagonal index and t the triangular number that starts it. Example: z = 8 gives
        // w = 3, t = 6, y = 2, x = 1, undoing paring(1, 2).
        int w = (int) ((Math.sqrt(z * 8 + 1) - 1) / 2);
        int t = (w * w + w) / 2;

        int y = z - t;
        int x = w - y;

        return new int[] { x, y };
    }
}
