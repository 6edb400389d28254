package app.core.util

import android.util.Log
import com.pelvora.fluent.transcribe.WhisperBridge
import app.correction.LambdaTable
import app.correction.ModelStatus
import speech.OfflineRecognizer
import app.speech.WhisperSupport
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs a task on an executor for a completer, or an offline whisper pass for a recogniser. */
class OfflineTranscriber(
    val target: Any?,
    val argument: Any?,
) : g3.j_2 {
    constructor(executor: Executor, task: j8.a_2) : this(executor as Any, task as Any)

    override fun a(completer: g3.i_2): Any? {
        val executor = target as Executor
        val task = argument as j8.a_2
        // The same flag goes to the listener added on completer.c and to the task; with no
        // completer.c, no listener is added but the task still runs.
        val cancelled = AtomicBoolean(false)
        completer.c?.b(androidx.lifecycle.h0_2(9, cancelled), k5.k_2.INSTANCE)
        executor
            .execute(i0.f_2(cancelled, completer, task))
        return Unit
    }

    /**
     * Runs one whisper pass over [samples] while holding the model lock, loading the model first
     * when needed. Returns the parsed segments, or null when the model isn't ready or the pass fails.
     */
    fun transcribeSegments(
        samples: FloatArray,
        prompt: String,
    ): List<*>? {
        val recognizer = target as OfflineRecognizer
        val language = argument as String
        val appContext = recognizer.appContext
        val lock = WhisperSupport.lock
        var segments: List<*>? = null
        // The model pointer is checked, loaded and used only while the lock is held.
        lock.lock()
        try {
            // Runs before the pointer is read; scheduleRelease in the finally follows every pass,
            // including the early return and failures.
            WhisperSupport.releaseJob?.c(null)
            try {
                // 0 means no model is loaded; it is loaded only once checkStatus reports READY.
                if (WhisperSupport.contextPtr == 0L) {
                    if (WhisperSupport.checkStatus(appContext) !== ModelStatus.READY) {
                        return null
                    }
                    val assets = appContext.applicationContext.assets
                    WhisperSupport.contextPtr = WhisperBridge.nativeInitAsset(assets, "models/ggml-base-q5_1.bin")
                }
                // Checked again so a failed init, which leaves the pointer at 0, returns null
                // instead of running a pass.
                if (WhisperSupport.contextPtr != 0L) {
                    val raw =
                        WhisperBridge.nativeTranscribeSegments(
                            WhisperSupport.contextPtr,
                            samples,
                            WhisperSupport.normalizeSetting(language),
                            prompt,
                            WhisperSupport.threadCount.value,
                        )
                    if (raw != null) {
                        val lines = h8.k_2(3, raw)
                        val lambdaTable = LambdaTable(20)
                        val mapped = h8.g_2(lines, lambdaTable)
                        val filter = q2.x_2(11)
                        segments = q8.j_2.b0(q8.g_2(mapped, false, filter))
                    }
                }
            } catch (th: Throwable) {
                // Any failure is logged and swallowed, and the result is null.
                Log.e("Fluent", "Offline streaming pass failed", th)
            } finally {
                WhisperSupport.scheduleRelease()
            }
        } finally {
            lock.unlock()
        }
        return segments
    }
}
