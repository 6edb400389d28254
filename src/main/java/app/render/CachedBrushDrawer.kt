package app.render

import o1.h0_2
import app.animation.u0_2

/**
 * Adds the outline that [factory] creates for the current size to a path
 * and draws that path through [u0_2] with [alpha].
 */
class CachedBrushDrawer(
    val factory: h0_2,
    val size: c3.m_2,
    val offset: c3.c_2,
    val alpha: Float,
) : (l1.d_2) -> Any {

    override fun invoke(cacheDrawScope: l1.d_2): Any {
        val path = o1.j_2.a()
        val drawSize = cacheDrawScope.f.e()
        o1.m_2.i(path, factory.a(drawSize, size, offset))

        // The outline is rebuilt from the current draw size each run, so it follows size changes.
        val cached = u0_2(path, alpha, 1)

        return cacheDrawScope.a(l1.c_2(cached, 0))
    }
}
