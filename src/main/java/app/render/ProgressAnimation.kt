/*
 * Drives an Animatable forever, either bouncing between 1 and 0 or sweeping linearly up to 1 and
 * snapping back to 0. Each leg's tween lasts durationMillis times the distance still to travel, so
 * a run that starts mid-way keeps the same speed. The loops have no exit condition of their own.
 */
package app.render

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.roundToInt

class ProgressAnimation(
    private val reversed: Boolean,
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val durationMillis: Int
) {
    suspend fun CoroutineScope.invoke() {
        if (reversed) {
            // Ping-pong between 1 and 0, scaling the duration by the distance left
            var forward = true
            while (true) {
                val target = if (forward) 1.0f else 0.0f
                val delta = abs(target - animatable.value)
                // With durationMillis 1000 and value 0.25 heading for 1, delta is 0.75 and the
                // tween lasts 750 ms; a zero distance still gets the 1 ms floor.
                val millis = (durationMillis * delta).roundToInt().coerceAtLeast(1)
                animatable.animateTo(target, tween(millis))
                forward = !forward
            }
        } else {
            // Run linearly up to 1, then restart from 0
            while (true) {
                val delta = 1.0f - animatable.value
                val millis = (durationMillis * delta).roundToInt().coerceAtLeast(1)
                animatable.animateTo(1.0f, tween(millis, 0, LinearEasing))
                animatable.snapTo(0.0f)
            }
        }
    }
}
