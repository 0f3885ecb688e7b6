/*
 * Stand-in for the native library FacialFeatureDetector (face and landmark detection behind
 * com.kakao.facialfeaturedetection.FacialFeatureDetector), not in the repository. It finds no
 * faces: detection reports 0 filled FaceInfo slots, which FaceFinder delivers as an empty face
 * list. Initialization, release and the tuning setters succeed and change nothing.
 */

#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1initialize_1facial_1feature_1detector(
        JNIEnv *env, jobject thiz, jobject assetManager) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1release_1facial_1feature_1detector(
        JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1reset_1facial_1feature_1detector(
        JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1maximum_1face_1number(
        JNIEnv *env, jobject thiz, jint maximumFaceNumber) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1alignment_1iteration_1number(
        JNIEnv *env, jobject thiz, jint alignmentIterationNumber) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1face_1detection_1threshold(
        JNIEnv *env, jobject thiz, jfloat faceDetectionThr) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1face_1rejection_1threshold(
        JNIEnv *env, jobject thiz, jfloat faceRejectionThr) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1maximum_1face_1detection_1pyramid_1width_1ratio(
        JNIEnv *env, jobject thiz, jfloat ratio) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1facial_1attributes_1enabled(
        JNIEnv *env, jobject thiz, jboolean enabled) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1auto_1reinitialization_1frame_1number(
        JNIEnv *env, jobject thiz, jint frameNumber) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1shape_1update_1ratio(
        JNIEnv *env, jobject thiz, jfloat ratio) {
}

JNIEXPORT void JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1set_1tracking_1iou_1ratio(
        JNIEnv *env, jobject thiz, jfloat ratio) {
}

/* Number of faces written to faceFeatures: none. */
JNIEXPORT jint JNICALL
Java_com_kakao_facialfeaturedetection_FacialFeatureDetector_jni_1detect_1facial_1features(
        JNIEnv *env, jobject thiz, jbyteArray grayImage, jint width, jint height, jint cameraFacing,
        jint orientation, jfloat imageResizeRatio, jobjectArray faceFeatures) {
    return 0;
}
