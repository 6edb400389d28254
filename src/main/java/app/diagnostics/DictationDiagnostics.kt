package app.diagnostics

/** One-line summaries of the last offline dictations, for the diagnostics. */
object DictationDiagnostics {
    /** Last phone-recognizer turn. */
    @Volatile @JvmField var lastOfflineSummary: String? = null

    /** Last Whisper turn. */
    @Volatile @JvmField var lastSummary: String? = null
}
