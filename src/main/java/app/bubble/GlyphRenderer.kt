package app.bubble

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.correction.Palette

/** Draws a round badge with a glyph on it, in the colours of a [Palette]. */
class GlyphRenderer {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()

    fun draw(canvas: Canvas, cx: Float, cy: Float, radius: Float, palette: Palette, alpha: Int, kind: IconKind) {
        fill.color = palette.surface
        fill.alpha = alpha
        canvas.drawCircle(cx, cy, radius, fill)
        when (kind) {
            IconKind.MIC -> drawMic(canvas, cx, cy, radius, palette.content, alpha)
        }
    }

    /** Capsule head, a U-shaped holder below it and a short stem, all within 45% of the radius. */
    private fun drawMic(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int, alpha: Int) {
        val u = radius * 0.45f
        fill.color = color
        fill.alpha = alpha
        rect.set(cx - u * 0.4f, cy - u, cx + u * 0.4f, cy + u * 0.25f)
        canvas.drawRoundRect(rect, u * 0.4f, u * 0.4f, fill)
        stroke.color = color
        stroke.alpha = alpha
        stroke.strokeWidth = u * 0.16f
        rect.set(cx - u * 0.7f, cy - u * 0.6f, cx + u * 0.7f, cy + u * 0.55f)
        canvas.drawArc(rect, 0f, 180f, false, stroke)
        canvas.drawLine(cx, cy + u * 0.55f, cx, cy + u, stroke)
    }
}
