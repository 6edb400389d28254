/*
 * Tries the primary route first and returns its text tagged "live" if it arrives non-blank within
 * timeoutMillis. Otherwise it starts the fallback and races it against the secondary route and a
 * still-running primary. The first non-blank text wins, tagged with its route. If no route yields
 * text, the fallback outcome decides between batch text and a failure. On return, the scope's
 * children are cancelled.
 */
package app.speech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/** Resolves a turn's text from the live, retry and batch routes. */
class StatusResolver(
    private val timeoutMillis: Long,
    private val primary: (suspend () -> String?)?,
    private val secondary: (suspend () -> Pair<String?, String>)?,
    private val fallback: suspend () -> BatchOutcome,
) {
    suspend fun CoroutineScope.resolve(): SessionResult {
        val primaryJob = primary?.let { async { it() } }
        val throughLive = primaryJob?.let { job ->
            withTimeoutOrNull(timeoutMillis) { job.await() }
                ?.takeIf { it.isNotBlank() }
                ?.let { RoutedText(it, "live") }
        }
        if (throughLive != null) return throughLive
        // A timeout only stops the await and leaves the job running, so the job can still take
        // part in the race below.
        val primaryRunning = primaryJob?.isCompleted == false
        val fallbackJob = async { fallback() }
        // The candidates race, and the first with non-blank text wins.
        val candidates = ArrayList<Deferred<Pair<String?, String>>>()
        // A BatchFailure casts to null text, so a failure never wins the race and is handled after
        // the loop instead.
        candidates.add(async { Pair((fallbackJob.await() as? BatchText)?.text, "batch") })
        secondary?.let { candidates.add(async { it() }) }
        // primaryRunning is true only when primaryJob exists, so the non-null assertion holds
        // here.
        if (primaryRunning) candidates.add(async { Pair(primaryJob!!.await(), "live") })
        try {
            while (candidates.isNotEmpty()) {
                // Waits for whichever remaining candidate completes first and returns that
                // deferred together with its value.
                val (job, routed) = select<Pair<Deferred<Pair<String?, String>>, Pair<String?, String>>> {
                    for (candidate in candidates) {
                        candidate.onAwait { candidate to it }
                    }
                }
                // Dropping the finished candidate makes the next select wait only on the others,
                // so the loop ends once every candidate is done.
                candidates.remove(job)
                val text = routed.first
                if (!text.isNullOrBlank()) return RoutedText(text, routed.second)
            }
            // When no candidate has text, the batch result decides.
            return when (val outcome = fallbackJob.await()) {
                is BatchText -> RoutedText(outcome.text, "batch")
                is BatchFailure -> FailedResult(outcome.error)
            }
        } finally {
            // This cancels every child of the receiver scope, including candidates that are still
            // racing, whether the method returns or throws.
            coroutineContext.cancelChildren()
        }
    }
}
