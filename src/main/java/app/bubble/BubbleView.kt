/*
 * A custom overlay view that draws the mic glyph through a GlyphRenderer and redraws whenever its
 * alpha or palette changes.
 */
package app.bubble

import android.graphics.Canvas
import android.view.View
import app.correction.Palette
import com.pelvora.fluent.overlay.BubbleService

/**
 * The bubble itself: a mic glyph drawn by a [GlyphRenderer], tinted per the
 * current [palette] and faded by [bubbleAlpha].
 */
class BubbleView(context: BubbleService) : View(context) {

    var bubbleAlpha = 0.95f
        set(value) {
            // Clamped to 0.2..1.0 so the bubble never vanishes; the default 0.95 draws at alpha
            // 242.
            field = value.coerceIn(0.2f, 1.0f)
            invalidate()
        }
    var palette = Palette.neutral
        set(value) {
            // Equal palettes skip the redraw.
            if (field == value) return
            field = value
            invalidate()
        }

    private val renderer = GlyphRenderer()

    /** Scale applied to the glyph radius. */
    private val glyphScale = 1.0f

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The glyph radius is 80% of half the shorter side, e.g. a 150x150 view gives 60.
        val radius = (minOf(width, height) / 2f) * 0.80f * glyphScale
        val alpha = (bubbleAlpha * 255).toInt().coerceIn(0, 255)

        renderer.draw(canvas, cx, cy, radius, palette, alpha, IconKind.MIC)
    }

}
