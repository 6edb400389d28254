package com.pelvora.fluent.transcribe

/** JNI entry points of the Phonon runtime (`libphonon.so`). */
object PhononBridge {
    /** Whether the native library could be loaded; tried once. */
    val libraryAvailable: Lazy<Boolean> = lazy { runCatching { System.loadLibrary("phonon") }.isSuccess }

    /** Loads the model directory; returns a handle, or 0 on failure. */
    @JvmStatic external fun nativeLoad(modelDir: String, flags: Int): Long

    @JvmStatic external fun nativeFree(handle: Long)
}
