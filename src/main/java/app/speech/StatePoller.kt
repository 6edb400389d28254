package app.speech

/** 停止会话，或等待会话的某个作业结束。 */
internal class StatePoller(
    private val source: LiveSession,
    private val mode: Int,
) {
    /**
     * Mode 0 stops the session. Mode 1 joins scope, and any other mode joins timeoutScope.
     */
    suspend fun poll(): Any? =
        when (mode) {
            0 -> source.stop()
            1 -> source.scope.join()
            else -> source.timeoutScope.join()
        }
}
