package androidx.lifecycle

import kotlin.jvm.internal.Ref

/**
 * Starts the block when [f] is received, cancels it on [i] and resumes [j] once the lifecycle is destroyed.
 */
class m0_2(
    val f: Lifecycle.Event,
    val g: Ref.ObjectRef<Any?>,
    val h: u8.v_2,
    val i: Lifecycle.Event,
    val j: u8.h_2,
    val k: d9.c_2,
    e: j8.e_2,
) : LifecycleEventObserver {
    val l: c8.i_2 = e as c8.i_2

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val jobRef = g
        if (event == f) {
            val block = l0_2(k, l as j8.e_2, null)
            // The job is kept in g so the cancelling event can reach it.
            jobRef.element = u8.x_2.x(h, null, null, block, 3)
            return
        }
        if (event == i) {
            (jobRef.element as u8.a1_2?)?.c(null)
            // Clearing the job lets the next start event launch a fresh one.
            jobRef.element = null
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            j.m(Unit)
        }
    }
}
