/* The app's JNI glue between NdiNative (Kotlin) and the NDI SDK's C API: source discovery, two
 * receivers (slot 0: main, slot 1: overlay), the title sender and the program sender. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <Processing.NDI.Lib.h>

#define SLOTS 2

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static bool ready;
static NDIlib_find_instance_t finder;
static char* extra_ips;
static NDIlib_recv_instance_t receivers[SLOTS];
static NDIlib_send_instance_t title_sender;
static NDIlib_send_instance_t program_sender;

/* Starts the sender in *slot unless one runs; true when one runs afterwards. */
static jboolean start_sender(JNIEnv* env, NDIlib_send_instance_t* slot, jstring name) {
    pthread_mutex_lock(&lock);
    const char* n = *slot ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    if (n) {
        NDIlib_send_create_t create = { n, NULL, false, false };
        *slot = NDIlib_send_create(&create);
        (*env)->ReleaseStringUTFChars(env, name, n);
    }
    jboolean ok = *slot != NULL;
    pthread_mutex_unlock(&lock);
    return ok;
}

static void stop_sender(NDIlib_send_instance_t* slot) {
    pthread_mutex_lock(&lock);
    if (*slot) { NDIlib_send_destroy(*slot); *slot = NULL; }
    pthread_mutex_unlock(&lock);
}

static jboolean send_video(JNIEnv* env, NDIlib_send_instance_t* slot, jobject buf, jint w, jint h, jint rate_n, jint rate_d) {
    uint8_t* data = (*env)->GetDirectBufferAddress(env, buf);
    if (!data || w <= 0 || h <= 0 || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)w * h * 4) return JNI_FALSE;
    NDIlib_video_frame_v2_t frame = { 0 };
    frame.xres = w; frame.yres = h;
    frame.FourCC = NDIlib_FourCC_video_type_RGBA;
    frame.frame_rate_N = rate_n; frame.frame_rate_D = rate_d;
    frame.picture_aspect_ratio = (float)w / (float)h;
    frame.frame_format_type = NDIlib_frame_format_type_progressive;
    frame.p_data = data;
    frame.line_stride_in_bytes = w * 4;
    pthread_mutex_lock(&lock);
    NDIlib_send_instance_t s = *slot;
    if (s) NDIlib_send_send_video_v2(s, &frame);
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

JNIEXPORT jboolean JNICALL Java_app_garratra_vspro_live_NdiNative_init(JNIEnv* env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (!ready) ready = NDIlib_initialize();
    jboolean ok = ready;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT void JNICALL Java_app_garratra_vspro_live_NdiNative_setExtraIps(JNIEnv* env, jclass cls, jstring ips) {
    const char* s = (*env)->GetStringUTFChars(env, ips, NULL);
    if (!s) return;
    pthread_mutex_lock(&lock);
    free(extra_ips);
    extra_ips = strdup(s);
    /* The finder is made again with the new addresses on the next sources() call. */
    if (finder) { NDIlib_find_destroy(finder); finder = NULL; }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ips, s);
}

JNIEXPORT jstring JNICALL Java_app_garratra_vspro_live_NdiNative_sources(JNIEnv* env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (!finder && ready) {
        NDIlib_find_create_t create = { true, NULL, extra_ips };
        finder = NDIlib_find_create_v2(&create);
    }
    uint32_t count = 0;
    const NDIlib_source_t* list = finder ? NDIlib_find_get_current_sources(finder, &count) : NULL;
    size_t size = 1;
    for (uint32_t i = 0; i < count; i++) size += strlen(list[i].p_ndi_name) + 1;
    char* out = calloc(size, 1);
    for (uint32_t i = 0; out && i < count; i++) {
        if (i) strcat(out, "\n");
        strcat(out, list[i].p_ndi_name);
    }
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, out ? out : "");
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_app_garratra_vspro_live_NdiNative_disconnect(JNIEnv* env, jclass cls, jint idx) {
    if (idx < 0 || idx >= SLOTS) return;
    pthread_mutex_lock(&lock);
    if (receivers[idx]) { NDIlib_recv_destroy(receivers[idx]); receivers[idx] = NULL; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_app_garratra_vspro_live_NdiNative_connect(JNIEnv* env, jclass cls, jint idx, jstring name, jboolean low) {
    if (idx < 0 || idx >= SLOTS) return JNI_FALSE;
    const char* n = (*env)->GetStringUTFChars(env, name, NULL);
    if (!n) return JNI_FALSE;
    NDIlib_recv_create_v3_t create = { { n, NULL }, NDIlib_recv_color_format_UYVY_RGBA,
        low ? NDIlib_recv_bandwidth_lowest : NDIlib_recv_bandwidth_highest, false, "VSP Streamer" };
    pthread_mutex_lock(&lock);
    if (receivers[idx]) NDIlib_recv_destroy(receivers[idx]);
    receivers[idx] = NDIlib_recv_create_v3(&create);
    jboolean ok = receivers[idx] != NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return ok;
}

/* info: w, h, stride, fourcc (1 UYVY, 3 UYVA, 0 RGBA and others), rateN, rateD. */
JNIEXPORT jint JNICALL Java_app_garratra_vspro_live_NdiNative_video(JNIEnv* env, jclass cls, jint idx, jobject dst, jintArray info) {
    if (idx < 0 || idx >= SLOTS || (*env)->GetArrayLength(env, info) < 6) return 0;
    uint8_t* out = (*env)->GetDirectBufferAddress(env, dst);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, dst);
    if (!out) return 0;
    NDIlib_video_frame_v2_t frame;
    jint result = 0;
    pthread_mutex_lock(&lock);
    NDIlib_recv_instance_t r = receivers[idx];
    if (r && NDIlib_recv_capture_v2(r, &frame, NULL, NULL, 0) == NDIlib_frame_type_video) {
        jlong size = (jlong)frame.line_stride_in_bytes * frame.yres;
        if (size > capacity) {
            result = -1;
        } else {
            memcpy(out, frame.p_data, (size_t)size);
            jint meta[6] = { frame.xres, frame.yres, frame.line_stride_in_bytes,
                frame.FourCC == NDIlib_FourCC_video_type_UYVY ? 1 : frame.FourCC == NDIlib_FourCC_video_type_UYVA ? 3 : 0,
                frame.frame_rate_N, frame.frame_rate_D };
            (*env)->SetIntArrayRegion(env, info, 0, 6, meta);
            result = (jint)size;
        }
        NDIlib_recv_free_video_v2(r, &frame);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Interleaved stereo float at 48 kHz; returns frames written (a mono source is doubled). */
JNIEXPORT jint JNICALL Java_app_garratra_vspro_live_NdiNative_audio(JNIEnv* env, jclass cls, jint idx, jfloatArray dst, jint samples) {
    if (idx < 0 || idx >= SLOTS || samples <= 0) return 0;
    jint room = (*env)->GetArrayLength(env, dst) / 2;
    if (samples > room) samples = room;
    NDIlib_audio_frame_v2_t frame;
    jint frames = 0;
    pthread_mutex_lock(&lock);
    NDIlib_recv_instance_t r = receivers[idx];
    if (r && NDIlib_recv_capture_v2(r, NULL, &frame, NULL, 0) == NDIlib_frame_type_audio) {
        frames = frame.no_samples < samples ? frame.no_samples : samples;
        float* out = malloc(sizeof(float) * 2 * (size_t)(frames > 0 ? frames : 1));
        int stride = frame.channel_stride_in_bytes / (int)sizeof(float);
        for (jint i = 0; out && i < frames; i++) {
            out[i * 2] = frame.p_data[i];
            out[i * 2 + 1] = frame.no_channels > 1 ? frame.p_data[stride + i] : frame.p_data[i];
        }
        if (out) (*env)->SetFloatArrayRegion(env, dst, 0, frames * 2, out); else frames = 0;
        free(out);
        NDIlib_recv_free_audio_v2(r, &frame);
    }
    pthread_mutex_unlock(&lock);
    return frames;
}

JNIEXPORT jboolean JNICALL Java_app_garratra_vspro_live_NdiNative_sendStart(JNIEnv* env, jclass cls, jstring name) {
    return start_sender(env, &title_sender, name);
}

JNIEXPORT jboolean JNICALL Java_app_garratra_vspro_live_NdiNative_sendVideo(JNIEnv* env, jclass cls, jobject buf, jint w, jint h) {
    return send_video(env, &title_sender, buf, w, h, 30, 1);
}

JNIEXPORT void JNICALL Java_app_garratra_vspro_live_NdiNative_sendStop(JNIEnv* env, jclass cls) {
    stop_sender(&title_sender);
}

JNIEXPORT jboolean JNICALL Java_app_garratra_vspro_live_NdiNative_programStart(JNIEnv* env, jclass cls, jstring name) {
    return start_sender(env, &program_sender, name);
}

JNIEXPORT jboolean JNICALL Java_app_garratra_vspro_live_NdiNative_programVideo(JNIEnv* env, jclass cls, jobject buf, jint w, jint h, jint rate_n, jint rate_d) {
    return send_video(env, &program_sender, buf, w, h, rate_n, rate_d);
}

JNIEXPORT jint JNICALL Java_app_garratra_vspro_live_NdiNative_programConnections(JNIEnv* env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint n = program_sender ? NDIlib_send_get_no_connections(program_sender, 0) : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT void JNICALL Java_app_garratra_vspro_live_NdiNative_programStop(JNIEnv* env, jclass cls) {
    stop_sender(&program_sender);
}
