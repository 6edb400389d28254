package com.pelvora.fluent.transcribe

import android.content.res.AssetManager

/** JNI entry points of the whisper native library (`libwhisper.so`). */
object WhisperBridge {
    /** Whether the native library could be loaded; tried once. */
    val libraryLoaded: Lazy<Boolean> = lazy { runCatching { System.loadLibrary("whisper") }.isSuccess }

    /** Loads the model asset at [path]; returns a context handle, or 0 on failure. */
    @JvmStatic external fun nativeInitAsset(assets: AssetManager, path: String): Long

    /** One pass over 16 kHz mono [samples]: lines of `t0\tt1\ttext` (centiseconds), or null. */
    @JvmStatic external fun nativeTranscribeSegments(context: Long, samples: FloatArray, language: String, prompt: String, threads: Int): String?

    @JvmStatic external fun nativeAbort(context: Long)

    @JvmStatic external fun nativeResetAbort(context: Long)

    @JvmStatic external fun nativeFree(context: Long)
}
