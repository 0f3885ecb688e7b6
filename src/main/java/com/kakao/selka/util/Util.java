package com.kakao.selka.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.kakao.selka.V;

/**
 * Small static helpers shared across the app: strings, installed packages, web links, unit
 * conversion, crop matrices and EXIF GPS values.
 */
public class Util {

    /**
     * Web pages of the service are served from the same host that IntentUtils.newBrowser uses.
     */
    private static final String CHEEZ_WEB_HOST = "http://" + V.CHEEZ_HOST;

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean stringIsBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * True when the package is installed and enabled. On API 30+ the package must also be listed
     * in the manifest's queries to be visible.
     */
    public static boolean verifyApplication(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Absolute URL of a service web page. path is appended directly after the host, so it must
     * begin with "/", as in "/events/12".
     */
    public static String makeCheezLink(String path) {
        return CHEEZ_WEB_HOST + path;
    }

    public static float dp2px(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float px2sp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getPointsDistance(PointF p0, PointF p1) {
        return (float) Math.hypot(p1.x - p0.x, p1.y - p0.y);
    }

    /**
     * Matrix from bitmap coordinates to view coordinates: the crop is rotated by rotation degrees
     * (clockwise) about its centre and scaled so that it fits the view rect, centred on it. For a
     * square crop of 500 px and a view of 250 px the scale is 0.5.
     */
    public static Matrix getMatrix(RectF cropRect, RectF viewRect, int rotation) {
        final boolean swapped = rotation % 180 != 0;
        final float rotatedWidth = swapped ? cropRect.height() : cropRect.width();
        final float rotatedHeight = swapped ? cropRect.width() : cropRect.height();
        final float scale = Math.min(viewRect.width() / rotatedWidth, viewRect.height() / rotatedHeight);
        return getMatrix(cropRect, viewRect, rotation, scale);
    }

    /**
     * Same as {@link #getMatrix(RectF, RectF, int)} with the bitmap-to-view scale given, so the
     * crop may appear larger or smaller than the view rect (for example while zooming).
     */
    public static Matrix getMatrix(RectF cropRect, RectF viewRect, int rotation, float viewScale) {
        final Matrix matrix = new Matrix();
        matrix.setTranslate(-cropRect.centerX(), -cropRect.centerY());
        matrix.postRotate(rotation);
        matrix.postScale(viewScale, viewScale);
        matrix.postTranslate(viewRect.centerX(), viewRect.centerY());
        return matrix;
    }

    /**
     * EXIF GPS rational string "d/1,m/1,s/1000" for the absolute value of the degrees; the sign goes
     * into the separate reference tag. 37.5 gives "37/1,30/1,0/1000".
     */
    public static String degreeToExifDMSString(double degree) {
        double value = Math.abs(degree);
        final int degrees = (int) value;
        value = (value - degrees) * 60;
        final int minutes = (int) value;
        value = (value - minutes) * 60;
        final long seconds = Math.round(value * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * Inverse of {@link #degreeToExifDMSString(double)}: three rationals for degrees, minutes and
     * seconds, any denominators. "37/1,30/1,3600/100" gives 37.51.
     */
    public static double exifDMStringToDegree(String dms) {
        final String[] parts = dms.split(",", 3);
        final double degrees = parseRational(parts[0]);
        final double minutes = parseRational(parts[1]);
        final double seconds = parseRational(parts[2]);
        return degrees + minutes / 60 + seconds / 3600;
    }

    private static double parseRational(String rational) {
        final String[] parts = rational.trim().split("/", 2);
        final double numerator = Double.parseDouble(parts[0]);
        if (parts.length < 2) {
            return numerator;
        }
        return numerator / Double.parseDouble(parts[1]);
    }
}
