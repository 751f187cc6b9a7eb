/*
 * Stand-in for the native audio device library "dmt_audio" (the real one drives the phone's
 * microphone and speaker and is not available here). It implements exactly the native methods
 * that com.ixnotec.dragon.toolkit.audio2.nat.NativeAudioImpl declares, so that class loads it
 * unchanged through System.loadLibrary.
 *
 * Recorder: reads 16-bit little-endian PCM from the file named by the environment variable
 * DMT_AUDIO_INPUT, and gives silence when that is unset or at its end. Like a device it runs in
 * real time: a buffer is ready only once its duration has passed since the start.
 * Player: writes the samples it is given to the file named by DMT_AUDIO_OUTPUT when set. Its start
 * time is the time of start(), and it is stalled once everything written has been played out.
 * Times are milliseconds of the monotonic clock.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_ixnotec_dragon_toolkit_audio2_nat_NativeAudioImpl_##name

typedef struct {
    int sample_rate;
    int buffer_ms;
    int buffer_size;
    int running;
    int64_t start_ms;
    int64_t delivered;
    FILE *input;
    jshort *samples;
} recorder_t;

typedef struct {
    int sample_rate;
    int started;
    int64_t start_ms;
    int64_t written;
    FILE *output;
} player_t;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jlong JNICALL FN(audioCreate)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, 1);
}

JNIEXPORT void JNICALL FN(audioDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL FN(recorderCreate)(JNIEnv *env, jclass cls, jlong handle, jint sampleRate, jint latency) {
    if (handle == 0 || sampleRate <= 0) return 0;
    recorder_t *r = calloc(1, sizeof(recorder_t));
    r->sample_rate = sampleRate;
    r->buffer_ms = latency > 40 ? latency / 4 : 10;
    r->buffer_size = (int) ((int64_t) sampleRate * r->buffer_ms / 1000);
    r->samples = malloc((r->buffer_size > 0 ? r->buffer_size : 1) * sizeof(jshort));
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL FN(recorderDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    recorder_t *r = (recorder_t *) (intptr_t) handle;
    if (r == NULL) return;
    if (r->input != NULL) fclose(r->input);
    free(r->samples);
    free(r);
}

JNIEXPORT jint JNICALL FN(recorderStart)(JNIEnv *env, jclass cls, jlong handle) {
    recorder_t *r = (recorder_t *) (intptr_t) handle;
    if (r == NULL) return -1;
    const char *path = getenv("DMT_AUDIO_INPUT");
    if (r->input != NULL) fclose(r->input);
    r->input = (path != NULL && *path) ? fopen(path, "rb") : NULL;
    r->start_ms = now_ms();
    r->delivered = 0;
    r->running = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(recorderStop)(JNIEnv *env, jclass cls, jlong handle) {
    recorder_t *r = (recorder_t *) (intptr_t) handle;
    if (r == NULL) return -1;
    r->running = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(getRecorderBufferSize)(JNIEnv *env, jclass cls, jlong handle) {
    recorder_t *r = (recorder_t *) (intptr_t) handle;
    return r == NULL ? 0 : r->buffer_size;
}

JNIEXPORT jint JNICALL FN(getRecorderBufferDuration)(JNIEnv *env, jclass cls, jlong handle) {
    recorder_t *r = (recorder_t *) (intptr_t) handle;
    return r == NULL ? 0 : r->buffer_ms;
}

/* Fills buffer with the next recorded buffer and returns its start time, or 0 when none is ready. */
JNIEXPORT jint JNICALL FN(recorderRead)(JNIEnv *env, jclass cls, jlong handle, jshortArray buffer) {
    recorder_t *r = (recorder_t *) (intptr_t) handle;
    if (r == NULL || !r->running) return 0;
    int64_t ready = (now_ms() - r->start_ms) / r->buffer_ms;
    if (r->delivered >= ready) return 0;

    int n = (*env)->GetArrayLength(env, buffer);
    if (n > r->buffer_size) n = r->buffer_size;
    jshort *samples = r->samples;
    memset(samples, 0, n * sizeof(jshort));
    if (r->input != NULL) {
        unsigned char bytes[2];
        for (int i = 0; i < n && fread(bytes, 1, 2, r->input) == 2; i++) {
            samples[i] = (jshort) (bytes[0] | (bytes[1] << 8));
        }
    }
    (*env)->SetShortArrayRegion(env, buffer, 0, n, samples);

    jint timestamp = (jint) (r->start_ms + r->delivered * r->buffer_ms);
    r->delivered++;
    return timestamp == 0 ? 1 : timestamp;
}

JNIEXPORT jlong JNICALL FN(playerCreate)(JNIEnv *env, jclass cls, jlong handle, jint sampleRate, jint latency) {
    if (handle == 0 || sampleRate <= 0) return 0;
    player_t *p = calloc(1, sizeof(player_t));
    p->sample_rate = sampleRate;
    const char *path = getenv("DMT_AUDIO_OUTPUT");
    if (path != NULL && *path) {
        p->output = fopen(path, "wb");
        if (p->output == NULL) {
            free(p);
            return 0;
        }
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL FN(playerDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    if (p == NULL) return;
    if (p->output != NULL) fclose(p->output);
    free(p);
}

JNIEXPORT jboolean JNICALL FN(playerHasStartTime)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    return p != NULL && p->started;
}

JNIEXPORT jint JNICALL FN(getPlayerStartTime)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    return p == NULL ? 0 : (jint) p->start_ms;
}

JNIEXPORT jboolean JNICALL FN(playerStart)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    if (p == NULL) return JNI_FALSE;
    p->started = 1;
    p->start_ms = now_ms();
    p->written = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(playerStop)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    if (p == NULL) return JNI_FALSE;
    p->started = 0;
    if (p->output != NULL) fflush(p->output);
    return JNI_TRUE;
}

/* Writes the samples out and returns how many were accepted, or -1 on error. */
JNIEXPORT jint JNICALL FN(playerWrite)(JNIEnv *env, jclass cls, jlong handle, jshortArray buffer) {
    player_t *p = (player_t *) (intptr_t) handle;
    if (p == NULL) return -1;
    int n = (*env)->GetArrayLength(env, buffer);
    jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
    if (p->output != NULL) {
        for (int i = 0; i < n; i++) {
            unsigned char bytes[2] = { (unsigned char) (samples[i] & 0xff), (unsigned char) ((samples[i] >> 8) & 0xff) };
            fwrite(bytes, 1, 2, p->output);
        }
        fflush(p->output);
    }
    (*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);
    p->written += n;
    return n;
}

JNIEXPORT jboolean JNICALL FN(playerStalled)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    if (p == NULL || !p->started) return JNI_FALSE;
    return now_ms() - p->start_ms >= p->written * 1000 / p->sample_rate;
}
