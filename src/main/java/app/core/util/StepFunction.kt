/*
 * Bundles six three-argument callbacks chosen by tag, each casting payload and its arguments for
 * its own branch. They are: a measure step that raises the minimum size to a stored packed size,
 * two calls on d9 objects, a selection update that returns whether it applied, an empty-state
 * content call for history, forwarding a value's c, and passing a Throwable to a handler.
 */
package app.core.util

import app.core.util.n2_2
import app.core.util.o1_2
import app.core.util.y0_2
import ui.CallbackAdapter
import ui.Notices

/** Three-argument callbacks, picked by [tag]. */
class StepFunction(val tag: Int, val payload: Any?) :
    j8.f_2 {
    /**
     * Always builds tag 1 with the canceller as payload. owner is not kept.
     */
    constructor(canceller: d9.c_2, owner: d9.b_2) : this(1, canceller)

    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (tag) {
            0 -> {
                val state = payload as n2_2
                val scope = p1 as d2.r0_2

                val measurer = p2 as d2.o0_2

                val constraints = p3 as c3.a_2
                // The high 32 bits act as width and the low 32 as height. For example,
                // 0x0000006400000032 gives 100 and 50, each clamped by a.a_2.l between the pair of
                // c3.a_2 reads on the bounds.
                val size = state.f
                val bounds = constraints.a
                // Raise the minimum width and height to the stored size, kept within the constraints.
                val placeable =
                    measurer.d(
                        c3.a_2.a(
                            bounds,
                            a.a_2.l((size shr 32).toInt(), c3.a_2.j(bounds), c3.a_2.h(bounds)),
                            0,
                            a.a_2.l((size and 0xFFFFFFFFL).toInt(), c3.a_2.i(bounds), c3.a_2.g(bounds)),
                            0,
                            10,
                        ),
                    )
                // Reports the placeable's f and g as the size, with an empty map.
                scope.M(placeable.f, placeable.g, emptyMap(), a0.m_2(placeable, 1))
            }
            1 -> {
                val canceller = payload as d9.c_2
                // The field is cleared before f runs, so f already sees it reset.
                d9.c_2.g.set(canceller, null)
                canceller.f(null)
                Unit
            }
            2 -> {
                val completer = payload as d9.g_2
                completer.b()
                Unit
            }
            3 -> {
                val entry = payload as m0.e_2
                var start = p1 as Int
                var end = p2 as Int
                val fromHandle = p3 as Boolean
                // When fromHandle is false, both offsets are first mapped through entry.A.l.
                if (!fromHandle) {
                    start = entry.A.l(start)
                }
                if (!fromHandle) {
                    end = entry.A.l(end)
                }
                var selectionChanged = false
                if (entry.y) {
                    val old = entry.w.b
                    // The old range packs start in the high 32 bits and end in the low 32 bits, so
                    // an equal new range changes nothing and returns false.
                    val changed = start != (old shr 32).toInt() || end != (old and 0xFFFFFFFFL).toInt()
                    if (changed) {
                        val lo = minOf(start, end)
                        val hi = maxOf(start, end)
                        // Both ends must lie within 0 to the text length. With length 10, the
                        // range 12 to 3 gives lo 3 and hi 12, which is invalid, so B is reset. A
                        // reversed range such as 7 to 2 is valid and is sent as given.
                        val valid = lo >= 0 && hi <= entry.w.a.g.length
                        if (valid) {
                            // A handle-driven or collapsed range resets B with None. A non-empty
                            // range from elsewhere calls h(true) instead.
                            if (fromHandle || start == end) {
                                entry.B.s(false)
                                entry.B.p(y0_2.None)
                            } else {
                                entry.B.h(true)
                            }
                            entry.x.v.invoke(
                                v2.y_2(entry.w.a, q2.d0_2.b(start, end), null),
                            )
                            selectionChanged = true
                        } else {
                            entry.B.s(false)
                            entry.B.p(y0_2.None)
                        }
                    }
                }
                // True only when a valid new range was passed to entry.x.v.
                selectionChanged
            }
            5 -> {
                val holder = payload as o1_2
                val newer = p2 as z1.s_2
                val c = newer.c
                // Only p2's c is used, and p1 and p3 are ignored.
                holder.g.c(c)
                Unit
            }
            4 -> {
                val callback = payload as j8.c_2

                val composer = p2 as v0.r_2
                val flags = p3 as Int
                if (composer.N(
                        flags and 0b1,
                        flags and 0b10001 != 0b10000,
                    )
                ) {
                    val unit = composer.f(callback)
                    var value = composer.K()
                    // The CallbackAdapter is built again only when f returns true for the callback
                    // or K returns v0.n_2.a. Otherwise the stored one is reused.
                    if (unit or (value === v0.n_2.a)) {
                        value = CallbackAdapter(callback, 0)
                        composer.f0(value)
                    }
                    val value1 = value as j8.a_2

                    // The button label is paired with the adapter, so pressing it invokes the
                    // wrapped callback.
                    Notices.emptyState(
                        "History is off",
                        "Turn it on and every transcript you insert is kept on this phone, so you can copy it again later. Audio is never stored.",
                        Pair("Turn on history", value1),
                        composer,
                        0b110110,
                    )
                } else {
                    composer.Q()
                }
                Unit
            }
            else -> {
                val handler = payload as a0.t_2

                // Only the Throwable in p1 reaches the handler, and p2 and p3 are ignored.
                val e = p1 as Throwable
                handler.invoke(e)
                Unit
            }
        }
}
