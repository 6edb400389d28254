package app.correction

import java.util.Locale

/** Per-utterance audio capture metrics tracked during listening. */
class SpeechTiming(
    val localeTag: String,
    val enabled: Boolean,
) {
    var startedMs: Long = 0L
    var readyMs: Long = 0L
    var firstVoiceMs: Long = 0L
    var lastVoiceMs: Long = 0L
    var silenceMs: Long = 0L
    var segmentCount: Int = 0
    var outputWords: Int = 0
    var speaking = false
    var staleTaps = 0
    var lastStatsMs: Long = 0L
    var elapsedBaseMs: Long = 0L

    /** First phone turn since the app started: the recognizer had to load. */
    var coldStart = false
    var stopAtMs: Long = 0L
    var endTimeMs: Long = 0L
    var restarts = 0
    var partialsSeen = false
    var rmsCount = 0
    var rmsMaxGapMs: Long = 0L
    var lastRmsAt: Long = 0L

    companion object {
        fun formatSeconds(ms: Long): String = if (ms < 0) "" else String.format(Locale.US, "%.1fs", ms / 1000.0)
    }
}
