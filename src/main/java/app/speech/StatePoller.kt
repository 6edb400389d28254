package app.speech

/** 停止会话，或等待会话的某个作业结束。 */
internal class StatePoller(
    private val session: LiveSession,
    private val mode: Int,
) {
    /**
     * Mode 0 stops the session. Mode 1 joins setupReady, and any other mode joins transcriptResult.
     */
    suspend fun poll(): Any? =
        when (mode) {
            0 -> session.stop()
            1 -> session.setupReady.join()
            else -> session.transcriptResult.join()
        }
}
