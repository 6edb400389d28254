package app.core.util

import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.pelvora.fluent.transcribe.WhisperBridge
import app.correction.ModelStatus
import app.correction.Segment
import app.speech.Transcriber
import app.speech.WhisperSupport
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs a task on an executor for a completer, or an offline whisper pass for a recogniser. */
class OfflineTranscriber(
    val target: Any?,
    val argument: Any?,
) : CallbackToFutureAdapter.Resolver<Any?> {
    constructor(executor: Executor, task: () -> Any?) : this(executor as Any, task as Any)

    @Suppress("UNCHECKED_CAST")
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val executor = target as Executor
        val task = argument as () -> Any?
        // The same flag goes to the cancellation listener and to the task.
        val cancelled = AtomicBoolean(false)
        completer.addCancellationListener({ cancelled.set(true) }, Runnable::run)
        executor.execute {
            if (!cancelled.get()) {
                try {
                    completer.set(task())
                } catch (t: Throwable) {
                    completer.setException(t)
                }
            }
        }
        return Unit
    }

    /**
     * Runs one whisper pass over [samples] while holding the model lock, loading the model first
     * when needed. Returns the parsed segments, or null when the model isn't ready or the pass fails.
     */
    fun transcribeSegments(
        samples: FloatArray,
        prompt: String,
    ): List<Segment>? {
        val recognizer = target as Transcriber
        val language = argument as String
        val appContext = recognizer.appContext
        val lock = WhisperSupport.lock
        var segments: List<Segment>? = null
        // The model pointer is checked, loaded and used only while the lock is held.
        lock.lock()
        try {
            // Runs before the pointer is read; scheduleRelease in the finally follows every pass,
            // including the early return and failures.
            WhisperSupport.modelJob?.cancel()
            try {
                // 0 means no model is loaded; it is loaded only once checkStatus reports READY.
                if (WhisperSupport.nativeContext == 0L) {
                    if (WhisperSupport.checkStatus(appContext) !== ModelStatus.READY) {
                        return null
                    }
                    val assets = appContext.applicationContext.assets
                    WhisperSupport.nativeContext = WhisperBridge.nativeInitAsset(assets, "models/ggml-base-q5_1.bin")
                }
                // Checked again so a failed init, which leaves the pointer at 0, returns null
                // instead of running a pass.
                if (WhisperSupport.nativeContext != 0L) {
                    val raw =
                        WhisperBridge.nativeTranscribeSegments(
                            WhisperSupport.nativeContext,
                            samples,
                            WhisperSupport.normalizeSetting(language),
                            prompt,
                            WhisperSupport.threadCount.value,
                        )
                    if (raw != null) {
                        segments = raw.lineSequence().mapNotNull(Segment::parseLine).toList()
                    }
                }
            } catch (th: Throwable) {
                // Any failure is logged and swallowed, and the result is null.
                Log.e("Fluent", "Offline streaming pass failed", th)
            } finally {
                WhisperSupport.scheduleNativeFree()
            }
        } finally {
            lock.unlock()
        }
        return segments
    }
}
