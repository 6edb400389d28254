/*
 * Stand-in for the Phonon runtime's JNI library (libphonon.so), which can't be had: implements
 * com.pelvora.fluent.transcribe.PhononBridge's native functions. nativeLoad loads a model
 * directory holding the files the installer checks (a non-empty model.fermion and config.json)
 * into memory and returns a handle to it; nativeFree releases it. It recognizes nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    char *weights;
    long size;
} model_t;

static char *read_file(const char *dir, const char *name, long *size) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    rewind(f);
    char *data = malloc(*size > 0 ? *size : 1);
    if (fread(data, 1, *size, f) != (size_t) *size) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

JNIEXPORT jlong JNICALL Java_com_pelvora_fluent_transcribe_PhononBridge_nativeLoad(
        JNIEnv *env, jclass cls, jstring modelDir, jint flags) {
    const char *dir = (*env)->GetStringUTFChars(env, modelDir, NULL);
    long configSize = 0, size = 0;
    char *config = read_file(dir, "config.json", &configSize);
    char *weights = read_file(dir, "model.fermion", &size);
    (*env)->ReleaseStringUTFChars(env, modelDir, dir);
    int missing = config == NULL || weights == NULL || size <= 0;
    free(config);
    if (missing) {
        free(weights);
        return 0;
    }
    model_t *model = malloc(sizeof(model_t));
    model->weights = weights;
    model->size = size;
    return (jlong) (intptr_t) model;
}

JNIEXPORT void JNICALL Java_com_pelvora_fluent_transcribe_PhononBridge_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    model_t *model = (model_t *) (intptr_t) handle;
    if (model == NULL) return;
    free(model->weights);
    free(model);
}
