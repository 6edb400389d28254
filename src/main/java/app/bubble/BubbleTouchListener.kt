/*
 * Turns raw touches on the bubble into a tap, a hold or a drag. ACTION_DOWN resets the local flags
 * and posts a delayed hold runnable on the service handler. Moves past the slop cancel that
 * runnable and shift the window through the shared layout params. UP or CANCEL also cancel it,
 * then act on whichever flags were set.
 */
package app.bubble

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import com.pelvora.fluent.overlay.BubbleService
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The bubble's tap / hold / drag gesture. A tap toggles dictation, holding past
 * the long-press timeout runs [longPressRunnable], releasing a push-to-talk hold
 * finishes dictation, and moving past the touch slop drags the bubble.
 *
 * `pushToTalk` is owned by the service; the drag origin, `dragging`,
 * `longPressFired` and the long-press runnable live here.
 */
class BubbleTouchListener(
    private val service: BubbleService,
    private val params: WindowManager.LayoutParams,
) : View.OnTouchListener {

    private val touchSlop = ViewConfiguration.get(service).scaledTouchSlop
    /**
     * Finger position at ACTION_DOWN; each move is measured from here, so rounding never
     * accumulates.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    private var startX = 0
    private var startY = 0
    private var dragging = false
    private var longPressFired = false
    /**
     * Runs only if the finger stays down without dragging for the long-press timeout: it sets
     * pushToTalk, then starts dictation, which the release stops.
     */
    private val longPressRunnable = Runnable {
        longPressFired = true
        service.haptic(1) // Light tap at long-press
        service.pushToTalk = true
        service.beginDictation()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX; downRawY = event.rawY
                startX = params.x; startY = params.y
                dragging = false; longPressFired = false
                (v as BubbleView).isPressed = true
                service.handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true
                    service.handler.removeCallbacks(longPressRunnable)
                }
                // A fired hold pins the bubble: later moves may still set dragging, but the window
                // stays put and UP takes the hold branch.
                if (dragging && !longPressFired) {
                    val (sw, sh) = service.screenSize()
                    // Clamped to keep the bubble on screen, e.g. screen width 1080 and bubble
                    // width 150 cap x at 930.
                    params.x = (startX + dx).roundToInt().coerceIn(0, sw - params.width)
                    params.y = (startY + dy).roundToInt().coerceIn(0, sh - params.height)
                    // A failed layout update is ignored so the gesture goes on.
                    runCatching { service.windowManager.updateViewLayout(v, params) }
                }
            }
            MotionEvent.ACTION_UP -> {
                service.handler.removeCallbacks(longPressRunnable)
                (v as BubbleView).isPressed = false
                // A fired hold wins over a drag; only a touch with neither flag set counts as a
                // tap.
                when {
                    // Hold-to-talk: releasing the finger stops the dictation.
                    longPressFired -> {
                        if (service.pushToTalk) {
                            if (service.engine.running.get()) service.finishDictation()
                            service.pushToTalk = false
                            service.releasePushToTalkBubble()
                        }
                    }
                    dragging -> service.snapToEdge(v, params)
                    else -> {
                        // Tap toggles dictation.
                        service.haptic(0)
                        service.pushToTalk = false
                        service.beginDictation()
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                service.handler.removeCallbacks(longPressRunnable)
                (v as BubbleView).isPressed = false
                // A cancelled push-to-talk hold releases its session.
                if (longPressFired && service.pushToTalk) {
                    if (service.engine.running.get()) service.finishDictation()
                    service.pushToTalk = false
                    service.releasePushToTalkBubble()
                }
            }
            else -> return false
        }
        // Every handled action consumes the event; other actions, such as extra pointers, return
        // false.
        return true
    }
}
