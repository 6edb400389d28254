/*
 * Counts started and resumed activities for a ProcessLifecycleOwner and turns the first start or
 * resume, and the last stop or pause, into process-level events. Increments come through the
 * nested class a, which onActivityPreCreated registers on each activity, while decrements arrive
 * here.
 */
package androidx.lifecycle

import android.app.Activity
import android.os.Bundle

internal class i0_2(private val owner: ProcessLifecycleOwner) : EmptyActivityLifecycleCallbacks() {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityPaused(activity: Activity) {
        if (--owner.resumedCounter == 0) {
            // The pause is delayed 700 ms; if another activity resumes first, a removes the
            // pending runnable, so neither ON_PAUSE nor ON_RESUME is sent.
            owner.handler!!.postDelayed(owner.delayedPauseRunnable, 700L)
        }
    }

    override fun onActivityPreCreated(activity: Activity, bundle: Bundle?) {
        activity.registerActivityLifecycleCallbacks(a(owner))
    }

    override fun onActivityStopped(activity: Activity) {
        // ON_STOP is sent only after the pause has already been sent.
        if (--owner.startedCounter == 0 && owner.pauseSent) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            owner.stopSent = true
        }
    }

    internal class a(private val owner: ProcessLifecycleOwner) : EmptyActivityLifecycleCallbacks() {

        override fun onActivityPostResumed(activity: Activity) {
            if (++owner.resumedCounter == 1) {
                if (owner.pauseSent) {
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    owner.pauseSent = false
                } else {
                    owner.handler!!.removeCallbacks(owner.delayedPauseRunnable)
                }
            }
        }

        override fun onActivityPostStarted(activity: Activity) {
            if (++owner.startedCounter == 1 && owner.stopSent) {
                owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                owner.stopSent = false
            }
        }
    }
}
