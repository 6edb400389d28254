package app.speech

import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.core.util.OfflineTranscriber
import app.correction.ModelStatus
import app.diagnostics.DictationDiagnostics
import com.pelvora.fluent.transcribe.WhisperBridge
import java.util.Locale
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

    val appContext: Context = context.applicationContext

    private var recordingWorker: Thread? = null
    @Volatile private var running = false
    // Armed by [abort].
    @Volatile private var aborted = false
    val engine = LiveTranscriber(OfflineTranscriber(this, language), prompt)
    private val powerManager = appContext.getSystemService(PowerManager::class.java)
    @Volatile private var transcript = ""
    /** False once the worker found the model unusable. */
    @Volatile var ready = true
        private set

    /** Starts the worker thread that runs streaming passes while the session records. */
    fun start() {
        running = true
        recordingWorker = Thread(::runWorker, "FluentOffline").also { it.start() }
    }

    /** Adds [length] bytes of 16 kHz mono 16-bit little-endian PCM from the microphone. */
    fun append(pcm: ByteArray, length: Int = pcm.size) {
        val samples = FloatArray(length / 2) {
            ((pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8)) / 32768f
        }
        engine.append(samples)
    }

    /** Loads the model and keeps running passes while the session is active. */
    private fun runWorker() {
        var lastPowerCheck = 0L
        // When the model is not READY, nothing is loaded and the worker ends.
        if (WhisperSupport.checkStatus(appContext) == ModelStatus.READY) {
            WhisperSupport.lock.withLock {
                WhisperSupport.modelJob?.cancel()
                // Created only when none is held, so later sessions reuse the one already loaded.
                if (WhisperSupport.nativeContext == 0L) {
                    WhisperSupport.nativeContext =
                        WhisperBridge.nativeInitAsset(appContext.assets, "models/ggml-base-q5_1.bin")
                }
                if (WhisperSupport.nativeContext != 0L) {
                    WhisperBridge.nativeResetAbort(WhisperSupport.nativeContext)
                }
                WhisperSupport.scheduleNativeFree()
                ready = WhisperSupport.nativeContext != 0L
            }
        } else {
            ready = false
        }
        if (!ready) return
        while (running) {
            val now = System.currentTimeMillis()
            // Re-check power saving and thermal state at most every two seconds.
            if (now - lastPowerCheck > 2000L) {
                val throttled = powerManager?.isPowerSaveMode == true ||
                    (powerManager?.currentThermalStatus ?: 0) >= PowerManager.THERMAL_STATUS_MODERATE
                synchronized(engine.lock) { engine.lowPowerMode = throttled }
                lastPowerCheck = now
            }
            // A failed pass backs off 40 ms and retries rather than ending the worker.
            val passed = try {
                engine.runPass()
            } catch (e: Throwable) {
                Log.e("FluentOffline", "pass failed", e)
                false
            }
            if (passed) {
                val text = synchronized(engine.lock) { engine.segmenter.fullText }
                // Only a changed transcript is delivered.
                if (text != transcript) {
                    transcript = text
                    listener(text)
                }
                Log.i("FluentOffline", "pass ${engine.passCount}: ${engine.lastPassMillis} ms")
                continue
            }
            try {
                Thread.sleep(40L)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    /**
     * Stops the session: aborts a running pass that can't cover the last speech, waits for the
     * worker (at most 15 s), runs a final pass over uncommitted speech and returns the text with
     * its stats. [stopTime] is the stop time on [LiveTranscriber.clock].
     */
    suspend fun stop(stopTime: Long): TranscriptText = withContext(Dispatchers.IO) {
        val pendingSince = synchronized(engine.lock) {
            engine.stopped = true
            engine.pendingSince
        }
        running = false
        if (pendingSince >= 0L) {
            // The cover tolerance (150 ms) of 16 kHz audio past the pending point.
            val caughtUp = synchronized(engine.lock) { engine.ringBuffer.speechStart <= pendingSince + 16000 * engine.config.coverToleranceMs / 1000 }
            if (!caughtUp) {
                val nativeContext = WhisperSupport.nativeContext
                if (nativeContext != 0L) WhisperBridge.nativeAbort(nativeContext)
            }
        }
        recordingWorker?.join(15000L)
        val nativeContext = WhisperSupport.nativeContext
        // Cleared after the join, so the final pass is not cut short.
        if (nativeContext != 0L) WhisperBridge.nativeResetAbort(nativeContext)
        val needsFinalPass = synchronized(engine.lock) {
            val detector = engine.ringBuffer
            detector.speechMsBetween(engine.segmenter.committedSample, detector.sampleCount) >= engine.config.minSpeechMs &&
                detector.speechStart > engine.lastEmitted + engine.config.coverToleranceMs * 16000 / 1000
        }
        var ranFinalPass = false
        val finalPassMs = if (needsFinalPass) {
            val passStart = engine.clock()
            ranFinalPass = engine.transcribeBuffered(true)
            engine.clock() - passStart
        } else {
            0L
        }
        val (text, audioMs) = synchronized(engine.lock) {
            engine.segmenter.fullText to engine.ringBuffer.sampleCount * 1000 / 16000
        }
        val stopToTextMs = engine.clock() - stopTime
        val stats = DictationStats(audioMs, engine.totalLatency, finalPassMs, stopToTextMs, engine.callCount, ranFinalPass)
        val audioSeconds = audioMs / 1000.0
        DictationDiagnostics.lastSummary = String.format(
            Locale.US,
            "Last offline dictation: %.1fs of audio, %.2fx real time (%d passes), text %.1fs after Stop",
            audioSeconds, stats.realTimeFactor(), engine.callCount, stopToTextMs / 1000.0,
        )
        Log.i(
            "FluentOffline",
            String.format(
                Locale.US,
                "turn: audio %.1fs, decode %.1fs, rtf %.2f, passes %d, final pass %dms (%s), stop->text %dms%s",
                audioSeconds, engine.totalLatency / 1000.0, stats.realTimeFactor(), engine.callCount, finalPassMs,
                if (ranFinalPass) "ran" else "reused last pass", stopToTextMs,
                if (stats.realTimeFactor() > 0.8) " - TOO SLOW: base cannot keep up, try -PofflineModel=tiny-q5_1" else "",
            ),
        )
        TranscriptText(text.trim(), stats)
    }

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
