/*
 * Adapts a no-argument action into a view click handler, so that each click runs the action once,
 * whatever value kind holds.
 */
package app.emoji.search

import android.view.View

/** [View.OnClickListener] that runs a stored no-argument action; [kind] selects the case. */
class ActionClickListener(action: () -> Unit, kind: Int) : View.OnClickListener {
    val kind: Int = kind
    val action: Function<Unit> = action

    /**
     * The default kind of 3 matches no numbered case and so reaches the else branch.
     */
    constructor(action: () -> Unit) : this(action, 3)

    override fun onClick(view: View) {
        // Every branch, else included, invokes the stored action the same way and returns.
        when (kind) {
            0 -> {
                (action as () -> Unit).invoke()
                return
            }
            1 -> {
                (action as () -> Unit).invoke()
                return
            }
            2 -> {
                (action as () -> Unit).invoke()
                return
            }
            else -> {
                (action as () -> Unit).invoke()
                return
            }
        }
    }
}
