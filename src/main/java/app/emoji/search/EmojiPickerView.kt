/*
 * Draws the emoji grid for the panel's sections and turns touches into committed emoji, with a
 * popup for picking a variant. onMeasure lays out each section and writes its top, gridTop and
 * bottom back onto the section; onDraw and the touch handlers then read those bounds to find
 * visible rows and the cell under a finger. A press on an emoji with variants posts longPressTask,
 * which opens the popup. While popupItems is set, touches go to the popup handler instead of the
 * grid. Commits go through panel.onCommit and are recorded as recent.
 */
package app.emoji.search

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

internal class EmojiPickerView(
    service: FluentKeyboardService,
    private val panel: EmojiPanel,
) : View(service) {
    /**
     * Also the target cell width: onMeasure fits as many rowHeight-wide columns as the width
     * allows, then stretches them to fill it.
     */
    private val rowHeight = service.dp(46f)
    // Height of a section's title above its grid.
    private val headerHeight = service.dp(30f).roundToInt()
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = service.dp(28f)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = service.dp(12.5f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Grid shape from the last onMeasure; columns is at least 1, so the index math never divides
     * by zero.
     */
    private var columns = 1
    private var columnWidth = rowHeight.toFloat()
    /**
     * Section index and item index of the pressed cell, or null; drawn with a highlight and
     * compared on ACTION_UP to decide a commit.
     */
    private var selected: Pair<Int, Int>? = null
    /**
     * Variants shown in the popup; non-null means the popup is open, and onTouchEvent routes to
     * handlePopupTouch.
     */
    var popupItems: List<String>? = null
    private val popupRect = RectF()
    private var popupColumns = 1
    private var popupCellWidth = 0f
    private var popupCellHeight = 0f
    /**
     * Index into popupItems under the finger, or -1 for none.
     */
    private var popupHighlight = -1
    // Opens the variant popup for the held emoji.
    val longPressTask = Runnable {
        // Does nothing if the press was already released or moved off the cell, since those paths
        // clear selected.
        val pressed = selected ?: return@Runnable
        // Only emojis with two or more renderable variants have an entry, so plain emojis never
        // open a popup.
        val variants = EmojiPanel.variants[panel.sections[pressed.first].items[pressed.second]]
            ?: return@Runnable
        val padding = context.dp(6f)
        // The popup holds every variant side by side, each cell the size of a grid cell.
        popupColumns = variants.size
        popupCellWidth = columnWidth
        popupCellHeight = rowHeight
        val popupWidth = popupColumns * popupCellWidth + padding * 2f
        val popupHeight = popupCellHeight + padding * 2f
        // Centres the popup on the finger but keeps it within the view; if it is wider than the
        // view, left stays 0. Example: touchX 500, three variants, 154-px cells and 18-px padding
        // give width 498, so left is 251 in a 1080-px view.
        val left = maxOf(0f, minOf(touchX - popupWidth / 2f, width - popupWidth))
        // Sits one row above the finger, but no higher than the top of the scrolled area, so it
        // stays on screen.
        val top = maxOf(panel.gridScroll.scrollY.toFloat(), touchY - rowHeight - popupHeight)
        popupRect.set(left, top, left + popupWidth, top + popupHeight)
        popupItems = variants
        popupHighlight = -1
        // Marks that the finger which opened the popup is still down; the down point is reset to
        // here so later moves are measured against the slop from this spot.
        pendingLongPress = true
        moved = false
        downX = touchX
        downY = touchY
        // Clearing selected removes the grid highlight and stops the coming ACTION_UP from
        // committing the base emoji.
        selected = null
        panel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        invalidate()
    }
    /**
     * True from the long press until that gesture's ACTION_UP or ACTION_CANCEL; while true and the
     * finger has not moved, the popup neither highlights nor commits.
     */
    var pendingLongPress = false
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var touchX = 0f
    private var touchY = 0f
    private var dismissed = false
    private val popupPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clipRect = Rect()

    override fun onDetachedFromWindow() {
        // Stops a pending long press from firing after the view has left the window.
        removeCallbacks(longPressTask)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: 1080 px wide with 138-px rows gives 7 columns of 154.3 px each.
        columns = maxOf(1, (width / rowHeight).toInt())
        columnWidth = width / columns.toFloat()
        var y = 0
        for (section in panel.sections) {
            section.top = y
            // An empty section still takes one row, used for the placeholder text in onDraw; 20
            // items in 7 columns take ceil(20/7) = 3 rows.
            val rows = if (section.items.isEmpty()) 1 else ceil(section.items.size.toFloat() / columns).toInt()
            val gridHeight = (rowHeight * rows).roundToInt()
            section.gridTop = y + headerHeight
            section.bottom = section.gridTop + gridHeight
            y = section.bottom
        }
        // Adds a small bottom margin after the last section.
        setMeasuredDimension(width, y + context.dp(8f).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        val colors = panel.style.colors
        // Only the clipped area needs drawing; sections and rows outside it are skipped.
        canvas.getClipBounds(clipRect)
        labelPaint.color = colors.subText
        highlightPaint.color = colors.keyPressed
        emojiPaint.textSize = context.dp(28f)
        // Baseline offset that centres a glyph vertically on y, since ascent is negative and
        // descent positive.
        val emojiTop = -(emojiPaint.ascent() + emojiPaint.descent()) / 2f

        for ((sectionIndex, section) in panel.sections.withIndex()) {
            if (section.bottom < clipRect.top || section.top > clipRect.bottom) continue
            canvas.drawText(
                section.title,
                context.dp(12f),
                section.top + headerHeight - context.dp(9f),
                labelPaint,
            )
            if (section.items.isEmpty()) {
                // The placeholder uses a larger size, restored right after so later headers keep
                // 12.5dp.
                labelPaint.textSize = context.dp(14f)
                canvas.drawText(
                    "Emoji you use show up here",
                    context.dp(12f),
                    section.gridTop + rowHeight / 2f + context.dp(5f),
                    labelPaint,
                )
                labelPaint.textSize = context.dp(12.5f)
                continue
            }
            // Rows of this section inside the clip; lastRow may pass the real row count, which the
            // index check below handles.
            val firstRow = max(0, ((clipRect.top - section.gridTop) / rowHeight).toInt())
            val lastRow = ((clipRect.bottom - section.gridTop) / rowHeight).toInt()
            for (row in firstRow..lastRow) {
                for (column in 0 until columns) {
                    val index = row * columns + column
                    // Stops at the end of a partial last row.
                    if (index >= section.items.size) break
                    val x = (column % columns) * columnWidth + columnWidth / 2f
                    val y = section.gridTop + (index / columns) * rowHeight + rowHeight / 2f
                    if (selected == Pair(sectionIndex, index)) {
                        canvas.drawRoundRect(
                            RectF(
                                x - columnWidth / 2f + 2f,
                                y - rowHeight / 2f + 2f,
                                x + columnWidth / 2f - 2f,
                                y + rowHeight / 2f - 2f,
                            ),
                            16f,
                            16f,
                            highlightPaint,
                        )
                    }
                    canvas.drawText(section.items[index], x, y + emojiTop, emojiPaint)
                    // Emojis with variants get a small triangle in the lower right corner of their
                    // cell.
                    if (section.items[index] in EmojiPanel.variants) {
                        val cornerSize = context.dp(4f)
                        val cornerRight = x + columnWidth / 2f - context.dp(5f)
                        val cornerBottom = y + rowHeight / 2f - context.dp(5f)
                        // highlightPaint is borrowed for the triangle and set back to keyPressed
                        // so later highlights keep their colour.
                        highlightPaint.color = colors.subText
                        val cornerPath = Path().apply {
                            moveTo(cornerRight, cornerBottom - cornerSize)
                            lineTo(cornerRight, cornerBottom)
                            lineTo(cornerRight - cornerSize, cornerBottom)
                            close()
                        }
                        canvas.drawPath(cornerPath, highlightPaint)
                        highlightPaint.color = colors.keyPressed
                    }
                }
            }
        }

        // The popup is drawn last so it sits above the grid.
        val items = popupItems ?: return
        popupPaint.color = colors.key
        popupPaint.setShadowLayer(context.dp(6f), 0f, context.dp(2f), 0x55000000)
        canvas.drawRoundRect(popupRect, context.dp(14f), context.dp(14f), popupPaint)
        popupPaint.clearShadowLayer()
        val padding = context.dp(6f)
        // Glyph size follows the cell height, capped at the grid size, and is reset to 28dp after
        // the loop.
        emojiPaint.textSize = minOf(context.dp(28f), popupCellHeight * 0.62f)
        val popupEmojiTop = -(emojiPaint.ascent() + emojiPaint.descent()) / 2f
        items.forEachIndexed { index, emoji ->
            val x = popupRect.left + padding + (index % popupColumns) * popupCellWidth + popupCellWidth / 2f
            val y = popupRect.top + padding + (index / popupColumns) * popupCellHeight + popupCellHeight / 2f
            if (index == popupHighlight) {
                canvas.drawRoundRect(
                    RectF(
                        x - popupCellWidth / 2f + 2f,
                        y - popupCellHeight / 2f + 2f,
                        x + popupCellWidth / 2f - 2f,
                        y + popupCellHeight / 2f - 2f,
                    ),
                    16f,
                    16f,
                    highlightPaint,
                )
            }
            canvas.drawText(emoji, x, y + popupEmojiTop, emojiPaint)
        }
        emojiPaint.textSize = context.dp(28f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stored for longPressTask, which reads the last touch position when it fires.
        touchX = event.x
        touchY = event.y
        val open = popupItems
        // A new press outside an open popup closes it; this does not apply while the long-press
        // finger is still down.
        if (open != null && !pendingLongPress && event.actionMasked == MotionEvent.ACTION_DOWN &&
            !popupRect.contains(event.x, event.y)
        ) {
            popupItems = null
            dismissed = true
            invalidate()
            return true
        }
        // A touch that dismissed the popup is swallowed until it ends.
        if (dismissed) {
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) dismissed = false
            return true
        }
        return if (open != null) handlePopupTouch(event, open) else handlePickerTouch(event)
    }

    private fun handlePickerTouch(event: MotionEvent): Boolean {
        // Finds the section whose grid, not its header, contains y, then the cell index; headers,
        // space below the last row and the empty tail of a partial row give null.
        val cell = panel.sections.indexOfFirst { event.y >= it.gridTop && event.y < it.bottom }.takeIf { it >= 0 }
            ?.let { sectionIndex ->
                val section = panel.sections[sectionIndex]
                val row = ((event.y - section.gridTop) / rowHeight).toInt()
                // Column is clamped so x at or past the right edge stays in the last column.
                val column = (event.x / columnWidth).toInt().coerceIn(0, columns - 1)
                (row * columns + column).takeIf { it in section.items.indices }?.let {
                    Pair(sectionIndex, it)
                }
            }
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                selected = cell
                pendingLongPress = false
                if (cell != null && panel.sections[cell.first].items[cell.second] in EmojiPanel.variants) {
                    // Only emojis with variants schedule the popup, after 350 ms.
                    postDelayed(longPressTask, 350L)
                }
                invalidate()
                true
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressTask)
                // Commits only if the finger lifts on the cell it went down on; after a long press
                // selected is null, so nothing is committed here.
                selected?.takeIf { it == cell }?.let { pressed ->
                    val emoji = panel.sections[pressed.first].items[pressed.second]
                    panel.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    panel.onCommit(emoji)
                    EmojiSearchIndexLoader.addRecent(panel.context, emoji)
                }
                selected = null
                invalidate()
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Leaving the pressed cell cancels the selection and the pending popup; moving
                // back cannot reselect it, since selected stays null until the next ACTION_DOWN.
                if (cell != selected) {
                    removeCallbacks(longPressTask)
                    selected = null
                    invalidate()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressTask)
                selected = null
                invalidate()
                true
            }
            else -> true
        }
    }

    private fun handlePopupTouch(
        event: MotionEvent,
        items: List<String>,
    ): Boolean {
        // Cell under the finger, offset by the popup padding, or -1 when outside the popup or past
        // the last item.
        val targetIndex = if (popupRect.contains(event.x, event.y)) {
            val column = ((event.x - popupRect.left - context.dp(6f)) / popupCellWidth).toInt()
                .coerceIn(0, popupColumns - 1)
            val row = ((event.y - popupRect.top - context.dp(6f)) / popupCellHeight).toInt()
            (row * popupColumns + column).takeIf { row >= 0 && it in items.indices } ?: -1
        } else {
            -1
        }
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        if (pendingLongPress) {
            // Once the long-press finger moves beyond the touch slop from where the popup opened,
            // moved stays true for the rest of the gesture.
            if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) moved = true
        }
        return when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Lifting the long-press finger without moving commits nothing, so the popup stays
                // open for a separate tap; otherwise the variant under the finger is committed.
                val committedIndex = targetIndex.takeUnless { pendingLongPress && !moved } ?: -1
                if (committedIndex >= 0) {
                    val emoji = items[committedIndex]
                    panel.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    panel.onCommit(emoji)
                    EmojiSearchIndexLoader.addRecent(panel.context, emoji)
                    popupItems = null
                } else if (!pendingLongPress || moved) {
                    popupItems = null
                }
                pendingLongPress = false
                popupHighlight = -1
                invalidate()
                true
            }
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps the scrolling parent from taking over while the finger slides across the
                // variants.
                parent?.requestDisallowInterceptTouchEvent(true)
                // No highlight until the long-press finger has moved, matching the commit rule on
                // ACTION_UP.
                val newValue = if (pendingLongPress && !moved) -1 else targetIndex
                if (newValue != popupHighlight) {
                    popupHighlight = newValue
                    invalidate()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel leaves popupItems as is, so the popup stays open.
                pendingLongPress = false
                popupHighlight = -1
                invalidate()
                true
            }
            else -> true
        }
    }
}
