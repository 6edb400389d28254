package androidx.lifecycle

import kotlin.jvm.internal.Ref

/**
 * Starts the block when [startWorkEvent] is received, cancels it on [cancelWorkEvent] and resumes [continuation] once the lifecycle is destroyed.
 */
class m0_2(
    val startWorkEvent: Lifecycle.Event,
    val launchedJob: Ref.ObjectRef<Any?>,
    val scope: u8.v_2,
    val cancelWorkEvent: Lifecycle.Event,
    val continuation: u8.h_2,
    val mutex: d9.c_2,
    block: j8.e_2,
) : LifecycleEventObserver {
    val suspendBlock: c8.i_2 = block as c8.i_2

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == startWorkEvent) {
            val block = l0_2(mutex, suspendBlock as j8.e_2, null)
            // The job is kept in launchedJob so the cancelling event can reach it.
            launchedJob.element = u8.x_2.x(scope, null, null, block, 3)
            return
        }
        if (event == cancelWorkEvent) {
            (launchedJob.element as u8.a1_2?)?.c(null)
            // Clearing the job lets the next start event launch a fresh one.
            launchedJob.element = null
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            continuation.m(Unit)
        }
    }
}
