package app.speech

import android.content.Context
import android.util.Log
import app.correction.ModelStatus
import com.pelvora.fluent.transcribe.PhononBridge
import app.device.CpuFeatures
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Owns the native Phonon model handle and its lifecycle.
 */
public object PhononManager {
    /** Native handle of the loaded model, or 0 when not loaded. */
    @Volatile
    public var nativeHandle: Long = 0L
    public var loadJob: Job? = null
    public val lock: ReentrantLock = ReentrantLock()
    /**
     * SupervisorJob keeps one failed job from cancelling the whole scope.
     */
    public val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Reports whether on-device transcription can run on this device. */
    public fun getStatus(context: Context): ModelStatus {
        // Check CPU support
        val cpuInfo = try {
            // Any read failure, including a missing file, is caught, so the CPU check still runs.
            File("/proc/cpuinfo").readText()
        } catch (e: Throwable) {
            ""
        }
        // The checks run in the order CPU, model, library, and the first one that fails decides
        // the status.
        if (!CpuFeatures.isSupported(cpuInfo)) {
            return ModelStatus.UNSUPPORTED_CPU
        }

        // Check Phonon model exists
        if (!PhononModelInstaller.isInstalled(context)) {
            return ModelStatus.NO_MODEL
        }

        // Check Phonon library is present
        if (!PhononBridge.libraryAvailable.value) {
            return ModelStatus.NO_LIBRARY
        }

        return ModelStatus.READY
    }

    /** Loads the native model from the installed model directory unless it is already loaded. */
    public fun loadLibrary(context: Context) {
        // A nonzero handle means the model is loaded, so repeated calls do not load it again.
        if (nativeHandle != 0L) return // already loaded
        val started = System.currentTimeMillis()
        val modelDir = PhononModelInstaller.modelDir(context).absolutePath
        // If this returns 0 the handle stays 0, and the next call tries again.
        nativeHandle = PhononBridge.nativeLoad(modelDir, 0)
        Log.i("Fluent", "Phonon loaded=${nativeHandle != 0L} in ${System.currentTimeMillis() - started} ms")
    }

    /** Hot-reload the native model after it has been (re)installed. */
    public fun reload(context: Context) {
        // Nothing happens unless the CPU, model and library checks all pass.
        if (getStatus(context) != ModelStatus.READY) return
        // Holding the lock keeps reload and unload from interleaving.
        lock.lock()
        try {
            loadJob?.cancel(null)
            // The model loaded before the reinstall is freed, so loadLibrary loads the new one.
            unload()
            loadLibrary(context)
            launchLoad()
        } finally {
            lock.unlock()
        }
    }

    /** Free the native model, used when the user deletes the model from storage. */
    public fun unload() {
        lock.lock()
        try {
            loadJob?.cancel(null)
            if (nativeHandle != 0L) {
                PhononBridge.nativeFree(nativeHandle)
            }
            // The handle is reset after freeing, so the freed handle is never passed on again and
            // loadLibrary will load afresh.
            nativeHandle = 0L
        } finally {
            lock.unlock()
        }
    }

    /** Replaces the background job that runs after the model has been (re)loaded. */
    public fun launchLoad() {
        // Cancelling the previous job first leaves at most one job from this method running.
        loadJob?.cancel(null)
        loadJob = scope.launch {
            if (nativeHandle != 0L) {
                Log.d("Fluent", "Phonon model loaded successfully")
            }
        }
    }
}
