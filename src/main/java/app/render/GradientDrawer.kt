/*
 * Each call rebuilds its output from the current size that cacheDrawScope.f.e() returns, a packed
 * Long with the width's float bits in the high 32 bits and the height's in the low 32. The
 * factory's outline for that size becomes a path. Two radial brushes and a blur shader are built
 * from white-based stops, and all of them go to one BehindDrawer. That drawer clips to the path,
 * fills it, draws the vertically squashed shader and then strokes the path.
 */
package app.render

import androidx.lifecycle.u0_2
import o1.h0_2
import o1.p_2
import o1.x_2

/**
 * Builds the outline path of [factory] and three gradients, whose stops
 * depend on [highlighted], and draws them with a [BehindDrawer].
 */
class GradientDrawer(
    val factory: h0_2,
    val size: c3.m_2,
    val offset: c3.c_2,
    val highlighted: Boolean,
    val alpha: Float,
) : (l1.d_2) -> Any {

    override fun invoke(cacheDrawScope: l1.d_2): Any {
        // The outline depends on the current draw size plus the stored size and offset, so it is
        // built again on every call.
        val outline = factory.a(cacheDrawScope.f.e(), size, offset)

        val path = o1.j_2.a()
        o1.m_2.i(path, outline)

        // The highlighted stops have far higher alphas, for example 0.62 against 0.1 at the start,
        // so the shape reads brighter.
        val outerRadialBrush: x_2 = if (highlighted) {
            val drawSize = cacheDrawScope.f.e()
            val baseColor = p_2.c
            l5.r_2.C(
                165.0f,
                drawSize,
                arrayOf(
                    Pair(0.0f, p_2(p_2.b(0.62f, baseColor))),
                    Pair(0.45f, p_2(p_2.b(0.22f, baseColor))),
                    Pair(1.0f, p_2(p_2.b(0.4f, baseColor))),
                ),
            )
        } else {
            val drawSize = cacheDrawScope.f.e()
            val baseColor = p_2.c
            l5.r_2.C(
                160.0f,
                drawSize,
                arrayOf(
                    Pair(0.0f, p_2(p_2.b(0.1f, baseColor))),
                    Pair(0.5f, p_2(p_2.b(0.025f, baseColor))),
                    Pair(1.0f, p_2(p_2.b(0.06f, baseColor))),
                ),
            )
        }

        // This brush becomes BehindDrawer's shadowBrush, so it only colours the final stroke
        // around the path.
        val fillRadialBrush: x_2 = if (highlighted) {
            val drawSize = cacheDrawScope.f.e()
            val baseColor = p_2.c
            l5.r_2.C(
                135.0f,
                drawSize,
                arrayOf(
                    Pair(0.0f, p_2(baseColor)),
                    Pair(0.2f, p_2(p_2.b(0.85f, baseColor))),
                    Pair(0.48f, p_2(p_2.b(0.28f, o1.m_2.e(120, 120, 135)))),
                    Pair(0.64f, p_2(p_2.b(0.12f, o1.m_2.e(120, 120, 135)))),
                    Pair(0.86f, p_2(p_2.b(0.95f, baseColor))),
                    Pair(1.0f, p_2(baseColor)),
                ),
            )
        } else {
            val drawSize = cacheDrawScope.f.e()
            val baseColor = p_2.c
            l5.r_2.C(
                135.0f,
                drawSize,
                arrayOf(
                    Pair(0.0f, p_2(p_2.b(0.9f, baseColor))),
                    Pair(0.3f, p_2(p_2.b(0.16f, baseColor))),
                    Pair(0.55f, p_2(p_2.b(0.04f, baseColor))),
                    Pair(0.8f, p_2(p_2.b(0.2f, baseColor))),
                    Pair(1.0f, p_2(p_2.b(0.6f, baseColor))),
                ),
            )
        }

        // For a 200×100 size, width is 240 and height is 70.
        val width = Float.fromBits((cacheDrawScope.f.e() shr 32).toInt()) * 1.2f
        val height = Float.fromBits((cacheDrawScope.f.e() and 0xffffffffL).toInt()) * 0.7f

        val baseColor = p_2.c
        val startAlpha = if (highlighted) 0.95f else 0.12f
        val blurStops = arrayOf(
            Pair(0.0f, p_2(p_2.b(startAlpha, baseColor))),
            Pair(0.55f, p_2(p_2.f)),
        )
        // The shader centre is packed with x in the high bits and y = 0, so a 200-wide size gives
        // (60, 0).
        val centerX = Float.fromBits((cacheDrawScope.f.e() shr 32).toInt()) * 0.3f
        val blurBrush = u0_2.m(
            blurStops,
            (0.0f.toRawBits().toLong() and 0xffffffffL) or (centerX.toRawBits().toLong() shl 32),
            width,
            8,
        )

        // Vertical scale for the inner fill, never below 0.01.
        val ratio = height / width
        // Keeping the scale positive keeps BehindDrawer's height / verticalScale finite. For
        // example, 70 / 240 ≈ 0.29.
        val verticalScale = if (ratio < 0.01f) 0.01f else ratio

        // Passing alpha as radius makes the stroke width 2 × alpha.
        val drawer = BehindDrawer(
            path = path,
            brush = outerRadialBrush,
            shadowBrush = fillRadialBrush,
            radius = alpha,
            verticalScale = verticalScale,
            shader = blurBrush,
        )

        return cacheDrawScope.a(l1.c_2(drawer, 0))
    }
}
