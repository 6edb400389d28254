/*
 * Picks one of four actions by mode: a size clamped to 44 to 76, a raw selection, an expiry time,
 * or a snapshot step; the secondary constructor ignores r and fixes mode 3.
 */
package app.fluent.store

import app.core.k0_2
import androidx.lifecycle.u0_2
import k4.b_2

class SettingsWriter(private val value: Int, private val mode: Int) : (Any?) -> Any? {
    constructor(r: z.r_2, value: Int) : this(value, 3)
    override fun invoke(p: Any?): Any? {
        when (mode) {
            0 -> { val prefs = p as b_2; prefs.e(AppStore.SIZE, value.coerceIn(44, 76)) }
            1 -> { val prefs = p as b_2; prefs.e(AppStore.SELECTION, value) }
            // A negative value means no expiry; otherwise a value of 30 gives the current time
            // plus 1,800,000 ms.
            2 -> { val prefs = p as b_2; prefs.e(AppStore.UNTIL_MILLIS, if (value < 0) Long.MAX_VALUE else System.currentTimeMillis() + value * 60_000L) }
            else -> { p as k0_2
                // enters and leaves the current snapshot without read observation
                val snapshot = u0_2.i()
                val readObserver = snapshot?.e()
                u0_2.n(snapshot, u0_2.j(snapshot), readObserver) }
        }
        return Unit
    }
}
