/*
 * Decides whether a work item's network requirement is met by registering a ConnectivityManager
 * callback for the required network request. That callback turns availability and loss into
 * constraint states on a flow. Work without a network request is never reported as constrained
 * here, and its tracking flow ends at once. Each collection of track registers its own callback,
 * and it is unregistered when collection stops.
 */
package app.constraints

import android.net.ConnectivityManager
import android.net.Network
import androidx.work.WorkInfo
import controllers.WorkConstraintController
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import work.WorkConstraints
import workmodel.WorkItemSpec

public class NetworkRequestConstraintController(public val connectivityManager: ConnectivityManager) : WorkConstraintController {
    /**
     * Fixed at DEFAULT_TIMEOUT_MILLIS, which is 1000 ms.
     */
    public val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS

    public override fun hasNetworkRequest(workSpec: WorkItemSpec): Boolean =
        workSpec.constraints.requiredNetworkRequest() != null

    public override fun isCurrentlyConstrained(workSpec: WorkItemSpec): Boolean {
        // Work with a network request is watched through track, so reaching this point with one
        // throws.
        if (hasNetworkRequest(workSpec)) {
            throw IllegalStateException(
                "isCurrentlyConstrained() must never be called on" +
                    "NetworkRequestConstraintController. isCurrentlyConstrained() is called only on " +
                    "older platforms where NetworkRequest isn't supported",
            )
        }
        return false
    }

    /** Observes the network required by [constraints] through [connectivityManager]. */
    public override fun track(constraints: WorkConstraints): Flow<ConstraintsState> =
        callbackFlow {
            val networkRequest = constraints.requiredNetworkRequest()
            if (networkRequest == null) {
                // With no request there is nothing to watch, so closing the channel ends the flow
                // without emitting anything.
                channel.close()
                return@callbackFlow
            }
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // trySend never suspends inside the callback; if the channel cannot take the
                    // state, the state is lost rather than the callback blocking.
                    trySend(constraintsMet)
                }

                // Losing the network reports the constraint unmet, for lack of connectivity.
                override fun onLost(network: Network) {
                    trySend(ConstraintsNotMet(WorkInfo.STOP_REASON_CONSTRAINT_CONNECTIVITY))
                }
            }
            connectivityManager.registerNetworkCallback(networkRequest, callback)
            // Keeps the flow open until the collector cancels, then unregisters the callback so it
            // does not outlive the flow.
            awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
        }
}
