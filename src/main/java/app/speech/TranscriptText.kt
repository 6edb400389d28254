package app.speech

/** A finished Whisper dictation: its text and how the decoding went. */
data class TranscriptText(val text: String, val stats: DictationStats)

/** Timings of one Whisper dictation, in milliseconds. */
data class DictationStats(
    val audioMs: Long,
    val totalLatency: Long,
    val finalPassMs: Long,
    val stopToTextMs: Long,
    val callCount: Int,
    val ranFinalPass: Boolean,
) {
    /** Decoding time over audio time; above 1 the model cannot keep up. */
    fun realTimeFactor(): Double = if (audioMs <= 0L) 0.0 else totalLatency.toDouble() / audioMs
}
