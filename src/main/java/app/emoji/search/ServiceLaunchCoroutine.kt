/*
 * Runs one of five jobs chosen by variant, with target cast to the type that branch expects. Value
 * means a different thing per branch: a delay, packed coordinates, a transcript id or a timeout.
 * Variants 0 and 2 wait value milliseconds, reset the engine to idle, then close the recording
 * view or end the bubble session. Variant 1 animates an offset, variant 3 deletes a transcript on
 * the IO dispatcher, and the default fails a pending request.
 */
package app.emoji.search

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import com.pelvora.fluent.keyboard.FluentKeyboardService
import com.pelvora.fluent.overlay.BubbleService
import app.speech.IdleState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import motion.offsetSpringSpec
import request.PendingRequest
import request.RequestTimeoutException
import app.voice.state.MainViewModel

class ServiceLaunchCoroutine(
    private val value: Long,
    private val target: Any,
    private val variant: Int
){
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke() {
        when (variant) {
            0 -> {
                val service = target as FluentKeyboardService
                delay(value)
                service.engine.mutableState.value = IdleState
                service.hideRecordingView()
            }
            1 -> {
                // value carries the target Offset packed as x/y float bits (x high, y low)
                val offset = Offset(Float.fromBits((value ushr 32).toInt()), Float.fromBits(value.toInt()))
                (target as Animatable<Offset, AnimationVector2D>).animateTo(offset, offsetSpringSpec)
            }
            2 -> {
                val service = target as BubbleService
                delay(value)
                service.engine.mutableState.value = IdleState
                service.endSession()
            }
            3 -> {
                val repository = (target as MainViewModel).app.transcriptRepository()
                withContext(Dispatchers.IO) {
                    repository.delete(value)
                }
            }
            else -> {
                // Once the deadline has passed, fail the caller that is still waiting.
                delay(value - 8L)
                // The two delays add up to value milliseconds. If value is below 8, the first
                // delay is non-positive and returns at once. A null continuation means nothing is
                // resumed.
                delay(8L)
                (target as PendingRequest).continuation?.resumeWith(Result.failure(RequestTimeoutException(value)))
            }
        }
    }
}
