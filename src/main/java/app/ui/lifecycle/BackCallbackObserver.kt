package app.ui.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Registers the dispatcher's back callback with the activity's back dispatcher; it acts only on
 * ON_CREATE.
 */
class BackCallbackObserver(val dispatcher: PagerDispatcher, val activity: HostActivity) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_CREATE registers, so later lifecycle events never register the callback a second
        // time.
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcher.backDispatcher = activity.getOnBackInvokedDispatcher()
            dispatcher.register(dispatcher.callback)
        }
    }
}
