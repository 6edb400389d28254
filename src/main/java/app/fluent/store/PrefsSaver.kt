/*
 * Hands columns, rows and compact to e on the received b_2, each under its own AppStore key.
 */
package app.fluent.store

import k4.b_2

class PrefsSaver(private val columns: Int, private val rows: Int, private val compact: Boolean) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
            val prefs = p as b_2
            prefs.e(AppStore.COLUMNS, columns)
            prefs.e(AppStore.ROWS, rows)
            prefs.e(AppStore.COMPACT, compact)
            return Unit
        }
}
