package app.render

import o1.c0_2
import o1.h_2
import o1.x_2
import app.drawing.d_2
import app.drawing.g_2

/**
 * Draws [path] with [brush] after clipping to it. Inside that clip it fills the
 * [shader] scaled vertically by [verticalScale] around a pivot at 30% of the width,
 * then strokes [path] with [shadowBrush] at twice [radius].
 */
class BehindDrawer(
    val path: h_2,
    val brush: x_2,
    val shadowBrush: x_2,
    val radius: Float,
    val verticalScale: Float,
    val shader: c0_2,
) : (d_2) -> Unit {

    /**
     * The outer block keeps the clip in place for both path draws. The finally restores the size
     * read just below, even if drawing throws.
     */
    override fun invoke(drawScope: d_2) {
        val outerContext = drawScope.D()
        val outerSize = outerContext.k()
        outerContext.f().n()
        try {
            ((outerContext.b as a6.m_2).g as t5.m_2).f().p(path, 1)
            d_2.q(drawScope, path, brush, 0.0f, null, 60)

            val innerContext = drawScope.D()
            val innerSize = innerContext.k()
            innerContext.f().n()
            try {
                val transform = innerContext.b as a6.m_2
                // Pivot x is 30% of the width and pivot y is 0, packed as high and low 32 bits.
                // For example, width 200 gives pivot x 60.
                val pivotX = Float.fromBits(((transform.g as t5.m_2).k() shr 32).toInt()) * 0.3f
                transform.r(1.0f, verticalScale, (0.0f.toRawBits().toLong() and 0xffffffffL) or (pivotX.toRawBits().toLong() shl 32))

                val topLeft = (0.0f.toRawBits().toLong() shl 32) or (0.0f.toRawBits().toLong() and 0xffffffffL)
                val drawWidth = Float.fromBits((drawScope.e() shr 32).toInt())
                // Height is divided by verticalScale so that after the vertical scale the fill
                // spans the full height. For example, 100 / 0.5 = 200, scaled back to 100. A
                // verticalScale of 0 would make this infinite.
                val drawHeight = Float.fromBits((drawScope.e() and 0xffffffffL).toInt()) / verticalScale
                val fillSize = (drawWidth.toRawBits().toLong() shl 32) or (drawHeight.toRawBits().toLong() and 0xffffffffL)
                d_2.o0(drawScope, shader, topLeft, fillSize, 0.0f, null, 120)
            } finally {
                innerContext.f().k()
                innerContext.w(innerSize)
            }

            // This runs after the inner restore, so the stroke is not scaled. Its width is radius
            // × 2.
            d_2.q(drawScope, path, shadowBrush, 0.0f, g_2(radius * 2.0f, 0.0f, 0, 0, 30), 52)
        } finally {
            a0.q_2.x(outerContext, outerSize)
        }
    }
}
