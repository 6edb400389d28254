/*
 * Runs one of several unrelated jobs, chosen by the integer passed at construction, on a target
 * and an argument that run() casts to the types that job expects. Each case uses only its own
 * target and argument, and no state is kept between runs. If the target or argument has the wrong
 * type for the id, run() fails with a ClassCastException; construction does not check. Any id
 * outside 0 to 10 runs the target as a command and then drains the argument as a guard.
 */
package app.ui.lifecycle

import android.graphics.Rect
import android.graphics.Typeface
import android.util.LongSparseArray
import android.view.HapticFeedbackConstants
import app.bubble.BubbleTouchListener
import app.collections.ArrayUtils
import app.dictation.DictationListener
import app.dictation.state.DictationState
import app.display.DensityUtils
import app.emoji.search.EmojiPanel
import app.emoji.search.EmojiPickerView
import app.emoji.search.EmojiSection
import app.entry.TextEntry
import app.fonts.TypefaceHolder
import app.keys.KeyChordFactory
import app.math.MathUtils
import app.network.NetworkClient
import app.network.model.NetworkRequest
import app.scheduling.DelayedTaskTracker
import app.session.SessionEvent
import app.session.SessionId
import app.session.SessionListener
import app.session.SessionManager
import app.tasks.SessionItem
import app.util.ExecutorGuard
import app.util.Helpers
import com.pelvora.fluent.overlay.BubbleService
import kotlin.math.ceil
import java.util.UUID

/** Runnable whose work is picked by [id]. */
class RunnableTask(val id: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        // Ids 0 through 10 each have their own case; every other id reaches the else branch.
        when (id) {
            0 -> {
                val activity = target as HostActivity
                val dispatcher = argument as PagerDispatcher
                // The observer acts only on ON_CREATE. It sets the dispatcher's back dispatcher
                // from the activity and then registers the dispatcher's callback. The androidx
                // registry brings a newly added observer up to the current state, so a late add
                // still delivers ON_CREATE.
                activity.lifecycleRegistry.addObserver(BackCallbackObserver(dispatcher, activity))
            }
            1 -> {
                KeyChordFactory.update(target as TextEntry, argument as LongSparseArray<*>)
            }
            2 -> {
                (target as TypefaceHolder).setTypeface(argument as Typeface)
            }
            3 -> {
                val manager = target as SessionManager
                val item = argument as SessionItem
                // The manager's lock is held for the whole walk, so the listener list cannot
                // change midway. The size is read once, and every listener present at entry
                // receives the item with false as the second argument, in list order.
                synchronized(manager.lock) {
                    val listeners = manager.listeners
                    val size = listeners.size
                    var i = 0
                    while (i < size) {
                        val listener = listeners[i]
                        i++
                        (listener as SessionListener).onSessionEvent(item, false)
                    }
                }
            }
            // The event is forwarded to the tracker's callback handler with 3 as the second
            // argument.
            4 -> {
                (target as DelayedTaskTracker).callbackHandler.dispatch(argument as SessionEvent, 3)
            }
            5 -> {
                val panel = argument as EmojiPanel
                // An empty target list selects tab 1 with false as the second argument. Otherwise
                // the panel goes to page 0.
                if ((target as ArrayList<*>).isEmpty()) {
                    panel.selectTab(1, false)
                } else {
                    panel.selectPage(0)
                }
            }
            6 -> {
                val view = target as EmojiPickerView
                val panel = argument as EmojiPanel
                // selected pairs a section number with an index inside that section. A null
                // selection makes the case do nothing.
                val selected = view.selected
                if (selected != null) {
                    val section = (selected.first as Number).toInt()
                    val index = (selected.second as Number).toInt()
                    val item = ArrayUtils.getAt(index, (panel.sections[section] as EmojiSection).items) as String?
                    if (item != null) {
                        // A missing item or missing variants entry ends the case without a popup,
                        // and so does a detached view.
                        val variants = (EmojiPanel.variants as Map<*, *>)[item] as List<*>?
                        // only emojis with at least two variants open the popup
                        if (variants != null && variants.size >= 2 && view.isAttachedToWindow) {
                            // From here the view switches to the popup. The parent is told not to
                            // intercept touches, the current touch point becomes the down point,
                            // and moved is cleared.
                            view.pendingLongPress = true
                            val parent = view.parent
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true)
                            }
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            view.downX = view.touchX
                            view.downY = view.touchY
                            view.moved = false
                            val render = view.state.sections[section] as EmojiSection
                            val dp = DensityUtils.dp(view.context, 6.0f)
                            // The popup has at least 6 columns or as many as the grid, capped by
                            // the variant count. For example, 8 variants with 5 grid columns give
                            // min(8, 6) = 6 columns, and ceil(8 / 6) = 2 rows.
                            view.popupColumns = Math.min(variants.size, Math.max(6, view.columns))
                            val rows = ceil(variants.size.toFloat() / view.popupColumns).toInt()
                            val rect = Rect()
                            view.getLocalVisibleRect(rect)
                            val columnWidth = view.columnWidth
                            val viewWidth = view.width.toFloat()
                            val inset = dp * 2
                            // Cells are narrower than grid cells only when the popup plus a 12dp
                            // inset (2 × 6dp) would not fit in the view width.
                            view.popupCellWidth = Math.min(columnWidth, (viewWidth - inset) / view.popupColumns)
                            val rowHeight = view.rowHeight
                            val availableHeight = rect.height() - inset
                            val rowCount = rows.toFloat()
                            // Each row's height is capped the same way, so all rows fit in the
                            // visible height minus the inset.
                            val popupCellHeight = Math.min(rowHeight, availableHeight / rowCount)
                            view.popupCellHeight = popupCellHeight
                            val popupWidth = view.popupColumns * view.popupCellWidth + inset
                            val popupHeight = rowCount * popupCellHeight + inset
                            val columns = view.columns
                            // Column and row come from the index within its section. The section's
                            // gridTop is added, which places cellTop in view coordinates.
                            val column = (index % columns).toFloat()
                            val cellWidth = view.columnWidth
                            val centerX = cellWidth / 2.0f + column * cellWidth
                            val cellTop = index / columns * rowHeight + render.gridTop
                            // above the cell if it fits, else below, else pinned to the visible area
                            var top = cellTop - popupHeight
                            val visibleTop = rect.top.toFloat()
                            if (top < visibleTop) {
                                top = cellTop + rowHeight
                            }
                            val visibleBottom = rect.bottom.toFloat()
                            if (top + popupHeight > visibleBottom) {
                                // For example, with the visible area 0 to 500, a popup height of
                                // 120, a cellTop of 20 and a row height of 60, the popup does not
                                // fit above (top -100). Below gives 80, which fits, so top stays
                                // 80.
                                top = Math.max(visibleTop, visibleBottom - popupHeight)
                            }
                            // The popup is centred on the cell and then clamped into the view
                            // width. When the popup is wider than the view, the upper bound is 0,
                            // so it starts at the left edge.
                            val left = MathUtils.clamp(
                                centerX - popupWidth / 2.0f,
                                0.0f,
                                Math.max(0.0f, view.width - popupWidth)
                            )
                            view.popupRect.set(left, top, popupWidth + left, popupHeight + top)
                            view.popupItems = variants
                            // A highlight of -1 means no variant is highlighted yet. Because
                            // selected is cleared, a repeat run on the same view finds no
                            // selection and returns early.
                            view.popupHighlight = -1
                            view.selected = null
                            view.invalidate()
                        }
                    }
                }
            }
            7 -> {
                val listener = target as BubbleTouchListener
                val service = argument as BubbleService
                // The listener's flag is set first. The service then plays haptic 1, turns on
                // push-to-talk and starts dictation.
                listener.longPressFired = true
                service.haptic(1)
                service.pushToTalk = true
                service.beginDictation()
            }
            8 -> {
                val listeners = target as List<*>
                val state = argument as DictationState
                // Every listener receives the same result from the state, in list order.
                for (listener in listeners) {
                    (listener as DictationListener).onDictation(state.result)
                }
            }
            9 -> {
                // The UUID is passed on in its standard string form.
                Helpers.bindSession(target as SessionId, (argument as UUID).toString())
            }
            10 -> {
                (target as NetworkClient).send(argument as NetworkRequest)
            }
            else -> {
                val command = target as Runnable
                val guard = argument as ExecutorGuard
                // The guard hands on its next task even if the command throws.
                try {
                    command.run()
                } finally {
                    guard.drain()
                }
            }
        }
    }
}
