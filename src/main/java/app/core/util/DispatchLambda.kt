package app.core.util

import app.emoji.search.ClipItem
import prefs.PreferenceKeys

class DispatchLambda(
    val value: Long,
    val id: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (id) {
        0 -> {
            val s_in = p1 as l1.d_2
            // The upper 32 bits of s_in.f.e() are read as float bits and then halved; for example,
            // 100f gives 50f.
            val x = java.lang.Float.intBitsToFloat((s_in.f.e() shr 32).toInt())
            val f_out = x / 2.0f
            val m3 = o0.b1_2.q(s_in, f_out)
            val q2 = o1.k_2(value, 5)
            val j_out = d0.e_2(f_out, m3, q2)
            s_in.a(j_out)
        }

        1 -> {
            val j = p1 as n2.j_2
            val p0 = o0.p0.c
            val n0 = o0.n0_2.Middle
            val start_shift_r = d0.x0_2.Cursor
            j.g(p0, o0.o0_2(start_shift_r, value, n0, true))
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
            val d = p1 as ClipItem
            val this_time = value
            // The comparison is strict, so an item created exactly at value gives false; pinned
            // items always give false.
            !d.pinned && d.createdAt < this_time
        }

        else -> {
            val dated = p1 as ClipItem
            val this_time = value
            // This matches only the item whose id equals value.
            dated.id == this_time
        }
    }
}
