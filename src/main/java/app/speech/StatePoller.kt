package app.speech

/** Stops the session, or waits until one of its results completes. */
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
