/*
 * Runs a suspending block and returns its String result, or null when it throws or returns a
 * non-String; kind 0 adds a label.
 */
package app.speech

/**
 * Runs [block], yielding null instead of throwing; kind 0 pairs the outcome
 * with the "live retry" label.
 */
internal class RetryContinuation(private val kind: Int, val block: suspend () -> Any?) {
    /** Runs [block] and yields null when it throws. */
    suspend fun run(): Any? {
        val uploaded = runCatching { block() as String? }.getOrNull()
        return when (kind) {
            0 -> Pair(uploaded, "live retry")
            else -> uploaded
        }
    }
}
