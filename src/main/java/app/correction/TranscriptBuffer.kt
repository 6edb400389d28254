package app.correction

import kotlin.math.max

/**
 * Maintains the rolling transcript across windowed decoding passes. Each pass
 * reports segments with timestamps relative to its window; segments that are
 * not yet settled stay provisional. Committed segments are appended to
 * [committedText] and the commit point ([committedSample]) advances so later
 * passes skip the committed audio.
 */
class TranscriptBuffer {
    private val committedText = StringBuilder()

    /** Position up to which text is committed. */
    var committedSample: Long = 0
        private set

    /** Provisional tail from the latest pass (uncommitted segments). */
    var segments: List<Segment> = emptyList()
        private set

    private var previousSegments: List<Segment>? = null

    /** Committed text plus the provisional tail, for display and finalization. */
    val fullText: String
        get() {
            val tail = segments.joinToString(" ") { it.text.normalizeSpaces() }.trim()
            return TextJoiner.joinTexts(committedText.toString(), tail)
        }

    /**
     * Folds a freshly decoded window into the transcript. [windowStartSample] /
     * [windowEndSample] bound the decoded window; segment timestamps in [raw]
     * are relative to it. Segments starting more than a short grace after
     * [lastSpeechMs] are dropped. Once [silenceMs] reaches the end-of-speech
     * threshold every segment commits; otherwise the prefix that agrees with
     * the previous pass commits, and long windows commit all but their last
     * segment. [voiceStart] maps a sample position to the new commit point.
     */
    fun updateSegments(
        raw: List<Segment>,
        windowStartSample: Long,
        windowEndSample: Long,
        lastSpeechMs: Long,
        silenceMs: Long,
        voiceStart: (Long) -> Long,
    ) {
        val fresh = raw.filter {
            it.text.normalizeSpaces().isNotEmpty() && it.t0Cs * 10L <= lastSpeechMs + TRAILING_VOICE_GRACE_MS
        }
        if (fresh.isEmpty()) {
            segments = emptyList()
            previousSegments = null
            if (silenceMs >= END_SILENCE_MS) committedSample = max(committedSample, windowEndSample)
            return
        }
        val windowMs = (windowEndSample - windowStartSample) * 1000 / SAMPLE_RATE_HZ
        val endOfSpeech = silenceMs >= END_SILENCE_MS
        var commitCount = if (endOfSpeech) {
            fresh.size
        } else {
            // Count the leading segments that match the previous pass, keeping the last one open.
            var agreed = 0
            val previous = previousSegments
            if (previous != null) {
                while (agreed < fresh.size - 1 && agreed < previous.size) {
                    if (TextJoiner.normalizeForMatch(fresh[agreed].text) !=
                        TextJoiner.normalizeForMatch(previous[agreed].text)
                    ) {
                        break
                    }
                    agreed++
                }
            }
            agreed
        }
        if (!endOfSpeech && windowMs > PRESSURE_WINDOW_MS) {
            commitCount = max(commitCount, if (fresh.size == 1) 1 else fresh.size - 1)
        }
        for (i in 0 until commitCount) {
            appendText(fresh[i].text.normalizeSpaces())
        }
        if (commitCount > 0) {
            committedSample = if (commitCount == fresh.size && endOfSpeech) {
                windowEndSample
            } else {
                // t1Cs is in centiseconds: 160 samples each
                voiceStart(windowStartSample + fresh[commitCount - 1].t1Cs * 160L)
                    .coerceIn(max(committedSample, windowStartSample), windowEndSample)
            }
        }
        segments = fresh.drop(commitCount)
        previousSegments = segments.takeIf { it.isNotEmpty() }
    }

    /** Appends text after the committed prefix with correct spacing and no doubled border words. */
    private fun appendText(text: String) {
        if (text.isEmpty()) return
        val addition = TextJoiner.joinWithOverlap(committedText.toString(), text)
        if (committedText.isNotEmpty() && addition.isNotEmpty()) committedText.append(' ')
        committedText.append(addition)
    }

    companion object {
        /** Segments may start at most this long after the last speech. */
        private const val TRAILING_VOICE_GRACE_MS = 300L

        /** Silence after which the whole window commits. */
        private const val END_SILENCE_MS = 700L

        private const val SAMPLE_RATE_HZ = 16000

        /** Windows longer than this get all but their last segment committed. */
        private const val PRESSURE_WINDOW_MS = 25_000L

        /** Trims the text and replaces runs of whitespace with a single space. */
        fun String.normalizeSpaces(): String = trim().replace(Regex("\\s+"), " ")
    }
}
