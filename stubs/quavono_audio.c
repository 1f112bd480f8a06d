/*
 * Stand-in for the native playback library quavono_audio (Oboe and an audio device are not here).
 * It keeps the JNI surface NativeAudioEngine declares and does the engine's bookkeeping for real:
 * a ring of stereo int16 frames placed by the pushed reference frame, and a thread standing in for
 * the device's data callback that takes one 192-frame burst every 4 ms (advanced by the resample
 * ratio, scaled by the gain) and sends it nowhere. Every figure in the stats array comes from what
 * was pushed and played.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 48000
#define BURST 192
#define BURST_NS 4000000L
#define RING_FRAMES 16384
#define MAX_BURSTS 8
#define BEEP_FRAMES (RATE * 400 / 1000)
#define STATS 43

typedef struct {
    pthread_mutex_t lock;
    pthread_t thread;
    int thread_started;
    volatile int running;
    int16_t ring[RING_FRAMES * 2];
    int has_timeline;
    int64_t write_head;
    double read_pos;
    int target_water;
    double ratio;
    float gain;
    int prefill_active;
    int64_t prefill_frames;
    int bursts;
    int buffer_set_result;
    int requested_exclusive;
    int64_t generation, callbacks, frames_played, underrun_events, underrun_frames;
    int64_t drop_events, drop_frames, silence_filled, resync_events, overflow_drops, read_starve;
    int64_t water_min, water_at_callback_min;
    int64_t beep_left, beeps;
    double max_gap_ms, sched_gap_max_ms;
    int64_t last_callback_ns;
    volatile double sink;
} Engine;

static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000L + ts.tv_nsec;
}

static int64_t water(Engine *e) {
    return e->has_timeline ? (int64_t) ((double) e->write_head - e->read_pos) : 0;
}

/* One device burst: called with the lock held. */
static void callback(Engine *e) {
    int64_t now = now_ns();
    if (e->last_callback_ns != 0) {
        double gap = (now - e->last_callback_ns) / 1e6;
        if (gap > e->max_gap_ms) e->max_gap_ms = gap;
        if (gap > e->sched_gap_max_ms) e->sched_gap_max_ms = gap;
    }
    e->last_callback_ns = now;
    e->callbacks++;
    int64_t w = water(e);
    if (w < e->water_min) e->water_min = w;
    if (e->prefill_active) {
        if (!e->has_timeline || w < e->target_water) return; /* held: silence until the target is buffered */
        e->prefill_active = 0;
    }
    if (w < e->water_at_callback_min) e->water_at_callback_min = w;
    double need = BURST * e->ratio;
    double sum = 0;
    for (int i = 0; i < BURST; i++) {
        double pos = e->read_pos + i * e->ratio;
        double left = 0, right = 0;
        if (pos < (double) e->write_head) {
            int idx = (int) ((int64_t) pos % RING_FRAMES);
            left = e->ring[idx * 2];
            right = e->ring[idx * 2 + 1];
        }
        if (e->beep_left > 0) {
            double tone = 8000.0 * sin(2 * M_PI * 1000.0 * (BEEP_FRAMES - e->beep_left + i) / RATE);
            left += tone;
            right += tone;
        }
        sum += (left + right) * e->gain;
    }
    e->sink = sum;
    if (e->beep_left > 0) e->beep_left = e->beep_left > BURST ? e->beep_left - BURST : 0;
    if (w < need) {
        e->underrun_events++;
        e->underrun_frames += (int64_t) (need - w);
        e->read_starve += (int64_t) (need - w);
        e->read_pos = (double) e->write_head;
    } else {
        e->read_pos += need;
    }
    e->frames_played += BURST;
}

static void *device_thread(void *arg) {
    Engine *e = (Engine *) arg;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (e->running) {
        next.tv_nsec += BURST_NS;
        if (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        pthread_mutex_lock(&e->lock);
        if (e->running) callback(e);
        pthread_mutex_unlock(&e->lock);
    }
    return NULL;
}

static void open_stream(Engine *e) {
    e->prefill_active = 1;
    e->prefill_frames = e->target_water;
    e->last_callback_ns = 0;
    e->running = 1;
    e->thread_started = pthread_create(&e->thread, NULL, device_thread, e) == 0;
}

static void close_stream(Engine *e) {
    e->running = 0;
    if (e->thread_started) pthread_join(e->thread, NULL);
    e->thread_started = 0;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_quavono_app_audio_NativeAudioEngine_##name
#define ENGINE ((Engine *) (intptr_t) handle)

FN(jlong, nativeCreate)(JNIEnv *env, jobject self) {
    Engine *e = calloc(1, sizeof(Engine));
    pthread_mutex_init(&e->lock, NULL);
    e->ratio = 1.0;
    e->gain = 1.0f;
    e->bursts = 2;
    e->target_water = RATE * 30 / 1000;
    e->water_min = INT64_MAX;
    e->water_at_callback_min = INT64_MAX;
    return (jlong) (intptr_t) e;
}

FN(void, nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
    close_stream(ENGINE);
    pthread_mutex_destroy(&ENGINE->lock);
    free(ENGINE);
}

FN(jint, nativeStart)(JNIEnv *env, jobject self, jlong handle, jint rate, jboolean exclusive, jboolean media) {
    Engine *e = ENGINE;
    if (e->running) return 0;
    if (rate != RATE) return -1;
    e->requested_exclusive = exclusive; /* the stand-in only grants shared mode */
    open_stream(e);
    return e->thread_started ? 0 : -1;
}

FN(jint, nativeStop)(JNIEnv *env, jobject self, jlong handle) {
    close_stream(ENGINE);
    return 0;
}

FN(jint, nativeReopen)(JNIEnv *env, jobject self, jlong handle) {
    Engine *e = ENGINE;
    close_stream(e);
    e->generation++;
    open_stream(e);
    return e->thread_started ? 0 : -1;
}

FN(void, nativePush)(JNIEnv *env, jobject self, jlong handle, jlong ref, jobject buf, jint offset, jint frames) {
    Engine *e = ENGINE;
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, buf);
    jbyteArray array = NULL;
    jbyte *elements = NULL;
    if (src == NULL) {
        jclass cls = (*env)->GetObjectClass(env, buf);
        array = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, cls, "array", "()[B"));
        jint base = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
        elements = (*env)->GetByteArrayElements(env, array, NULL);
        src = (const uint8_t *) elements + base;
    }
    const int16_t *pcm = (const int16_t *) (src + offset);
    pthread_mutex_lock(&e->lock);
    if (!e->has_timeline || ref + frames < (int64_t) e->read_pos - RING_FRAMES || ref > e->write_head + RING_FRAMES) {
        if (e->has_timeline) e->resync_events++;
        e->has_timeline = 1;
        e->read_pos = (double) ref;
        e->write_head = ref;
        e->prefill_active = 1;
        e->prefill_frames = e->target_water;
    }
    if (ref > e->write_head) { /* lost packets: the gap plays as silence */
        for (int64_t i = e->write_head; i < ref; i++) {
            int idx = (int) (i % RING_FRAMES);
            e->ring[idx * 2] = e->ring[idx * 2 + 1] = 0;
        }
        e->silence_filled += ref - e->write_head;
        e->write_head = ref;
    }
    int dropped = 0;
    for (int i = 0; i < frames; i++) {
        int64_t pos = ref + i;
        if (pos < (int64_t) e->read_pos) { dropped++; continue; } /* too late to play */
        if (pos - (int64_t) e->read_pos >= RING_FRAMES) { e->overflow_drops++; continue; }
        int idx = (int) (pos % RING_FRAMES);
        e->ring[idx * 2] = pcm[i * 2];
        e->ring[idx * 2 + 1] = pcm[i * 2 + 1];
        if (pos + 1 > e->write_head) e->write_head = pos + 1;
    }
    if (dropped > 0) { e->drop_events++; e->drop_frames += dropped; }
    pthread_mutex_unlock(&e->lock);
    if (elements != NULL) (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
}

FN(void, nativeSetTargetWaterFrames)(JNIEnv *env, jobject self, jlong handle, jint frames) {
    ENGINE->target_water = frames;
}

FN(jint, nativeGetTargetWaterFrames)(JNIEnv *env, jobject self, jlong handle) {
    return ENGINE->target_water;
}

FN(void, nativeSetResampleRatio)(JNIEnv *env, jobject self, jlong handle, jdouble ratio) {
    ENGINE->ratio = ratio;
}

FN(jdouble, nativeGetResampleRatio)(JNIEnv *env, jobject self, jlong handle) {
    return ENGINE->ratio;
}

FN(void, nativeSetGain)(JNIEnv *env, jobject self, jlong handle, jfloat gain) {
    ENGINE->gain = gain;
}

FN(void, nativePlayBeep)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&ENGINE->lock);
    ENGINE->beep_left = BEEP_FRAMES;
    ENGINE->beeps++;
    pthread_mutex_unlock(&ENGINE->lock);
}

FN(void, nativeRequestPrefill)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&ENGINE->lock);
    ENGINE->prefill_active = 1;
    ENGINE->prefill_frames = ENGINE->target_water;
    pthread_mutex_unlock(&ENGINE->lock);
}

FN(jint, nativeSetBufferSizeInBursts)(JNIEnv *env, jobject self, jlong handle, jint bursts) {
    Engine *e = ENGINE;
    e->bursts = bursts < 1 ? 1 : bursts > MAX_BURSTS ? MAX_BURSTS : bursts;
    e->buffer_set_result = 0;
    return e->bursts * BURST;
}

FN(void, nativeResetRing)(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&ENGINE->lock);
    ENGINE->has_timeline = 0;
    ENGINE->prefill_active = 1;
    pthread_mutex_unlock(&ENGINE->lock);
}

FN(void, nativeGetStats)(JNIEnv *env, jobject self, jlong handle, jdoubleArray out) {
    Engine *e = ENGINE;
    double s[STATS] = {0};
    pthread_mutex_lock(&e->lock);
    int64_t w = water(e);
    s[0] = (double) w;
    s[1] = e->target_water;
    s[2] = (double) e->frames_played;
    s[3] = (double) e->underrun_events;
    s[4] = (double) e->underrun_frames;
    s[5] = (double) e->drop_events;
    s[6] = (double) e->drop_frames;
    s[7] = (double) e->silence_filled;
    s[8] = (double) e->resync_events;
    s[9] = RATE;
    s[10] = 2;
    s[11] = BURST;
    s[12] = 1; /* sharing mode: shared */
    s[13] = (e->bursts * BURST + w) * 1000.0 / RATE;
    s[14] = (double) e->generation;
    s[15] = 0;
    s[16] = 0;
    s[17] = (double) e->callbacks;
    s[18] = e->max_gap_ms;
    s[19] = e->ratio;
    s[20] = (double) e->write_head;
    s[21] = RING_FRAMES;
    s[22] = (double) e->overflow_drops;
    s[23] = e->running;
    s[24] = 1.0;
    s[25] = 0;
    s[26] = e->bursts * BURST;
    s[27] = MAX_BURSTS * BURST;
    s[28] = e->requested_exclusive;
    s[29] = e->buffer_set_result;
    s[30] = e->requested_exclusive ? 2 : 1;
    s[31] = 0;
    s[32] = (double) e->prefill_frames;
    s[33] = (double) (e->water_min == INT64_MAX ? w : e->water_min);
    s[34] = BURST;
    s[35] = e->prefill_active;
    s[36] = e->sched_gap_max_ms;
    s[37] = s[38] = s[39] = 0;
    s[40] = -1;
    s[41] = (double) e->read_starve;
    s[42] = (double) (e->water_at_callback_min == INT64_MAX ? 0 : e->water_at_callback_min);
    e->water_min = INT64_MAX;
    e->sched_gap_max_ms = 0;
    pthread_mutex_unlock(&e->lock);
    (*env)->SetDoubleArrayRegion(env, out, 0, STATS, s);
}
