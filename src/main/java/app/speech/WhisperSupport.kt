package app.speech

import android.content.Context
import android.content.res.AssetManager
import app.correction.ModelStatus
import app.device.CpuFeatures
import com.pelvora.fluent.transcribe.WhisperBridge
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One shared whisper.cpp context, held as a native handle. [scheduleNativeFree]
 * releases it after a one-minute delay.
 */
object WhisperSupport {
    val lock = ReentrantLock()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The pending delayed free; a pass cancels it while it holds the context. */
    var modelJob: Job? = null

    /** Threads per whisper pass: the cores, at most four. */
    val threadCount: Lazy<Int> = lazy { Runtime.getRuntime().availableProcessors().coerceIn(1, 4) }

    /** Everything whisper.cpp could need to run here, checked in order: CPU
     *  capability, the native library, then the model asset. Safe to call
     *  repeatedly — the asset probe opens and closes the stream. */
    fun checkStatus(context: Context): ModelStatus {
        // An unreadable cpuinfo gives an empty string, and CpuFeatures decides what that means.
        val cpu = runCatching { File("/proc/cpuinfo").readText() }.getOrDefault("")

        if (!CpuFeatures.isSupported(cpu)) return ModelStatus.UNSUPPORTED_CPU
        if (!WhisperBridge.libraryLoaded.value) return ModelStatus.NO_LIBRARY

        val modelPresent = runCatching {
            // Opening the stream proves the asset exists, and use closes it at once; any exception
            // counts as no model.
            context.assets.open("models/ggml-base-q5_1.bin", AssetManager.ACCESS_STREAMING).use { }
            true
        }.isSuccess

        return if (modelPresent) ModelStatus.READY else ModelStatus.NO_MODEL
    }

    /**
     * Keeps only the lowercase language, e.g. "EN-us" becomes "en"; blank or "auto" stays "auto".
     */
    fun normalizeSetting(setting: String): String =
        if (setting.isBlank() || setting == "auto") "auto" else setting.substringBefore('-').lowercase(Locale.ROOT)

    /** Free the shared native context when the idle window lapses. */
    fun scheduleNativeFree() {
        modelJob = scope.launch {
            delay(60 * 1_000L)
            // Freed and zeroed under the lock, so this path frees a handle at most once and later
            // readers see zero. A timer cancelled while it waited for the lock frees nothing.
            lock.withLock {
                if (isActive && nativeContext != 0L) {
                    WhisperBridge.nativeFree(nativeContext)
                    nativeContext = 0L
                }
            }
        }
    }

    /**
     * Zero means no native context is held.
     */
    @Volatile var nativeContext = 0L

    val modelInit by lazy { WhisperBridge.libraryLoaded.value }
}
