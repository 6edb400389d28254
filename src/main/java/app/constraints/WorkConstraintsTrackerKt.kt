package app.constraints

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tracker.ConstraintsTracker
import work.Logger
import workmodel.WorkItemSpec

public val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")

/** Timeout used by [NetworkRequestConstraintController]. */
public val DEFAULT_TIMEOUT_MILLIS: Long = 1000L

/**
 * Tracks [spec] on [dispatcher] and reports state changes to [listener].
 * Cancelling the returned job stops the tracking.
 */
public fun ConstraintsTracker.listen(
    spec: WorkItemSpec?,
    dispatcher: CoroutineDispatcher,
    listener: ConstraintsStateListener,
): CompletableJob {
    // The job is not a child of any caller scope, so tracking runs until this job is cancelled.
    val job = Job()
    CoroutineScope(dispatcher + job).launch {
        // The listener is called on dispatcher once for each emitted state.
        track(spec).collect { state -> listener.onStateChanged(spec, state) }
    }
    return job
}
