/*
 * Runs a suspending block and returns its String result, or null when it throws or returns a
 * non-String; a cancellation is thrown on. Kind 0 adds a label.
 */
package app.speech

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block], yielding null instead of throwing (a cancellation excepted); kind 0 pairs the outcome
 * with the "live retry" label.
 */
internal class RetryContinuation(private val kind: Int, val block: suspend () -> Any?) {
    /** Runs [block] and yields null when it throws, unless it was cancelled. */
    suspend fun run(): Any? {
        val uploaded = runCatching { block() as String? }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        return when (kind) {
            0 -> Pair(uploaded, "live retry")
            else -> uploaded
        }
    }
}
