package app.speech

import android.os.SystemClock
import app.core.util.OfflineTranscriber
import app.correction.SpeechDetector
import app.correction.TranscriptBuffer

/**
 * Streams Whisper over the growing recording: each pass decodes the audio after the commit point
 * and [segmenter] folds the result into the transcript. Fields are guarded by [lock].
 */
class LiveTranscriber(private val offline: OfflineTranscriber, private val prompt: String?) {
    val lock = Any()
    val config = RecognizerConfig()
    val ringBuffer = SpeechDetector()
    val segmenter = TranscriptBuffer()
    var clock: () -> Long = SystemClock::elapsedRealtime

    /** Set at stop: no further streaming pass starts. */
    var stopped = false

    /** End of the audio the running pass decodes, or -1 while no pass runs. */
    var pendingSince = -1L

    /** End of the audio the last pass decoded. */
    var lastEmitted = 0L

    /** Power saving or heat: passes are spaced twice as far apart. */
    var lowPowerMode = false
    var passCount = 0
    var lastPassMillis = 0L
    var totalLatency = 0L
    var callCount = 0

    fun append(samples: FloatArray) {
        synchronized(lock) { ringBuffer.append(samples) }
    }

    /** Runs a pass when uncommitted speech has grown by a step or just ended; false when none ran. */
    fun runPass(): Boolean {
        val due = synchronized(lock) {
            val end = ringBuffer.sampleCount
            val stepMs = if (lowPowerMode) config.minStepMs * 2 else config.minStepMs
            val newMs = (end - lastEmitted) * 1000 / SAMPLE_RATE_HZ
            val silentMs = (end - ringBuffer.speechStart) * 1000 / SAMPLE_RATE_HZ
            !stopped &&
                ringBuffer.speechMsBetween(segmenter.committedSample, end) >= config.minSpeechMs &&
                (newMs >= stepMs || (ringBuffer.speechStart > lastEmitted && silentMs >= config.speechEndPassMs))
        }
        return due && transcribeBuffered(false)
    }

    /** Decodes the audio after the commit point; [final] is the pass at stop. */
    fun transcribeBuffered(final: Boolean): Boolean {
        val from: Long
        val to: Long
        val samples: FloatArray
        val lastSpeechMs: Long
        val silenceMs: Long
        synchronized(lock) {
            if (stopped && !final) return false
            to = ringBuffer.sampleCount
            from = maxOf(segmenter.committedSample, ringBuffer.oldestSample)
            if (to <= from) return false
            samples = ringBuffer.window(from, to)
            lastSpeechMs = (ringBuffer.speechStart - from) * 1000 / SAMPLE_RATE_HZ
            silenceMs = (to - maxOf(ringBuffer.speechStart, from)) * 1000 / SAMPLE_RATE_HZ
            pendingSince = to
        }
        val started = clock()
        val segments = offline.transcribeSegments(samples, prompt.orEmpty())
        val elapsed = clock() - started
        synchronized(lock) {
            pendingSince = -1L
            if (segments == null) return false
            segmenter.updateSegments(segments, from, to, lastSpeechMs, silenceMs, ringBuffer::voiceStart)
            lastEmitted = to
            passCount++
            callCount++
            lastPassMillis = elapsed
            totalLatency += elapsed
        }
        return true
    }

    private companion object {
        const val SAMPLE_RATE_HZ = 16000
    }
}
