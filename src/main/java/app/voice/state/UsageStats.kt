package app.voice.state

/** Usage totals since the first dictation. */
data class UsageStats(
    val words: Long = 0L,
    val durationMs: Long = 0L,
    val dictations: Long = 0L,
    val firstSeenMs: Long? = null,
)
