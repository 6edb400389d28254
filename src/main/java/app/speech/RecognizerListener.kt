/*
 * Turns Android SpeechRecognizer callbacks into changes on a shared OfflineRecognizer session.
 * Recognized text flows into session.transcript: partials are merged into its partial part, while
 * final and segment results are committed. After each text change, the whole buffer is republished
 * through session.callbacks. Audio levels update the Listening UI state, and timing and counts are
 * recorded in session.metrics. Errors pick one of three paths: a restart of restartTask on
 * mainHandler after 300 ms, session.finish(), or session.fail(). The busyRetries and errorRetries
 * counters limit restarts, and any recognized text resets them.
 */
package app.speech

import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import app.correction.DictationBuffer

internal class RecognizerListener(val session: OfflineRecognizer) : RecognitionListener {
    override fun onBeginningOfSpeech() {}

    override fun onBufferReceived(buffer: ByteArray?) {} // unused; rmsdB gives the level

    /**
     * The end of a segmented session is handled like any other session end.
     */
    override fun onEndOfSegmentedSession() {
        session.onSessionEnded()
    }

    override fun onEndOfSpeech() {}

    override fun onError(error: Int) {
        val restartRunnable = session.restartTask
        val mainHandler = session.mainHandler
        val accumulated = session.transcript

        Log.i("FluentOffline", "recognizer error $error in state ${session.state}")
        when (error) {
            // No-match and speech-timeout count as a silent pause, not a failure: the partial is
            // dropped, the buffer republished and the session ends normally.
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                -> {
                // Nothing recognized: drop the partial and carry on.
                accumulated.clearPartial()
                session.callbacks.publish(accumulated.text())
                session.onSessionEnded()
                return
            }

            // busyRetries is post-incremented, and only while LISTENING, so values 0, 1 and 2
            // retry and the fourth busy error in a row falls through; recognized text resets it to
            // 0.
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                accumulated.clearPartial()
                // Busy while listening: retry after 300 ms, at most three times.
                if (session.state == RecognizerState.LISTENING && session.busyRetries++ < 3) {
                    session.listening = false
                    session.state = RecognizerState.RESTARTING
                    // RESTARTING marks the restart as pending until restartTask runs 300 ms later.
                    mainHandler.postDelayed(restartRunnable, 300)
                } else if (session.state == RecognizerState.STOPPING) {
                    // Busy while stopping: finish with what has been captured.
                    session.listening = false
                    session.finish()
                } else {
                    // Reached when busy occurs in another state or the retries are used up, so the
                    // take fails with the raw error code.
                    session.fail(ErrorState(error))
                }
                return
            }

            SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
            SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT,
                -> {
                // Service or language problems fail the take only while nothing
                // has been captured; otherwise the take finishes with its words.
                if (accumulated.committed.isEmpty() &&
                    accumulated.partial.isEmpty()
                ) {
                    // The language tag only feeds the failure message.
                    val tag = session.languageTag
                    session.fail(
                        UnavailableState(
                            when (error) {
                                SpeechRecognizer.ERROR_SERVER_DISCONNECTED ->
                                    "the phone's speech service disconnected"

                                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
                                    "$tag is not supported by the phone's on-device recognizer"

                                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                                    "the $tag language pack is not available on this phone"

                                else -> "the phone could not check $tag support"
                            },
                        ),
                    )
                } else {
                    // The partial is not cleared in this branch, so the in-progress words are
                    // still in the buffer when finish() runs.
                    session.listening = false
                    session.finish()
                }
                return
            }

            // A permission error fails at once, without retries, whatever has been captured.
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                session.fail(AndroidPermissionDenied)

            else -> {
                // Other errors: restart while listening (at most three times);
                // fail when nothing was captured, otherwise finish with it.
                accumulated.clearPartial()
                // Same rule as the busy case, counted separately in errorRetries: three delayed
                // restarts while listening.
                if (session.state == RecognizerState.LISTENING && session.errorRetries++ < 3) {
                    session.listening = false
                    session.state = RecognizerState.RESTARTING
                    mainHandler.postDelayed(restartRunnable, 300)
                } else if (accumulated.committed.isEmpty() &&
                    accumulated.partial.isEmpty() &&
                    session.state != RecognizerState.STOPPING
                ) {
                    // Reached when no restart is allowed, nothing was captured and the user is not
                    // stopping.
                    session.fail(ErrorState(error))
                } else {
                    session.listening = false
                    // A stop in progress, or any captured text, ends the take with its words
                    // instead of an error.
                    session.finish()
                }
                return
            }
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}

    override fun onPartialResults(partialResults: Bundle?) {
        val dictationBuffer = session.transcript
        val callbacks = session.callbacks
        val latest =
            DictationBuffer.bestHypothesis(
                partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
            )
        // Returning here also skips the metrics and retry resets, so empty partials don't count as
        // speech.
        if (latest.isEmpty()) return // ignore empty partials (don't clobber the line)

        val metrics = session.metrics
        // Zero means unset, so only the first partial's time is kept.
        if (metrics.firstVoiceMs == 0L) {
            metrics.firstVoiceMs = SystemClock.elapsedRealtime()
        }
        metrics.partialsSeen = true
        // Words arriving show that the recognizer works, so both retry budgets start over.
        session.busyRetries = 0
        session.errorRetries = 0
        // Without any RMS frames, show a fixed level while words arrive.
        if (metrics.rmsCount <= 0) {
            val uiState = callbacks.engine.uiState
            val value = uiState.value
            // Only the Listening state is changed; any other UI state is left as it is.
            if (value is Listening) {
                uiState.value = value.copy(level = 0.55f, levelAtMs = SystemClock.uptimeMillis())
            }
        }
        val trimmed = latest.trim()
        if (trimmed.isNotEmpty()) {
            // The merged value replaces only the partial; committed text changes only through
            // commit in onResults and onSegmentResults.
            dictationBuffer.partial =
                dictationBuffer.mergePartial(
                    trimmed,
                )
        }
        callbacks.publish(dictationBuffer.text())
    }

    override fun onReadyForSpeech(params: Bundle?) {
        // Records when the recognizer first became ready.
        val metrics = session.metrics
        // Zero means unset, so later ready events keep the first timestamp.
        if (metrics.readyMs == 0L) {
            metrics.readyMs = SystemClock.elapsedRealtime()
        }
    }

    override fun onResults(results: Bundle?) {
        val accumulated = session.transcript
        val metrics = session.metrics

        session.busyRetries = 0 // a final result means the session works
        session.errorRetries = 0
        val latest =
            DictationBuffer.bestHypothesis(
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
            )
        // A final result can be the first sign of speech when no partials arrived before it.
        if (metrics.firstVoiceMs ==
            0L &&
            latest.isNotEmpty()
        ) {
            metrics.firstVoiceMs = SystemClock.elapsedRealtime()
        }
        metrics.let { m ->
            // A final result with no segment results means the recognizer
            // ignored the segmented session: fall back to restarting per pause.
            if (session.segmentedSession &&
                m.segmentCount == 0
            ) {
                Log
                    .w(
                        "FluentOffline",
                        "segmented session not honored by this recognizer: " +
                            "restarting a session after each pause instead",
                    )
                // For example, a final result with segmentCount 0 clears the flag and rebuilds the
                // intent, so later sessions are started per pause; this result is still committed
                // below.
                session.segmentedSession = false
                session.recognizerIntent = session.buildIntent()
            }
        }
        // The final hypothesis is committed and published before onSessionEnded decides what
        // follows.
        accumulated.commit(latest)
        session.callbacks.publish(accumulated.text())
        session.onSessionEnded()
    }

    override fun onRmsChanged(rmsdB: Float) {
        val metrics = session.metrics
        // Track the longest gap between RMS frames.
        val now = SystemClock.elapsedRealtime()
        // lastRmsAt of 0 means no earlier frame; frames at 1000 and 1250 ms give a gap of 250, and
        // a later gap of 180 leaves the maximum at 250.
        if (metrics.lastRmsAt > 0) metrics.rmsMaxGapMs = maxOf(metrics.rmsMaxGapMs, now - metrics.lastRmsAt)
        metrics.lastRmsAt = now
        // onPartialResults uses rmsCount to tell whether real level frames have arrived.
        metrics.rmsCount++

        val engine = session.callbacks.engine
        val uiState = engine.uiState
        val current = uiState.value
        if (current is Listening) {
            // Maps dB onto 0..1: 4 dB gives (4+2)/12 = 0.5; -2 or below gives 0, 10 or above gives
            // 1, and NaN gives 0.
            val next =
                if (!java.lang.Float.isNaN(rmsdB)) {
                    ((rmsdB + 2.0f) / 12.0f).coerceIn(0.0f, 1.0f)
                } else {
                    0f
                }
            // Each frame also refreshes the elapsed time and the level's timestamp.
            uiState.value = current.copy(
                level = next,
                elapsedMs = engine.elapsedMs(),
                levelAtMs = SystemClock.uptimeMillis(),
            )
        }
    }

    override fun onSegmentResults(segmentResults: Bundle) {
        val accumulated = session.transcript
        val metrics = session.metrics
        // A non-zero segmentCount is what onResults checks to confirm that the recognizer honors
        // segmented sessions.
        metrics.segmentCount++
        session.busyRetries = 0
        session.errorRetries = 0

        val segments =
            DictationBuffer.bestHypothesis(
                segmentResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
            )
        // Unlike onResults, a segment result does not end the session.
        accumulated.commit(segments)
        session.callbacks.publish(accumulated.text())
    }
}
