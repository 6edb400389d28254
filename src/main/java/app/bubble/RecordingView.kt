package app.bubble

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.text.TextUtils
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import app.correction.Palette
import kotlin.math.roundToInt

/**
 * The recording capsule of the keyboard strip and the bubble: a pause/resume button on the left,
 * nine waveform bars driven by the microphone level, the elapsed time or the interim text, and a
 * stop button on the right.
 */
class RecordingView(
    context: Context,
    private val onPause: () -> Unit,
    private val onStop: () -> Unit,
) : View(context) {

    /** Follows the microphone level: [target] is the latest reading at [targetTime]. */
    class LevelFollower {
        var current = 0f
        var target = 0f
        var targetTime = Long.MIN_VALUE
        var lastTime = Long.MIN_VALUE
    }

    /** The nine bars shown ([visual]) and the level history they scroll through. */
    class Bars {
        val visual = FloatArray(9)
        val history = FloatArray(9)
        var acc = 0f
        var next = 0f
        var lastTime = Long.MIN_VALUE
    }

    val level = LevelFollower()
    val bars = Bars()
    var phase = 0f
    var state = RecordingState.RECORDING
        private set
    var interim = ""
        private set

    var palette: Palette = Palette.neutral
        set(value) {
            field = value
            invalidate()
        }

    /** Milliseconds recorded so far, shown as m:ss while no interim text is there. */
    var elapsed = 0L
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13f * density }
    private val rect = RectF()
    private val path = Path()
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener(WaveAnimatorListener(this@RecordingView))
    }

    /** Shows [newState] with [text] as the interim transcript. */
    fun setState(newState: RecordingState, text: String) {
        state = newState
        interim = text
        invalidate()
    }

    /** A new microphone level between 0 and 1. */
    fun setLevel(value: Float) {
        level.target = value.coerceIn(0f, 1f)
        level.targetTime = SystemClock.uptimeMillis()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        // The buttons are the end thirds; the wait for the text takes no taps.
        if (state == RecordingState.PROCESSING) return true
        when {
            event.x < height * 1.2f -> onPause()
            event.x > width - height * 1.2f -> onStop()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = h / 2f
        fill.color = palette.surface
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, r, r, fill)
        // Pause (two bars) or resume (a triangle) in the left circle.
        val cx = r
        val s = h * 0.18f
        fill.color = palette.content
        if (state == RecordingState.PAUSED) {
            path.reset()
            path.moveTo(cx - s * 0.7f, r - s)
            path.lineTo(cx + s, r)
            path.lineTo(cx - s * 0.7f, r + s)
            path.close()
            canvas.drawPath(path, fill)
        } else {
            canvas.drawRect(cx - s, r - s, cx - s * 0.3f, r + s, fill)
            canvas.drawRect(cx + s * 0.3f, r - s, cx + s, r + s, fill)
        }
        // Stop: a rounded square in the accent colour on the right.
        fill.color = palette.accent
        rect.set(w - r - s, r - s, w - r + s, r + s)
        canvas.drawRoundRect(rect, s * 0.3f, s * 0.3f, fill)
        // Nine bars after the pause button.
        val barGap = 3f * density
        val barWidth = 3f * density
        val barsLeft = h * 1.1f
        fill.color = if (state == RecordingState.RECORDING) palette.accent else palette.content
        fill.alpha = if (state == RecordingState.RECORDING) 255 else 110
        for (i in 0 until 9) {
            val amp = if (state == RecordingState.PROCESSING) 0.3f + 0.3f * phase else bars.visual[i]
            val barH = (h * 0.15f + h * 0.55f * amp.coerceIn(0f, 1f))
            val x = barsLeft + i * (barWidth + barGap)
            rect.set(x, r - barH / 2f, x + barWidth, r + barH / 2f)
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, fill)
        }
        fill.alpha = 255
        // The interim text (its end) or the elapsed time between the bars and the stop button.
        val textLeft = barsLeft + 9 * (barWidth + barGap) + barGap
        val room = w - h * 1.1f - textLeft
        if (room > 0f) {
            textPaint.color = palette.content
            val label = if (interim.isNotBlank()) {
                TextUtils.ellipsize(interim, textPaint, room, TextUtils.TruncateAt.START).toString()
            } else {
                val seconds = elapsed / 1000L
                "%d:%02d".format(seconds / 60L, seconds % 60L)
            }
            canvas.drawText(label, textLeft, r - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
        }
    }

    companion object {
        /** Width and height in pixels of a capsule [heightPx] tall. */
        fun sizeFor(context: Context, heightPx: Int): Pair<Int, Int> {
            val density = context.resources.displayMetrics.density
            val height = heightPx.coerceAtLeast((28 * density).roundToInt())
            return Pair((height * 6.5f).roundToInt(), height)
        }
    }
}
