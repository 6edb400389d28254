/*
 * Bundles several one-argument callbacks in one class. The constructor's id picks which branch
 * invoke runs, and value is the one captured number each branch uses. Each branch casts p1 to the
 * type it expects, so a caller must pass the matching argument for its id.
 */
package app.core.util

import app.emoji.search.ClipItem
import prefs.PreferenceKeys

class DispatchLambda(
    val value: Long,
    val id: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (id) {
        0 -> {
            val cacheScope = p1 as l1.d_2
            // The upper 32 bits of cacheScope.f.e() are read as float bits and then halved; for example,
            // 100f gives 50f.
            val width = java.lang.Float.intBitsToFloat((cacheScope.f.e() shr 32).toInt())
            val radius = width / 2.0f
            val handleImage = o0.b1_2.q(cacheScope, radius)
            val colorFilter = o1.k_2(value, 5)
            val onDraw = d0.e_2(radius, handleImage, colorFilter)
            cacheScope.a(onDraw)
        }

        1 -> {
            val semantics = p1 as n2.j_2
            val infoKey = o0.p0.c
            val anchor = o0.n0_2.Middle
            val handle = d0.x0_2.Cursor
            semantics.g(infoKey, o0.o0_2(handle, value, anchor, true))
            Unit
        }

        2 -> {
            val t_in = p1 as k4.b_2
            val end_shift = "2026-09-24"
            t_in.e(PreferenceKeys.recordedDate, end_shift)
            t_in.e(PreferenceKeys.recordedAt, value)
            Unit
        }

        3 -> {
            val item = p1 as ClipItem
            // True only for unpinned items created strictly before value; pinned items never
            // match, however old they are.
            !item.pinned && item.createdAt < value
        }

        else -> {
            val item = p1 as ClipItem
            // Every id other than 0 to 3 lands here and matches the item whose id equals value.
            item.id == value
        }
    }
}
