/*
 * Mode 0 passes factor, clamped to 0.35 to 1, under SCALE; other modes hand e0_2 the negative of
 * c() times factor, scaled by 0.2 and 0.25.
 */
package app.fluent.store

import k4.b_2
import o1.e0_2

class ScaleAction(private val factor: Float, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        when (mode) {
            0 -> { val prefs = p as b_2; prefs.e(AppStore.SCALE, factor.coerceIn(0.35f, 1f)) }
            else -> { val layer = p as e0_2; layer.p(-(layer.c() * factor) * 0.2f)
        layer.s(-(layer.c() * factor) * 0.25f) }
        }
        return Unit
    }
}
