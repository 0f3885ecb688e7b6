/*
 * Holds the file and metadata values of one capture and, as a FilterOutputCaptureCallback, passes
 * them with the captured Bitmap to the activity's _lambda$capturePicture$10.
 */
package com.kakao.selka.activity;

import android.graphics.Bitmap;
import android.location.Location;

import com.kakao.fotolab.corinne.io.FilterOutputCaptureCallback;

final class CameraActivity$$Lambda$12 implements FilterOutputCaptureCallback {

    private final CameraActivity activity;
    private final String directory;
    private final String fileName;
    /**
     * Final fields set at creation, so the timestamp, orientation and references reaching the
     * target are the ones given to lambdaFactory$, however late the bitmap arrives.
     */
    private final long timestamp;
    private final Location location;
    private final int orientation;

    private CameraActivity$$Lambda$12(CameraActivity activity, String directory, String fileName, long timestamp, Location location, int orientation) {
        this.activity = activity;
        this.directory = directory;
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.location = location;
        this.orientation = orientation;
    }

    public static FilterOutputCaptureCallback lambdaFactory$(CameraActivity activity, String directory, String fileName, long timestamp, Location location, int orientation) {
        return new CameraActivity$$Lambda$12(activity, directory, fileName, timestamp, location, orientation);
    }

    @Override
    public void onCaptured(Bitmap bitmap) {
        // The bitmap goes last, after the six captured values.
        activity._lambda$capturePicture$10(directory, fileName, timestamp, location, orientation, bitmap);
    }

}
