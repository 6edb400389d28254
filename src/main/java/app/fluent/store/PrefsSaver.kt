package app.fluent.store

import k4.b_2

class PrefsSaver(private val columns: Int, private val rows: Int, private val compact: Boolean) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
            val p0 = p as b_2
            // Columns, rows and compact are written together, with no range checks here.
            p0.e(AppStore.COLUMNS, columns)
            p0.e(AppStore.ROWS, rows)
            p0.e(AppStore.COMPACT, compact)
            return Unit
        }
}
