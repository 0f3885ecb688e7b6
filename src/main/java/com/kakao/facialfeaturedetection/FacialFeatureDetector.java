/*
 * Java front end to a native facial feature detector loaded from the FacialFeatureDetector
 * library. Creating an instance adds one to a class-wide reference count and calls resume, which
 * initializes the native side with the asset manager and then pushes a fixed set of tuning values.
 * FindFace then hands each frame to the native detector. finalize lowers the count and releases
 * the native detector only when the count reaches zero. stop releases it at once regardless of the
 * count, and resume can be called afterwards to initialize and configure it again.
 */
package com.kakao.facialfeaturedetection;

import android.content.res.AssetManager;

public class FacialFeatureDetector {
    /**
     * Shared by all instances and changed only under the class lock; for example, creating two
     * detectors and finalizing one leaves 1, so no native release happens yet.
     */
    private static int sRefCount = 0;
    private final AssetManager mAssetManager;

    /**
     * Load native libraries
     */
    static {
        try {
            System.loadLibrary("FacialFeatureDetector");
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Detector constructor
     */
    public FacialFeatureDetector(AssetManager asset) {
        mAssetManager = asset;
        synchronized (FacialFeatureDetector.class) {
            sRefCount++;
        }
        resume();
    }

    public void finalize() {
        synchronized (FacialFeatureDetector.class) {
            sRefCount--;
            if(sRefCount == 0) {
                jni_release_facial_feature_detector();
            }
        }
    }

    public void stop() {
        jni_release_facial_feature_detector();
    }

    public void resume() {
        jni_initialize_facial_feature_detector(mAssetManager);
        setParameters();
    }

    /**
     * Called by resume right after native initialization, so these values are applied again on
     * every resume; facial attributes are switched off, and the face limit comes from
     * MAX_FACE_NUMBER.
     */
    public void setParameters() {
        int maximum_face_number = MAX_FACE_NUMBER;
        int alignment_iteration_number = 7;
        float face_detection_thr = 1.0f;
        float face_rejection_thr = 1.2f;
        float max_face_detection_pyramid_width_ratio = 0.5f;
        boolean facial_attributes_enabled = false;
        int auto_reinit_frame_num = 50;
        float shape_update_ratio = 1.0f;
        float iou_ratio = 0.2f;

        jni_set_maximum_face_number(maximum_face_number);
        jni_set_alignment_iteration_number(alignment_iteration_number);
        jni_set_face_detection_threshold(face_detection_thr);
        jni_set_face_rejection_threshold(face_rejection_thr);
        jni_set_maximum_face_detection_pyramid_width_ratio(max_face_detection_pyramid_width_ratio);
        jni_set_facial_attributes_enabled(facial_attributes_enabled);
        jni_set_auto_reinitialization_frame_number(auto_reinit_frame_num);
        jni_set_shape_update_ratio(shape_update_ratio);
        jni_set_tracking_iou_ratio(iou_ratio);
    }

    public static final int MAX_FACE_NUMBER = 3;
    /**
     * Forwards the frame with a fixed image_resize_ratio of 0.5 and returns the native call's
     * result unchanged as the face count; face_info is the caller's own array, which the native
     * call receives.
     */
    public int FindFace(byte[]grayimage, int width, int height, int camera_facing, int orientation, FaceInfo[] face_info) {
        float image_resize_ratio = 0.5f;

        int numFaces = jni_detect_facial_features(grayimage, width, height, camera_facing, orientation, image_resize_ratio, face_info);

        return numFaces;
    }

    // ------------ JNIs -------------
    public native int jni_initialize_facial_feature_detector(AssetManager asset);
    public native int jni_release_facial_feature_detector();
    public native int jni_reset_facial_feature_detector();
    public native void jni_set_maximum_face_number(int maximum_face_number);
    public native void jni_set_alignment_iteration_number(int alignment_iteration_number);
    public native void jni_set_face_detection_threshold(float face_detection_thr);
    public native void jni_set_face_rejection_threshold(float face_rejection_thr);
    public native void jni_set_maximum_face_detection_pyramid_width_ratio(float max_face_detection_pyramid_width_ratio);
    public native void jni_set_facial_attributes_enabled(boolean facial_attributes_enabled);
    public native void jni_set_auto_reinitialization_frame_number(int auto_reinit_frame_num);
    public native void jni_set_shape_update_ratio(float shape_update_ratio);
    public native void jni_set_tracking_iou_ratio(float iou_ratio);
    public native int jni_detect_facial_features(byte[] grayimage, int width, int height, int camera_facing, int orientation, float image_resize_ratio, FaceInfo[] face_features);
}
