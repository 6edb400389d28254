package app.render

import a.a_2
import app.core.q_2
import n1.e_2
import o1.x_2
import app.drawing.d_2

/**
 * Draws inside a 100×100 area, centered and scaled to the canvas:
 * [ProgressPaths.gradientPath] with a gradient of [gradientColors] at the alpha
 * [progress], then [ProgressPaths.solidPath] in [color] at the alpha given by
 * the first of [values] (1 when empty). Both alphas are clamped to 0..1 and
 * a path is skipped when its alpha is 0.
 */
class CanvasProgressDrawer(
    val gradientColors: List<*>,
    val progress: Float,
    val values: List<*>,
    val color: Long,
) : (d_2) -> Unit {

    override fun invoke(drawScope: d_2) {
        // One unit of the 100×100 area maps to this many pixels. For example, 300 gives 3.0.
        val scale = e_2.b(drawScope.e()) / 100.0f
        val gradientEnd = (100.0f.toRawBits().toLong() shl 32) or (100.0f.toRawBits().toLong() and 0xffffffffL)
        val gradient = x_2(gradientColors, null, 0L, gradientEnd)

        val ctx = drawScope.D()
        val savedSize = ctx.k()
        ctx.f().n()
        try {
            val transform = ctx.b as a6.m_2
            val geom = transform.g as t5.m_2
            val geomWidth = Float.fromBits((geom.k() shr 32).toInt())
            val scaledSize = scale * 100.0f
            // This centers the scaled area. For example, width 400 with scale 3 shifts x by (400 −
            // 300) / 2 = 50.
            transform.s(
                (geomWidth - scaledSize) / 2.0f,
                (Float.fromBits((geom.k() and 0xffffffffL).toInt()) - scaledSize) / 2.0f,
            )
            transform.r(scale, scale, 0L)

            val gradientAlpha = a_2.k(progress, 0.0f, 1.0f)
            if (gradientAlpha > 0.0f) {
                d_2.q(drawScope, ProgressPaths.gradientPath, gradient, gradientAlpha, null, 56)
            }

            // An empty list means alpha 1. A first element that is not a Number makes the cast
            // throw.
            val colorAlpha = a_2.k(((if (values.size > 0) values[0] else 1.0f) as Number).toFloat(), 0.0f, 1.0f)
            if (colorAlpha > 0.0f) {
                d_2.R(drawScope, ProgressPaths.solidPath, color, colorAlpha, null, 56)
            }
        } finally {
            // Restores the saved size even if a draw throws.
            q_2.x(ctx, savedSize)
        }
    }
}
