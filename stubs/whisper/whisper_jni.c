/*
 * Stand-in for the app's whisper.cpp JNI library (libwhisper.so), which can't be had: implements
 * com.pelvora.fluent.transcribe.WhisperBridge's native functions and transcribes the samples with
 * Debian's pocketsphinx (US English model), answering in whisper's line format
 * "t0<TAB>t1<TAB>text" with times in centiseconds from the window start.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>
#include <sphinxbase/err.h>

#ifndef MODELDIR
#define MODELDIR "/usr/share/pocketsphinx/model/en-us"
#endif

typedef struct {
    ps_decoder_t *ps;
    cmd_ln_t *config;
    volatile int abort;
} ctx_t;

/* Opens and closes the asset, as the real library reads the model from it; 0 when it is missing. */
static int asset_exists(JNIEnv *env, jobject assets, jstring path) {
    jclass cls = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V");
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_pelvora_fluent_transcribe_WhisperBridge_nativeInitAsset(
        JNIEnv *env, jclass cls, jobject assets, jstring path) {
    if (!asset_exists(env, assets, path)) return 0;
    err_set_logfp(NULL);
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
            "-hmm", MODELDIR "/en-us",
            "-lm", MODELDIR "/en-us.lm.bin",
            "-dict", MODELDIR "/cmudict-en-us.dict",
            NULL);
    if (config == NULL) return 0;
    ps_decoder_t *ps = ps_init(config);
    if (ps == NULL) {
        cmd_ln_free_r(config);
        return 0;
    }
    ctx_t *ctx = calloc(1, sizeof(ctx_t));
    ctx->ps = ps;
    ctx->config = config;
    return (jlong) (intptr_t) ctx;
}

/* Appends "t0\tt1\ttext" lines; words closer than 0.3 s share a line. */
static void append(char **out, size_t *len, size_t *cap, const char *s) {
    size_t n = strlen(s);
    if (*len + n + 1 > *cap) {
        *cap = (*len + n + 1) * 2;
        *out = realloc(*out, *cap);
    }
    memcpy(*out + *len, s, n + 1);
    *len += n;
}

JNIEXPORT jstring JNICALL Java_com_pelvora_fluent_transcribe_WhisperBridge_nativeTranscribeSegments(
        JNIEnv *env, jclass cls, jlong handle, jfloatArray samples, jstring language, jstring prompt, jint threads) {
    ctx_t *ctx = (ctx_t *) (intptr_t) handle;
    if (ctx == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, samples);
    jfloat *f = (*env)->GetFloatArrayElements(env, samples, NULL);
    int16 *pcm = malloc(sizeof(int16) * (n > 0 ? n : 1));
    for (jsize i = 0; i < n; i++) {
        float v = f[i] * 32767.0f;
        pcm[i] = (int16) (v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : v);
    }
    (*env)->ReleaseFloatArrayElements(env, samples, f, JNI_ABORT);

    ps_start_utt(ctx->ps);
    for (jsize off = 0; off < n && !ctx->abort; off += 4096) {
        ps_process_raw(ctx->ps, pcm + off, (n - off) < 4096 ? (size_t) (n - off) : 4096, FALSE, FALSE);
    }
    ps_end_utt(ctx->ps);
    free(pcm);
    if (ctx->abort) return NULL;

    char *out = calloc(1, 64);
    size_t len = 0, cap = 64;
    char line[1024] = "";
    int start = -1, end = -1, base = -1;
    for (ps_seg_t *seg = ps_seg_iter(ctx->ps); seg != NULL; seg = ps_seg_next(seg)) {
        const char *word = ps_seg_word(seg);
        int sf, ef;
        ps_seg_frames(seg, &sf, &ef);
        /* The decoder counts frames across utterances: its first segment (<s>) marks this window's start. */
        if (base < 0) base = sf;
        sf -= base;
        ef -= base;
        if (word[0] == '<' || word[0] == '[') continue; /* silence and fillers */
        char w[256];
        snprintf(w, sizeof w, "%s", word);
        char *alt = strchr(w, '(');
        if (alt != NULL) *alt = '\0'; /* "word(2)" is an alternate pronunciation */
        if (start >= 0 && sf - end > 30) {
            char buf[1100];
            snprintf(buf, sizeof buf, "%d\t%d\t%s\n", start, end, line);
            append(&out, &len, &cap, buf);
            start = -1;
        }
        if (start < 0) {
            start = sf;
            line[0] = '\0';
        } else if (strlen(line) + 1 < sizeof line) {
            strcat(line, " ");
        }
        strncat(line, w, sizeof line - strlen(line) - 1);
        end = ef;
    }
    if (start >= 0) {
        char buf[1100];
        snprintf(buf, sizeof buf, "%d\t%d\t%s\n", start, end, line);
        append(&out, &len, &cap, buf);
    }
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_pelvora_fluent_transcribe_WhisperBridge_nativeAbort(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) ((ctx_t *) (intptr_t) handle)->abort = 1;
}

JNIEXPORT void JNICALL Java_com_pelvora_fluent_transcribe_WhisperBridge_nativeResetAbort(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) ((ctx_t *) (intptr_t) handle)->abort = 0;
}

JNIEXPORT void JNICALL Java_com_pelvora_fluent_transcribe_WhisperBridge_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    ctx_t *ctx = (ctx_t *) (intptr_t) handle;
    if (ctx == NULL) return;
    ps_free(ctx->ps);
    cmd_ln_free_r(ctx->config);
    free(ctx);
}
