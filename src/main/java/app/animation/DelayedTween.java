/*
 * Eases a value from its start to its target over a fixed duration that begins only after a delay.
 * The delay is taken off the play time, which is then clamped to [0, duration] and turned into a 0
 * to 1 progress for the easing. The velocity method samples the value method twice, and the
 * reported duration covers the delay plus the tween.
 */
package app.animation;

public final class DelayedTween implements VectorizedAnimationSpec {
    public final int durationMillis;
    public final Easing easing;
    public final long durationNanos;
    public final long delayNanos;

    public DelayedTween(int durationMillis, int delayMillis, Easing easing) {
        this.durationMillis = durationMillis;
        this.easing = easing;
        // The long literal makes the product long, so a large millisecond count does not overflow
        // int arithmetic.
        this.durationNanos = durationMillis * 1_000_000L;
        this.delayNanos = delayMillis * 1_000_000L;
    }

    @Override
    public final float getValueFromNanos(long playTimeNanos, float initialValue, float targetValue, float initialVelocity) {
        long adjustedTime = playTimeNanos - this.delayNanos;
        if (adjustedTime < 0L) {
            adjustedTime = 0L;
        }

        long clampedTime = adjustedTime > this.durationNanos ? this.durationNanos : adjustedTime;
        // A zero duration would divide 0 by 0, so progress 1 is used instead and the value snaps
        // to the target. Example: a 300 ms duration, a 100 ms delay and a play time of 250 ms give
        // 150,000,000 / 300,000,000 = 0.5.
        float progress = this.durationMillis == 0 ? 1.0f : (float) clampedTime / (float) this.durationNanos;
        float easedProgress = this.easing.transform(progress);

        return (1 - easedProgress) * initialValue + targetValue * easedProgress;
    }

    @Override
    public final float getVelocityFromNanos(long playTimeNanos, float initialValue, float targetValue, float initialVelocity) {
        long adjustedTime = playTimeNanos - this.delayNanos;
        if (adjustedTime < 0L) {
            adjustedTime = 0L;
        }

        long clampedTime = adjustedTime > this.durationNanos ? this.durationNanos : adjustedTime;
        // During the delay, or at the very start, there is no earlier sample to difference, so the
        // caller's initial velocity is handed back unchanged.
        if (clampedTime == 0L) {
            return initialVelocity;
        }

        // Finite difference over a 1,000,000 step, scaled by 1000 to give the change per
        // 1,000,000,000.
        // getValueFromNanos takes the delay off again, so it is added back to the clamped time.
        float previousValue = this.getValueFromNanos(clampedTime + this.delayNanos - 1_000_000L, initialValue, targetValue, initialVelocity);
        float currentValue = this.getValueFromNanos(clampedTime + this.delayNanos, initialValue, targetValue, initialVelocity);
        return 1000.0f * (currentValue - previousValue);
    }

    @Override
    public final long getDurationNanos(float initialValue, float targetValue, float initialVelocity) {
        return this.durationNanos + this.delayNanos;
    }
}
