/*
 * Runs one dictation turn on an on-device SpeechRecognizer that may span several listening
 * sessions, gathering text in a DictationBuffer and handing it to the DictationEngine once at the
 * end. startListening sets LISTENING; when a session ends, onSessionEnded restarts it after 60 ms,
 * reports a pause, or finishes, depending on state. finish and fail each run at most once, moving
 * to DONE, clearing every pending main-thread post and destroying the recognizer. finish then logs
 * timings from the shared SpeechTiming metrics and formats the text on the engine's scope, while
 * fail hands the error to the engine.
 */
package app.speech

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.util.Log
import app.core.RecognitionProviders
import app.correction.DictationBuffer
import app.correction.EngineType
import app.correction.MetricsStatus
import app.correction.SpeechTiming
import app.diagnostics.DictationDiagnostics
import app.live.RecognizerCallbacks
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One phone-local dictation turn, driven by a single on-device [SpeechRecognizer].
 *
 * Each [startListening] call is its own listening session; text is accumulated
 * across sessions and delivered once, when the turn finishes.
 */
internal class OfflineRecognizer(
    context: Context,
    val languageTag: String,
    private val biasingStrings: ArrayList<String>,
    @JvmField val callbacks: RecognizerCallbacks,
) {
    /**
     * Set to null by destroyRecognizer; startListening returns ErrorState(-1) while it is null.
     */
    var recognizer: SpeechRecognizer? = null
    var recognizerIntent: Intent? = null
    /**
     * True only between a start and the end of that session; onSessionEnded ignores end events
     * while it is false.
     */
    var listening = false
    /** Restarts after a busy recognizer, and after any other error; a result resets both. */
    var busyRetries = 0
    var errorRetries = 0
    /**
     * Must be assigned before startListening, onSessionEnded or finish run, or reading it throws.
     */
    lateinit var metrics: SpeechTiming

    val appContext: Context = context.applicationContext
    /**
     * Restart and pause-timeout tasks are posted here; finish, fail and cancel drop all of them
     * with removeCallbacksAndMessages(null).
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Accumulates text across sessions; onPaused and finish read it without clearing it.
     */
    @JvmField val transcript = DictationBuffer()
    @JvmField var state = RecognizerState.IDLE

    /** Adds the segmented-session extras to the recognizer intent. */
    var segmentedSession = true

    /** Selected speech recognition provider, reported in the turn logs. */
    private val provider =
        RecognitionProviders.selected(appContext).ifBlank {
            // Falls back to the first installed provider, else an empty string, which the
            // log shows as "unknown" and the summary omits.
            RecognitionProviders.installed(appContext).firstOrNull().orEmpty()
        }

    /**
     * Runnables bound to this instance; restartTask is the one onSessionEnded posts to start the
     * next session.
     */
    val restartTask = RecognizerTimeoutTask(this, 0)
    val watchdogTask = RecognizerTimeoutTask(this, 1)
    val pauseTimeoutTask = RecognizerTimeoutTask(this, 2)
    val listener = RecognizerListener(this)

    /** Called when a listening session has ended; moves the turn on by its state. */
    fun onSessionEnded() {
        // A repeated end callback for the same session therefore cannot schedule two restarts or
        // finish twice.
        if (!listening) return
        listening = false
        when (state) {
            RecognizerState.LISTENING -> {
                metrics.restarts++
                state = RecognizerState.RESTARTING
                // The 60 ms delay separates the ended session from the next startListening call.
                mainHandler.postDelayed(restartTask, 60L)
            }
            RecognizerState.PAUSING -> {
                // The session ended on its own, so the pending pause timeout is no longer needed.
                mainHandler.removeCallbacks(pauseTimeoutTask)
                state = RecognizerState.PAUSED
                callbacks.onPaused(transcript.read())
            }
            RecognizerState.STOPPING -> finish()
            else -> Unit
        }
    }

    /** Starts a listening session; returns null on success, else the failure. */
    fun startListening(firstStart: Boolean): StartResult? {
        // Without a recognizer, state is left unchanged.
        val rec = recognizer ?: return ErrorState(-1)
        state = RecognizerState.LISTENING
        // Set before the platform call so the session's end is accepted by onSessionEnded.
        listening = true
        if (firstStart) {
            // Recorded only on the first start, so sinceStart measures from the turn's start
            // rather than from a restart.
            metrics.startedMs = SystemClock.elapsedRealtime()
        }
        return try {
            rec.startListening(recognizerIntent)
            null
        } catch (e: Throwable) {
            Log.w("FluentOffline", "startListening threw", e)
            listening = false
            // A failure on the first start is reported as Unavailable; a failed restart becomes
            // ErrorState(-2).
            if (firstStart) {
                UnavailableState("the on-device speech recognizer refused to start")
            } else {
                ErrorState(-2)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun buildIntent(): Intent {
        val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
        // Each value's runtime type picks the putExtra overload in the loop below; values of any
        // other type are skipped.
        val extras = LinkedHashMap<String, Any>()
        extras["android.speech.extra.LANGUAGE"] = languageTag
        extras["android.speech.extra.LANGUAGE_MODEL"] = "free_form"
        extras["android.speech.extra.PARTIAL_RESULTS"] = true
        extras["android.speech.extra.ENABLE_FORMATTING"] = "quality"
        extras["android.speech.extra.HIDE_PARTIAL_TRAILING_PUNCTUATION"] = true
        if (segmentedSession) {
            // The segmented-session extra names the silence-length key, which is set to 1200 ms of
            // silence.
            extras["android.speech.extra.SEGMENTED_SESSION"] =
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS"
            extras["android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS"] = 1200L
        }
        if (biasingStrings.isNotEmpty()) {
            // A copy is stored, so later changes to biasingStrings do not reach the intent.
            extras["android.speech.extra.BIASING_STRINGS"] = ArrayList(biasingStrings)
        }
        for ((key, value) in extras) {
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is ArrayList<*> -> intent.putStringArrayListExtra(key, value as ArrayList<String>)
            }
        }
        return intent
    }

    /**
     * Stop: the session ends with its final result; 3 s later the watchdog finishes with the last
     * guess. Between sessions or while paused it finishes at once.
     */
    fun stop() {
        if (state == RecognizerState.DONE) return
        metrics.stopAtMs = SystemClock.elapsedRealtime()
        mainHandler.removeCallbacks(restartTask)
        state = RecognizerState.STOPPING
        if (!listening) {
            finish()
            return
        }
        runCatching { recognizer?.stopListening() }
        mainHandler.postDelayed(watchdogTask, 3000L)
    }

    /** Pause: the session ends with its result, then the turn waits in PAUSED for [resume]. */
    fun pause() {
        if (state != RecognizerState.LISTENING && state != RecognizerState.RESTARTING) return
        mainHandler.removeCallbacks(restartTask)
        state = RecognizerState.PAUSING
        if (!listening) {
            pauseTimeoutTask.run()
            return
        }
        runCatching { recognizer?.stopListening() }
        mainHandler.postDelayed(pauseTimeoutTask, 3000L)
    }

    fun resume() {
        // Resumed before the pausing session ended: its end restarts listening, as any end does.
        if (state == RecognizerState.PAUSING) {
            mainHandler.removeCallbacks(pauseTimeoutTask)
            state = RecognizerState.LISTENING
            return
        }
        if (state != RecognizerState.PAUSED) return
        startListening(false)?.let(::fail)
    }

    fun cancel() {
        // Unlike finish, nothing is logged or delivered; the DONE state makes later finish or fail
        // calls return early.
        state = RecognizerState.DONE
        mainHandler.removeCallbacksAndMessages(null)
        // runCatching lets destroyRecognizer run even if cancel throws.
        runCatching { recognizer?.cancel() }
        destroyRecognizer()
    }

    fun destroyRecognizer() {
        runCatching { recognizer?.destroy() }
        recognizer = null
    }

    fun fail(error: StartResult) {
        if (state == RecognizerState.DONE) return
        state = RecognizerState.DONE
        mainHandler.removeCallbacksAndMessages(null)
        runCatching { recognizer?.cancel() }
        destroyRecognizer()
        Log.w("FluentOffline", "phone recognizer failed: $error")
        // Throws ClassCastException if callbacks.engine is any other type.
        val engine = callbacks.engine as DictationEngine
        engine.cancelPendingJob()
        engine.phoneRecognizer = null
        engine.handleRecognizerError(error)
    }

    /** Time from the start of listening to [atMs], or -1 when [atMs] is unset. */
    private fun sinceStart(atMs: Long): Long =
        if (atMs > 0L) atMs - metrics.startedMs else -1L

    fun finish() {
        if (state == RecognizerState.DONE) return
        state = RecognizerState.DONE
        mainHandler.removeCallbacksAndMessages(null)

        // Flushed before the transcript is read below, so buffered text is included in the result.
        transcript.flushPending()

        metrics.endTimeMs = SystemClock.elapsedRealtime()
        // Published through the @Volatile companion field so other threads can read the last end
        // time.
        lastEndTimeMillis = metrics.endTimeMs
        destroyRecognizer()

        val engineName = provider.ifBlank { "unknown" }
        val temperature = if (metrics.coldStart) "COLD" else "warm"
        // For example, stopAtMs 10000 and endTimeMs 11250 give 1250; an unset stop (0) or an end
        // before the stop gives -1.
        val stopToFinalMs =
            if (metrics.stopAtMs > 0L && metrics.endTimeMs >= metrics.stopAtMs) {
                metrics.endTimeMs - metrics.stopAtMs
            } else {
                -1L
            }
        // sinceStart turns absolute times into offsets: listenStartMs 5000 and readyAtMs 5400 give
        // 400, and an unset 0 gives -1.
        Log.i(
            "FluentOffline",
            String.format(
                Locale.US,
                "phone turn: provider=%s locale=%s %s ready=%s " +
                    "firstPartial=%s stopToFinal=%s restarts=%d " +
                    "segmentsHonored=%s partials=%s " +
                    "rms=%s(count=%d,maxGap=%dms)",
                engineName,
                metrics.localeTag,
                temperature,
                SpeechTiming.formatSeconds(sinceStart(metrics.readyMs)),
                SpeechTiming.formatSeconds(sinceStart(metrics.firstVoiceMs)),
                SpeechTiming.formatSeconds(stopToFinalMs),
                metrics.restarts,
                (metrics.segmentCount > 0).toString(),
                metrics.partialsSeen,
                metrics.rmsCount > 0,
                metrics.rmsCount,
                metrics.rmsMaxGapMs,
            ),
        )
        DictationDiagnostics.lastOfflineSummary = String.format(
            Locale.US,
            "Last offline dictation (phone recognizer, %s, %s start): " +
                "first words %s, text %s after Stop%s",
            metrics.localeTag,
            if (metrics.coldStart) "cold" else "warm",
            SpeechTiming.formatSeconds(sinceStart(metrics.firstVoiceMs)),
            SpeechTiming.formatSeconds(stopToFinalMs),
            if (provider.isBlank()) "" else " [$provider]",
        )
        val raw = transcript.read().trim()
        val engine = callbacks.engine as DictationEngine
        engine.cancelPendingJob()
        engine.phoneRecognizer = null
        // Read before the coroutine launches, so the duration is taken at finish time.
        val durationMs = engine.activeDurationMs()
        // finish returns at once; formatting and delivery run later on the engine's scope.
        engine.scope.launch {
            if (raw.isBlank()) {
                // Nothing was heard: report an empty result instead of formatting.
                engine.publish(DictationFailed(MetricsStatus.EMPTY))
            } else {
                engine.formatAndDeliver(raw, durationMs, EngineType.PHONE)
            }
        }
    }

    companion object {
        @Volatile
        var lastEndTimeMillis = 0L
    }
}
