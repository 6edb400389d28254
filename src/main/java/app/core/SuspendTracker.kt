package app.core

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Lets coroutines wait in [awaitAndTrack] while their continuations are kept in [pending].
 * Once [stopped] is set, waiting returns at once.
 */
class SuspendTracker : TrackerHandle {
    var stopped: Boolean = false
    val pending = mutableListOf<CancellableContinuation<Unit>>()

    /**
     * Suspends until the continuation kept in [pending] is resumed or cancelled.
     * Returns at once without suspending when [stopped] is already set.
     */
    suspend fun awaitAndTrack() {
        // Checked only on entry; setting stopped later does not resume waiters already in pending.
        if (stopped) return
        // The continuation leaves pending however the wait ends
        var cont: CancellableContinuation<Unit>? = null
        try {
            suspendCancellableCoroutine<Unit> { c ->
                cont = c
                pending.add(c)
            }
        } finally {
            pending.remove(cont)
        }
    }
}
