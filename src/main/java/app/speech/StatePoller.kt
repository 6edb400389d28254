package app.speech

/** 停止会话，或等待会话的某个作业结束。 */
internal class StatePoller(
    private val source: LiveSession,
    private val mode: Int,
) {
    /**
     * Mode 0 stops the session. Mode 1 joins setupReady, and any other mode joins transcriptResult.
     */
    suspend fun poll(): Any? =
        when (mode) {
            0 -> source.stop()
            1 -> source.setupReady.join()
            else -> source.transcriptResult.join()
        }
}
