/*
 * Stand-in for the native library fc_webp_decoder (animated WebP decoding behind
 * com.kakao.fotocell.webplibrary.WebpDecoder), not in the repository. It hands the work on to
 * libwebp's animation decoder (libwebpdemux).
 *
 * A handle owns the file bytes, a WebPAnimDecoder and a ring of decoded canvases. Frame numbers
 * are 1-based. Frame info is filled as {frame number, x offset, y offset, width, height, duration
 * (ms), dispose method, has alpha, blend method}, the argument order of ImageFrame. Texture
 * upload goes through android.opengl.GLES20, so it reaches whatever GL the Java side runs on.
 */
// link: -lwebpdemux -lwebp -lpthread

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <webp/decode.h>
#include <webp/demux.h>

#define GL_TEXTURE_2D 0x0DE1
#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401

typedef struct {
    uint8_t *pixels;
    int frame;              /* frame number held, 0 when empty */
} Slot;

typedef struct {
    WebPData data;          /* the file bytes, which the decoder reads in place */
    WebPAnimDecoder *dec;
    const WebPDemuxer *demux;
    WebPAnimInfo info;
    size_t frame_size;      /* canvas bytes: width * height * 4 */

    /* Sequential decoding state, used by the decoding thread. */
    pthread_mutex_t decode_lock;
    int position;           /* frame number of the canvas the decoder holds, 0 for none */
    uint8_t *canvas;

    /* Decoded frames, read by the GL thread. Slots are reused oldest first. */
    pthread_mutex_t slot_lock;
    Slot *slots;
    int slot_count;
    int next_slot;
} Decoder;

static Decoder *from_handle(jlong handle) {
    return (Decoder *) (intptr_t) handle;
}

static int read_file(const char *path, WebPData *data) {
    FILE *fp = fopen(path, "rb");
    long size;
    uint8_t *bytes;

    if (fp == NULL) {
        return 0;
    }
    if (fseek(fp, 0, SEEK_END) != 0 || (size = ftell(fp)) <= 0 || fseek(fp, 0, SEEK_SET) != 0) {
        fclose(fp);
        return 0;
    }
    bytes = (uint8_t *) malloc((size_t) size);
    if (bytes == NULL || fread(bytes, 1, (size_t) size, fp) != (size_t) size) {
        free(bytes);
        fclose(fp);
        return 0;
    }
    fclose(fp);
    data->bytes = bytes;
    data->size = (size_t) size;
    return 1;
}

static void destroy(Decoder *d) {
    int i;

    if (d->dec != NULL) {
        WebPAnimDecoderDelete(d->dec);
    }
    if (d->slots != NULL) {
        for (i = 0; i < d->slot_count; i++) {
            free(d->slots[i].pixels);
        }
        free(d->slots);
    }
    free((void *) d->data.bytes);
    pthread_mutex_destroy(&d->decode_lock);
    pthread_mutex_destroy(&d->slot_lock);
    free(d);
}

/*
 * Brings the decoder to the given frame and returns its canvas. Frames compose on the earlier
 * ones, so a step back starts over from the first frame. Call with decode_lock held.
 */
static const uint8_t *seek_frame(Decoder *d, int frame) {
    uint8_t *buf;
    int timestamp;

    if (frame < 1 || frame > (int) d->info.frame_count) {
        return NULL;
    }
    if (frame == d->position) {
        return d->canvas;
    }
    if (frame < d->position) {
        WebPAnimDecoderReset(d->dec);
        d->position = 0;
        d->canvas = NULL;
    }
    while (d->position < frame) {
        if (!WebPAnimDecoderGetNext(d->dec, &buf, &timestamp)) {
            WebPAnimDecoderReset(d->dec);
            d->position = 0;
            d->canvas = NULL;
            return NULL;
        }
        d->position++;
        d->canvas = buf;
    }
    return d->canvas;
}

/* Call with slot_lock held. */
static Slot *find_slot(Decoder *d, int frame) {
    int i;

    for (i = 0; i < d->slot_count; i++) {
        if (d->slots[i].frame == frame) {
            return &d->slots[i];
        }
    }
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebpAnimDecoderNew(
        JNIEnv *env, jclass clazz, jstring path, jint colorMode, jint bufferSize) {
    WebPAnimDecoderOptions options;
    const char *cpath;
    Decoder *d;
    int i, ok;

    if (path == NULL || !WebPAnimDecoderOptionsInit(&options)) {
        return 0;
    }
    d = (Decoder *) calloc(1, sizeof(Decoder));
    if (d == NULL) {
        return 0;
    }
    pthread_mutex_init(&d->decode_lock, NULL);
    pthread_mutex_init(&d->slot_lock, NULL);

    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        destroy(d);
        return 0;
    }
    ok = read_file(cpath, &d->data);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (!ok) {
        destroy(d);
        return 0;
    }

    /* WEBP_CSP_MODE has the values of WebpImage.WEBP_CSP_MODE. The decoder takes only the
     * 32-bit RGBA, BGRA, rgbA and bgrA modes and fails on any other. */
    options.color_mode = (WEBP_CSP_MODE) colorMode;
    options.use_threads = 0;
    d->dec = WebPAnimDecoderNew(&d->data, &options);
    if (d->dec == NULL || !WebPAnimDecoderGetInfo(d->dec, &d->info) || d->info.frame_count == 0) {
        destroy(d);
        return 0;
    }
    d->demux = WebPAnimDecoderGetDemuxer(d->dec);
    d->frame_size = (size_t) d->info.canvas_width * d->info.canvas_height * 4;

    /* No more slots than frames: a 4-frame image keeps all 4 with a buffer size of 10. */
    d->slot_count = bufferSize < (jint) d->info.frame_count ? bufferSize : (int) d->info.frame_count;
    if (d->slot_count < 1) {
        d->slot_count = 1;
    }
    d->slots = (Slot *) calloc((size_t) d->slot_count, sizeof(Slot));
    if (d->slots == NULL) {
        destroy(d);
        return 0;
    }
    for (i = 0; i < d->slot_count; i++) {
        d->slots[i].pixels = (uint8_t *) malloc(d->frame_size);
        if (d->slots[i].pixels == NULL) {
            destroy(d);
            return 0;
        }
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebPAnimDecoderDelete(
        JNIEnv *env, jclass clazz, jlong handle) {
    Decoder *d = from_handle(handle);

    if (d != NULL) {
        destroy(d);
    }
}

/* Fills {canvas width, canvas height, loop count, background color, frame count}. */
JNIEXPORT jboolean JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebPAnimDecoderGetInfo(
        JNIEnv *env, jclass clazz, jlong handle, jintArray array) {
    Decoder *d = from_handle(handle);
    jint out[5];

    if (d == NULL || array == NULL || (*env)->GetArrayLength(env, array) < 5) {
        return JNI_FALSE;
    }
    out[0] = (jint) d->info.canvas_width;
    out[1] = (jint) d->info.canvas_height;
    out[2] = (jint) d->info.loop_count;
    out[3] = (jint) d->info.bgcolor;
    out[4] = (jint) d->info.frame_count;
    (*env)->SetIntArrayRegion(env, array, 0, 5, out);
    return JNI_TRUE;
}

/* Fills {frame number, x offset, y offset, width, height, duration, dispose, has alpha, blend}. */
JNIEXPORT jboolean JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebPAnimDecoderGetFrameInfo(
        JNIEnv *env, jclass clazz, jlong handle, jint frameNumber, jintArray array) {
    Decoder *d = from_handle(handle);
    WebPIterator iter;
    jint out[9];

    if (d == NULL || array == NULL || (*env)->GetArrayLength(env, array) < 9) {
        return JNI_FALSE;
    }
    /* Frame 0 would mean the last frame to the demuxer; here it is out of range. */
    if (frameNumber < 1 || !WebPDemuxGetFrame(d->demux, frameNumber, &iter)) {
        return JNI_FALSE;
    }
    out[0] = iter.frame_num;
    out[1] = iter.x_offset;
    out[2] = iter.y_offset;
    out[3] = iter.width;
    out[4] = iter.height;
    out[5] = iter.duration;
    out[6] = (jint) iter.dispose_method;
    out[7] = iter.has_alpha ? 1 : 0;
    out[8] = (jint) iter.blend_method;
    WebPDemuxReleaseIterator(&iter);
    (*env)->SetIntArrayRegion(env, array, 0, 9, out);
    return JNI_TRUE;
}

/* The full canvas of the frame, 4 bytes per pixel in the handle's color mode. */
JNIEXPORT jbyteArray JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebPAnimDecoderGetFrame(
        JNIEnv *env, jclass clazz, jlong handle, jint frameNumber) {
    Decoder *d = from_handle(handle);
    const uint8_t *canvas;
    jbyteArray result = NULL;

    if (d == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&d->decode_lock);
    canvas = seek_frame(d, frameNumber);
    if (canvas != NULL) {
        result = (*env)->NewByteArray(env, (jsize) d->frame_size);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) d->frame_size, (const jbyte *) canvas);
        }
    }
    pthread_mutex_unlock(&d->decode_lock);
    return result;
}

/* Decodes the frame into the ring, replacing the oldest frame there. */
JNIEXPORT jboolean JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebPAnimDecoderDecodeToBuffer(
        JNIEnv *env, jclass clazz, jlong handle, jint frameNumber) {
    Decoder *d = from_handle(handle);
    const uint8_t *canvas;
    Slot *slot;

    if (d == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&d->decode_lock);
    canvas = seek_frame(d, frameNumber);
    if (canvas != NULL) {
        pthread_mutex_lock(&d->slot_lock);
        slot = find_slot(d, frameNumber);
        if (slot == NULL) {
            slot = &d->slots[d->next_slot];
            d->next_slot = (d->next_slot + 1) % d->slot_count;
        }
        memcpy(slot->pixels, canvas, d->frame_size);
        slot->frame = frameNumber;
        pthread_mutex_unlock(&d->slot_lock);
    }
    pthread_mutex_unlock(&d->decode_lock);
    return canvas != NULL ? JNI_TRUE : JNI_FALSE;
}

/*
 * Uploads a frame decoded by DecodeToBuffer into the GL_TEXTURE_2D texture, which must have the
 * canvas size. Runs on the GL thread with the context current. False when the frame is not in
 * the ring.
 */
JNIEXPORT jboolean JNICALL
Java_com_kakao_fotocell_webplibrary_WebpDecoder_nativeWebPAnimDecoderFrameUpdateTexture(
        JNIEnv *env, jclass clazz, jlong handle, jint frameNumber, jint texture) {
    Decoder *d = from_handle(handle);
    jclass gles;
    jmethodID bindTexture, texSubImage2D;
    jobject pixels;
    Slot *slot;
    jboolean ok = JNI_FALSE;

    if (d == NULL) {
        return JNI_FALSE;
    }
    gles = (*env)->FindClass(env, "android/opengl/GLES20");
    if (gles == NULL) {
        return JNI_FALSE;
    }
    bindTexture = (*env)->GetStaticMethodID(env, gles, "glBindTexture", "(II)V");
    texSubImage2D = (*env)->GetStaticMethodID(env, gles, "glTexSubImage2D",
            "(IIIIIIIILjava/nio/Buffer;)V");
    if (bindTexture == NULL || texSubImage2D == NULL) {
        (*env)->DeleteLocalRef(env, gles);
        return JNI_FALSE;
    }

    pthread_mutex_lock(&d->slot_lock);
    slot = find_slot(d, frameNumber);
    if (slot != NULL) {
        pixels = (*env)->NewDirectByteBuffer(env, slot->pixels, (jlong) d->frame_size);
        if (pixels != NULL) {
            (*env)->CallStaticVoidMethod(env, gles, bindTexture, GL_TEXTURE_2D, texture);
            if (!(*env)->ExceptionCheck(env)) {
                (*env)->CallStaticVoidMethod(env, gles, texSubImage2D, GL_TEXTURE_2D, 0, 0, 0,
                        (jint) d->info.canvas_width, (jint) d->info.canvas_height,
                        GL_RGBA, GL_UNSIGNED_BYTE, pixels);
            }
            if (!(*env)->ExceptionCheck(env)) {
                (*env)->CallStaticVoidMethod(env, gles, bindTexture, GL_TEXTURE_2D, 0);
                ok = (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
            }
            (*env)->DeleteLocalRef(env, pixels);
        }
    }
    pthread_mutex_unlock(&d->slot_lock);
    (*env)->DeleteLocalRef(env, gles);
    return ok;
}
