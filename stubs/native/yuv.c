/*
 * Stand-in for the native library yuv (the JNI side of com.kakao.selka.encoder.YuvLibrary), not
 * in the repository. It hands each conversion on to Debian's libyuv and returns its result, 0 on
 * success. The buffers must be direct; any other buffer gives -1.
 */
// link: -lyuv

#include <jni.h>
#include <stdint.h>

#include <libyuv/convert_from.h>
#include <libyuv/convert_from_argb.h>

static uint8_t *address(JNIEnv *env, jobject buffer) {
    return buffer == NULL ? NULL : (uint8_t *) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jint JNICALL
Java_com_kakao_selka_encoder_YuvLibrary_ARGBToNV12(
        JNIEnv *env, jclass clazz, jobject src, jint srcStride,
        jobject dstY, jint dstYStride, jobject dstUV, jint dstUVStride, jint width, jint height) {
    uint8_t *s = address(env, src);
    uint8_t *y = address(env, dstY);
    uint8_t *uv = address(env, dstUV);

    if (s == NULL || y == NULL || uv == NULL) {
        return -1;
    }
    return ARGBToNV12(s, srcStride, y, dstYStride, uv, dstUVStride, width, height);
}

JNIEXPORT jint JNICALL
Java_com_kakao_selka_encoder_YuvLibrary_I420toNV12(
        JNIEnv *env, jclass clazz, jobject srcY, jint srcYStride, jobject srcU, jint srcUStride,
        jobject srcV, jint srcVStride, jobject dstY, jint dstYStride, jobject dstUV, jint dstUVStride,
        jint width, jint height) {
    uint8_t *sy = address(env, srcY);
    uint8_t *su = address(env, srcU);
    uint8_t *sv = address(env, srcV);
    uint8_t *dy = address(env, dstY);
    uint8_t *duv = address(env, dstUV);

    if (sy == NULL || su == NULL || sv == NULL || dy == NULL || duv == NULL) {
        return -1;
    }
    return I420ToNV12(sy, srcYStride, su, srcUStride, sv, srcVStride,
            dy, dstYStride, duv, dstUVStride, width, height);
}

JNIEXPORT jint JNICALL
Java_com_kakao_selka_encoder_YuvLibrary_I420toNV21(
        JNIEnv *env, jclass clazz, jobject srcY, jint srcYStride, jobject srcU, jint srcUStride,
        jobject srcV, jint srcVStride, jobject dstY, jint dstYStride, jobject dstVU, jint dstVUStride,
        jint width, jint height) {
    uint8_t *sy = address(env, srcY);
    uint8_t *su = address(env, srcU);
    uint8_t *sv = address(env, srcV);
    uint8_t *dy = address(env, dstY);
    uint8_t *dvu = address(env, dstVU);

    if (sy == NULL || su == NULL || sv == NULL || dy == NULL || dvu == NULL) {
        return -1;
    }
    return I420ToNV21(sy, srcYStride, su, srcUStride, sv, srcVStride,
            dy, dstYStride, dvu, dstVUStride, width, height);
}
