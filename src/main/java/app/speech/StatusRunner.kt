package app.speech

import app.input.InputSource
import app.model.TimedOut
import kotlinx.coroutines.withTimeoutOrNull

/** 在时限内运行两个任务；超时则返回失败结果。 */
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
