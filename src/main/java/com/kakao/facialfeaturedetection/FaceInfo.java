/*
 * Plain data holder for one detected face, handed in arrays to the native detection call in
 * FacialFeatureDetector. It holds a face rectangle, four boundary points, four key points, a point
 * array, eye and mouth flags, attributes, pitch/yaw/roll angles, and rotation and translation
 * arrays. The constructor allocates the three arrays, so the native side and callers write into
 * storage that already exists. copy builds a new instance field by field, and copy() simply
 * delegates to the static form.
 */
package com.kakao.facialfeaturedetection;

public class FaceInfo {
    // Number of facial feature points
    public static final int FACE_POINTS_NUM = 166;

    // Face rectangle
    public int face_left;
    public int face_right;
    public int face_top;
    public int face_bottom;

    // Face boundary points
    public int bound_left_x;
    public int bound_left_y;
    public int bound_right_x;
    public int bound_right_y;
    public int bound_top_x;
    public int bound_top_y;
    public int bound_bottom_x;
    public int bound_bottom_y;

    // Facial feature points
    public float ptLEye_x, ptLEye_y;
    public float ptREye_x, ptREye_y;
    public float ptMouth_x, ptMouth_y;
    public float ptNose_x, ptNose_y;

    // All facial feature point coordinates
    public float[] points;

    // Face rotation values
    public float pitch;
    public float yaw;
    public float roll;

    /**
     * Allocates points (166), rotation_matrix (9 = 3x3) and translation_matrix (3); every other
     * field keeps the Java defaults of 0, 0f and false.
     */
    public FaceInfo() {
        points = new float[FACE_POINTS_NUM];
        rotation_matrix = new float[3*3];
        translation_matrix = new float[3];
    }

    public FaceInfo copy() {
        return copy(this);
    }

    /**
     * Fills a freshly constructed instance with values from info; points is copied element by
     * element into the new instance's own array, so the result does not share that array with
     * info.
     */
    public static FaceInfo copy(FaceInfo info) {
        FaceInfo ret = new FaceInfo();

        ret.face_left = info.face_left;
        ret.face_right = info.face_right;
        ret.face_top = info.face_top;
        ret.face_bottom = info.face_bottom;

        ret.bound_left_x = info.bound_left_x;
        ret.bound_left_y = info.bound_left_y;
        ret.bound_right_x = info.bound_right_x;
        ret.bound_right_y = info.bound_right_y;
        ret.bound_top_x = info.bound_top_x;
        ret.bound_top_y = info.bound_top_y;
        ret.bound_bottom_x = info.bound_bottom_x;
        ret.bound_bottom_y = info.bound_bottom_y;

        ret.ptLEye_x = info.ptLEye_x;
        ret.ptLEye_y = info.ptLEye_y;
        ret.ptREye_x = info.ptREye_x;
        ret.ptREye_y = info.ptREye_y;
        ret.ptMouth_x = info.ptMouth_x;
        ret.ptMouth_y = info.ptMouth_y;
        ret.ptNose_x = info.ptNose_x;
        ret.ptNose_y = info.ptNose_y;

        // Copies info.points.length entries, and ret.points holds exactly 166, so a longer source
        // array would make arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(info.points, 0, ret.points, 0, info.points.length);

        ret.left_eye_closed = info.left_eye_closed;
        ret.right_eye_closed = info.right_eye_closed;
        ret.mouth_closed = info.mouth_closed;

        ret.pitch = info.pitch;
        ret.yaw = info.yaw;
        ret.roll = info.roll;

        return ret;
    }

    // Facial attributes
    public int gender;
    public int facial_expression;
    public boolean left_eye_closed; // Open:false, Close:true
    public boolean right_eye_closed;
    public boolean mouth_closed;

    // Rotation and translation matrix
    public float[] rotation_matrix;
    public float[] translation_matrix;

    // Is facial feature point valid?
    public boolean is_valid;
}
