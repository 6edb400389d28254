package app.speech

/** A listening snapshot: live level plus the interim transcript so far. */
internal data class Listening(
    val level: Float,
    val interim: String,
    val elapsedMs: Long,
    val levelAtMs: Long,
) : TranscribeEvent
