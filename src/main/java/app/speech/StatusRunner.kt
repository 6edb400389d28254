package app.speech

import app.input.InputSource
import app.model.TimedOut
import kotlinx.coroutines.withTimeoutOrNull

/** Runs the two tasks within a time limit; past it the result is a failure. */
object StatusRunner {
    suspend fun execute(
        source: InputSource,
        first: WavEncodeTask,
        second: WavEncodeTask,
        graceMillis: Long,
        timeoutMillis: Long,
    ): SessionResult {
        // The limit covers the whole process call. When it expires, process is cancelled and the
        // result becomes FailedResult(TimedOut).
        return withTimeoutOrNull(timeoutMillis) {
            source.process(graceMillis, first, second)
        } ?: FailedResult(TimedOut)
    }
}
