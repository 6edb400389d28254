package app.speech

import android.content.Context
import android.os.PowerManager
import app.core.util.OfflineTranscriber
import com.pelvora.fluent.transcribe.WhisperBridge

/**
 * One transcription session over the shared whisper.cpp context. [abort] cancels it
 * mid-dictation.
 */
class Transcriber(
    context: Context,
    language: String,
    prompt: String?,
    private val listener: TranscriptUpdateLambda,
) {
    companion object

    private val appContext = context.applicationContext

    private var recordingWorker: Thread? = null
    @Volatile private var running = false
    // Armed by [abort].
    @Volatile private var aborted = false
    private val engine = LiveTranscriber(OfflineTranscriber(this, language), prompt)
    private val powerManager = appContext.getSystemService(PowerManager::class.java)
    @Volatile private var transcript = ""
    @Volatile private var ready = true

    /** Abort immediately, mid-dictation. Marks the session stopped, aborts any
     *  running whisper.cpp call on the shared native context and interrupts the
     *  worker thread. Returns without waiting. */
    fun abort() {
        // Both flags are volatile, so the worker thread sees them without taking a lock.
        aborted = true
        running = false
        // Flipped while holding the engine's lock so in-flight work sees it.
        synchronized(engine.lock) { engine.stopped = true }

        // Read the volatile handle once so the zero check and the abort call use the same value;
        // zero means no context is loaded.
        val nativeContext = WhisperSupport.nativeContext
        if (nativeContext != 0L) WhisperBridge.nativeAbort(nativeContext)

        // Safe call: no worker thread may have been started yet.
        recordingWorker?.interrupt()
    }
}
