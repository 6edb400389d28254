/*
 * Eases the capsule's level toward its latest reading on every frame and turns the level history
 * into nine scrolling, smoothed waveform bars.
 */
package app.bubble

import android.animation.ValueAnimator
import android.os.SystemClock
import kotlin.math.exp
import kotlin.math.max

/** Advances the capsule's level follower and waveform bars on each animation frame. */
internal class WaveAnimatorListener(private val capsule: RecordingView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        capsule.phase = animator.animatedValue as Float
        val now = SystemClock.uptimeMillis()
        // Level follow: dt from the last update, target = the latest level
        // (0 if older than 400ms), rising faster than falling.
        val level = capsule.level
        var dt = 16L
        // The first frame assumes 16 ms; later gaps are clamped to 0..50 ms so a stall cannot make
        // the level jump.
        if (level.lastTime != Long.MIN_VALUE) dt = (now - level.lastTime).coerceIn(0L, 50L)
        level.lastTime = now
        val target = if (level.targetTime != Long.MIN_VALUE && now - level.targetTime <= 400L) level.target else 0f
        // Rising is faster: at dt 16 one step closes about 47% of the gap when rising and about
        // 16% when falling.
        val tau = if (target > level.current) 25f else 90f
        val rate = 1f - exp(-dt / tau)
        level.current += (target - level.current) * rate
        if (level.current < 0.002f) level.current = 0f
        // Bars: scroll the history every 60ms and interpolate between ticks.
        val bars = capsule.bars
        val cur = level.current
        val vis = bars.visual
        val hist = bars.history
        var barsDt = 0L
        if (bars.lastTime != Long.MIN_VALUE) barsDt = (now - bars.lastTime).coerceIn(0L, 100L)
        bars.lastTime = now
        bars.acc += barsDt.toFloat()
        // next holds the peak level since the last tick; each 60 ms tick shifts the history left
        // and stores that peak in slot 8.
        bars.next = max(bars.next, cur)
        while (bars.acc >= 60f) {
            bars.acc -= 60f
            hist[8] = bars.next
            for (i in 0 until 8) hist[i] = hist[i + 1]
            bars.next = cur
        }
        hist[8] = bars.next
        val t = bars.acc / 60f
        for (i in 0 until 8) vis[i] = hist[i] + (hist[i + 1] - hist[i]) * t
        // The last bar always shows the live level; the others slide between ticks by t = acc /
        // 60.
        vis[8] = cur
        // Smooth each inner bar with its neighbours (0.2 / 0.6 / 0.2).
        var prev = vis[0]
        for (i in 1 until 8) {
            val orig = vis[i]
            // prev keeps the unsmoothed value, so each bar is blended with raw neighbours; bars 0
            // and 8 stay unsmoothed.
            vis[i] = vis[i + 1] * 0.2f + (0.6f * orig + prev * 0.2f)
            prev = orig
        }
        capsule.invalidate()
    }
}
