/*
 * Draws one icon, chosen by the constructor's IconType, on a 24-by-24 unit grid that onDraw scales
 * to fit and centres in the view. Each draw can first paint a badge circle. It then picks the icon
 * colour, moves and scales the canvas, and runs the one branch of the when that matches the glyph.
 * The two paints and the path are fields that every draw reuses. The values of small and circle at
 * draw time set the icon's size, badge and colour.
 */
package app.emoji.search

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/** Utility glyphs (back/search/recent/category icons/backspace) drawn with canvas paths. */
class GlyphView(
    private val style: KeyboardStyle,
    context: Context,
    private val glyph: IconType,
    contentDescription: String?,
) : View(context) {
    /**
     * When true the icon fills the view's whole shorter side; otherwise it takes 62% of it.
     */
    var small = false
    /** 0 = no badge; otherwise a filled circle of this color behind the icon */
    var circle = 0

    /**
     * The stroke width is set in onDraw, in grid units, so line thickness scales with the icon.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Paints both the badge and the icon's solid parts. onDraw sets its colour twice, once for
     * each.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        this.contentDescription = contentDescription
        // The view takes clicks only when it has a content description.
        isClickable = contentDescription != null
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // For example, a 100x80 view gives 80 when small, else 80 * 0.62 = 49.6.
        val size = (if (small) min(width, height).toFloat() else min(width, height) * 0.62f)
        val cx = width / 2f
        val cy = height / 2f
        // The icon switches to onAccentKey only when the badge colour equals accentKey; any other
        // badge keeps toolbarIcon.
        val onCircle = circle != 0 && circle == style.colors.accentKey

        if (circle != 0) {
            fillPaint.color = circle
            // The radius is 0.42 of the shorter side, about 33.6 for 80. This is drawn before
            // save, so the grid scaling does not apply to it.
            canvas.drawCircle(cx, cy, min(width, height) * 0.42f, fillPaint)
        }
        strokePaint.color = if (onCircle) style.colors.onAccentKey else style.colors.toolbarIcon
        fillPaint.color = strokePaint.color
        // One grid unit in pixels: 49.6 / 24 ≈ 2.07, so the 2-unit stroke is about 4.1 px.
        val scale = size / 24f
        canvas.save()
        // First translate, then scale: grid point (0,0) lands on the top-left of the centred
        // square of side size, and (24,24) on its bottom-right.
        canvas.translate(cx - size / 2f, cy - size / 2f)
        canvas.scale(scale, scale)
        strokePaint.strokeWidth = 2f

        // The path is a field, so without this reset it would keep the lines from earlier draws.
        path.reset()
        when (glyph) {
            IconType.BACK -> {
                path.moveTo(19f, 12f); path.lineTo(5f, 12f)
                path.moveTo(11f, 6f); path.lineTo(5f, 12f); path.lineTo(11f, 18f)
                canvas.drawPath(path, strokePaint)
            }
            IconType.SEARCH -> {
                canvas.drawCircle(10.5f, 10.5f, 6f, strokePaint)
                canvas.drawLine(15f, 15f, 20f, 20f, strokePaint)
            }
            IconType.CLOCK -> {
                canvas.drawCircle(12f, 12f, 9f, strokePaint)
                path.moveTo(12f, 7f); path.lineTo(12f, 12f); path.lineTo(15.5f, 14f)
                canvas.drawPath(path, strokePaint)
            }
            IconType.SMILEY -> {
                canvas.drawCircle(12f, 12f, 9f, strokePaint)
                canvas.drawCircle(9f, 10f, 1.3f, fillPaint)
                canvas.drawCircle(15f, 10f, 1.3f, fillPaint)
                // Android measures angles clockwise from 3 o'clock, so a sweep from 20° through
                // 140° draws the lower part of the oval.
                canvas.drawArc(RectF(8f, 10f, 16f, 17f), 20f, 140f, false, strokePaint)
            }
            IconType.PERSON -> {
                // person: head, body, legs and arms
                canvas.drawCircle(13f, 4.5f, 2f, fillPaint)
                path.moveTo(12.5f, 8f); path.lineTo(10.5f, 14f); path.lineTo(8f, 20.5f)
                path.moveTo(10.5f, 14f); path.lineTo(13.5f, 17f); path.lineTo(14f, 20.5f)
                path.moveTo(8.5f, 12f); path.lineTo(12f, 8.5f); path.lineTo(15.5f, 11.5f)
                canvas.drawPath(path, strokePaint)
            }
            IconType.PAW -> {
                // paw print: four toes + a pad
                canvas.drawOval(RectF(8f, 12.5f, 16f, 19.5f), fillPaint)
                canvas.drawCircle(6.5f, 10.5f, 1.8f, fillPaint)
                canvas.drawCircle(9.8f, 7f, 1.8f, fillPaint)
                canvas.drawCircle(14.2f, 7f, 1.8f, fillPaint)
                canvas.drawCircle(17.5f, 10.5f, 1.8f, fillPaint)
            }
            IconType.CUP -> {
                // cup with handle and steam
                path.moveTo(5f, 10f); path.lineTo(16f, 10f); path.lineTo(16f, 15f)
                path.quadTo(16f, 19f, 12f, 19f); path.lineTo(9f, 19f); path.quadTo(5f, 19f, 5f, 15f)
                path.close()
                canvas.drawPath(path, strokePaint)
                // A start of -90° with a 180° sweep draws the right half of the oval, to the right
                // of the body.
                canvas.drawArc(RectF(14f, 11f, 20f, 16f), -90f, 180f, false, strokePaint)
                canvas.drawLine(8f, 4f, 8f, 7f, strokePaint)
                canvas.drawLine(11.5f, 4f, 11.5f, 7f, strokePaint)
            }
            IconType.CITY -> {
                // skyline
                canvas.drawRect(4f, 9f, 11f, 20f, strokePaint)
                canvas.drawRect(11f, 4f, 20f, 20f, strokePaint)
                canvas.drawLine(14f, 8f, 17f, 8f, strokePaint)
                canvas.drawLine(14f, 12f, 17f, 12f, strokePaint)
                canvas.drawLine(14f, 16f, 17f, 16f, strokePaint)
                canvas.drawLine(6.5f, 13f, 8.5f, 13f, strokePaint)
            }
            IconType.TROPHY -> {
                // trophy
                path.moveTo(7f, 4f); path.lineTo(17f, 4f); path.lineTo(17f, 9f)
                path.quadTo(17f, 14f, 12f, 14f); path.quadTo(7f, 14f, 7f, 9f); path.close()
                canvas.drawPath(path, strokePaint)
                // A start of 90° with a 180° sweep draws the left half, and the next line draws
                // the right half.
                canvas.drawArc(RectF(3f, 5f, 8f, 11f), 90f, 180f, false, strokePaint)
                canvas.drawArc(RectF(16f, 5f, 21f, 11f), -90f, 180f, false, strokePaint)
                canvas.drawLine(12f, 14f, 12f, 18f, strokePaint)
                canvas.drawLine(8f, 20f, 16f, 20f, strokePaint)
            }
            IconType.BULB -> {
                // bulb
                canvas.drawCircle(12f, 10f, 6f, strokePaint)
                canvas.drawLine(9.5f, 17.5f, 14.5f, 17.5f, strokePaint)
                canvas.drawLine(10.5f, 20.5f, 13.5f, 20.5f, strokePaint)
            }
            IconType.SYMBOLS -> {
                // The text size is in grid units, so it scales with the canvas. These text
                // settings stay on fillPaint after the draw.
                fillPaint.textSize = 11f
                fillPaint.textAlign = Paint.Align.CENTER
                fillPaint.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                // With CENTER alignment, x is each glyph's middle and y is its baseline, so 11 and
                // 21 set two rows.
                canvas.drawText("&", 8f, 11f, fillPaint)
                canvas.drawText("%", 16f, 11f, fillPaint)
                canvas.drawText("♪", 8f, 21f, fillPaint)
                canvas.drawText("#", 16f, 21f, fillPaint)
            }
            IconType.FLAG -> {
                canvas.drawLine(6f, 3f, 6f, 21f, strokePaint)
                path.moveTo(6f, 4f); path.lineTo(18f, 4f); path.lineTo(15f, 8f); path.lineTo(18f, 12f); path.lineTo(6f, 12f)
                canvas.drawPath(path, strokePaint)
            }
            IconType.BACKSPACE -> {
                path.moveTo(8f, 6f); path.lineTo(20f, 6f); path.lineTo(20f, 18f); path.lineTo(8f, 18f); path.lineTo(3f, 12f); path.close()
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(11f, 9.5f, 16f, 14.5f, strokePaint)
                canvas.drawLine(16f, 9.5f, 11f, 14.5f, strokePaint)
            }
        }
        // This pairs with the save before the badge-free drawing and undoes the translate and
        // scale.
        canvas.restore()
    }
}
