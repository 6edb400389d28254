/*
 * Draws a left-pointing arrow as a stroked path on a 24-unit grid, scaled to 55% of the view's
 * shorter side and centered. The colour is read from the host style on every draw.
 */
package app.emoji.search

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/** A thin, open arrow pointing left. */
class BackArrowView(val host: EmojiSearchView, context: Context) : View(context) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // For example, a 100×60 view gives size 33 and scale 1.375.
        val size = min(width, height) * 0.55f
        val scale = size / 24f
        paint.color = host.style.colors.toolbarIcon
        // Set before scaling, so the stroke scales too: 2 × 1.375 = 2.75px.
        paint.strokeWidth = 2f
        canvas.save()
        canvas.translate(width / 2f - size / 2f, height / 2f - size / 2f)
        canvas.scale(scale, scale)
        canvas.drawPath(
            Path().apply {
                moveTo(19f, 12f); lineTo(5f, 12f)
                moveTo(11f, 6f); lineTo(5f, 12f); lineTo(11f, 18f)
            },
            paint,
        )
        canvas.restore()
    }
}
