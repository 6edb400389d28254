/*
 * Draws a soft keyboard with a toolbar strip on top and turns touches on it into edits through the
 * owning input method service. layoutKeys turns the row layout for the current mode into placed
 * key rectangles and toolbar hit rectangles, cached per width; onDraw and the touch code both read
 * those rectangles, so keys can only be hit after a layout exists. A touch in the strip records a
 * pressed zone that acts on lift, while a touch below it takes the nearest key, holds it per
 * pointer and performs it in releaseKey. While emoji search is open, key presses edit the search
 * query instead of the text field. Display setters skip equal values and redraw, and mode or globe
 * changes also force a fresh layout.
 */
package app.emoji.search

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.graphics.ColorUtils
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Takes the service twice, once as the view context and once as the object it calls back. Input,
 * panels and suggestion state live on the service; this view holds only what it draws and which
 * keys are held.
 */
class KeyboardView(context: FluentKeyboardService, private val service: FluentKeyboardService) : View(context) {
    /**
     * Only redraws, because colors and shapes are read from style on every draw and no relayout is
     * needed.
     */
    var style: KeyboardStyle = KeyboardStyle.create(context)
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * Changing the layout mode clears the width cache so layoutKeys rebuilds even at the same
     * width. Before the view has a width, the rebuild waits for onSizeChanged.
     */
    var mode: LayoutMode = LayoutMode.LETTERS
        set(value) {
            if (field == value) {
                return
            }
            field = value
            lastWidth = -1
            if (width > 0) {
                layoutKeys(width)
            }
            invalidate()
        }
    /**
     * The globe flag selects a different row layout, so it relays out the same way as mode.
     */
    var showGlobe: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            lastWidth = -1
            if (width > 0) {
                layoutKeys(width)
            }
            invalidate()
        }
    /**
     * OFF, ONCE after a single tap (cleared after the next character), or LOCKED after a quick
     * double tap; only the redraw depends on it here.
     */
    var shift: ShiftState = ShiftState.OFF
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * Empty means the enter key shows a drawn return arrow; any other text is drawn as the key
     * label instead.
     */
    var enterLabel: String = ""
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    var historyEnabled: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    var micEnabled: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * Non-empty suggestions take the place of the app, clipboard and history buttons in the strip,
     * and only the first three are drawn.
     */
    var suggestions: List<String> = emptyList()
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * A non-empty toast is drawn instead of both suggestions and buttons, but zoneAt does not look
     * at it, so taps still reach the areas beneath it.
     */
    var toast: String = ""
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    /**
     * Read on each touch down; it changes nothing on screen, so it needs no setter.
     */
    var hapticsEnabled: Boolean = true
    var toolbarHidden: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    /**
     * Set only for character keys; it drives the enlarged preview drawn above the key.
     */
    var pressedKey: Placed? = null
    /**
     * True once the delayed repeat has run, which tells releaseKey not to delete one more time on
     * lift.
     */
    var backspaceRepeating = false
    /**
     * Zone under the finger that went down in the strip: app, clip, hist, mic, or s followed by a
     * suggestion slot index; null when none is pressed.
     */
    var pressedZone: String? = null

    private val density: Float = context.resources.displayMetrics.density
    /**
     * Total key-area height: a 6 dp bottom gap, five 8 dp row gaps, one 41 dp row and four 38 dp
     * rows, 239 dp in all. The five gaps are counted whatever the layout's row count.
     */
    private val keysHeight: Float
        get() = 6.0f * this.density + (this.rowGap * 5 + (41.0f * this.density + 38.0f * this.density * 4))
    private val gap: Float
        get() = (6.0f * this.density)
    private val rowGap: Float
        get() = (8.0f * this.density)
    private val sidePad: Float
        get() = (4.0f * this.density)

    /**
     * 41 dp rounded to whole pixels; at density 3 this is 123 px. The strip sits above the keys
     * and also sets where the first row starts.
     */
    val stripHeight: Int
        get() = (41.0f * this.density).roundToInt()

    // Height of the toolbar strip plus the first letter row, down to the middle of the following row gap.
    val searchCoverHeight: Int
        get() {
            val size = KeyboardLayouts.layoutFor(LayoutMode.LETTERS, showGlobe).size
            val rows = size.toFloat()
            // Same row height formula as layoutKeys. For five letter rows it is (239 - 40 - 6 -
            // 41) dp / 4 = 38 dp, so the cover reaches 41 + 8 + 38 + 4 = 91 dp.
            val rowHeight = (keysHeight - rowGap * rows - 6.0f * density - 41.0f * density * rows / 5) / (size - 1)
            val top = stripHeight + rowGap + rowHeight
            return (rowGap / 2.0f + top).roundToInt()
        }

    /**
     * Keys with their rectangles for the current width and mode, replaced as a whole by
     * layoutKeys.
     */
    private var placed: List<Placed> = emptyList()
    /**
     * Width of the last layout, or -1 to force the next layoutKeys call to rebuild.
     */
    private var lastWidth = -1
    /**
     * Maps a pointer id to the key it went down on. A key stays held until releaseKey removes it,
     * and onDraw shows each held key as pressed.
     */
    private val pointerKeys = HashMap<Int, Placed>()
    /**
     * Posts to the main thread, where touches are also delivered, so a repeat never runs in the
     * middle of touch handling.
     */
    private val repeatHandler = Handler(Looper.getMainLooper())
    /**
     * All paints are shared across draw calls, so each use sets its own color, width and typeface
     * first.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textAlign = Paint.Align.CENTER
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
        this.strokeCap = Paint.Cap.ROUND
        this.strokeJoin = Paint.Join.ROUND
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch path that is reset before each shape, so two shapes may never be built on it at the
     * same time.
     */
    private val path = Path()
    private val regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
    private val mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val appRect = RectF()
    private val clipRect = RectF()
    private val historyRect = RectF()
    private val micRect = RectF()
    /**
     * Hit and draw areas for the three suggestion slots, filled in by layoutKeys.
     */
    private val suggestionRects = arrayOf(RectF(), RectF(), RectF())

    // Keeps deleting while backspace is held.
    private val backspaceRepeat: Runnable = object : Runnable {
        override fun run() {
            // Marks that the hold has turned into a repeat before the first delete, so the later
            // release skips its own single delete.
            backspaceRepeating = true
            // During emoji search the held key edits the query, as a single tap does.
            if (service.emojiSearchView != null) service.setEmojiQuery(service.currentQuery.dropLast(1)) else service.deleteBackward()
            // Reposts itself every 50 ms until releaseKey, a cancel or a detach removes it; the
            // first run comes 400 ms after the touch down.
            repeatHandler.postDelayed(this, 50L)
        }
    }

    /**
     * App mark drawn in a 100 x 100 box. The path is built on first draw and reused. It is a circle
     * of radius 50 centred in the 100 x 100 box.
     */
    private val markPath: Path by lazy {
        Path().apply {
            addCircle(50.0f, 50.0f, 50.0f, Path.Direction.CW)
        }
    }

    companion object {
        // Draws one stroke of an arrow head: the direction (dirX, dirY) rotated by the given degrees.
        @JvmStatic
        fun drawRotatedLine(
            dirX: Float,
            dirY: Float,
            canvas: Canvas,
            x: Float,
            y: Float,
            length: Float,
            view: KeyboardView,
            degrees: Double
        ) {
            // A standard 2D rotation of the direction vector. Screen y grows downward, so positive
            // degrees turn clockwise on screen; for example (1, 0) at 90 degrees becomes (0, 1), a
            // stroke straight down.
            val radians = Math.toRadians(degrees)
            val rotatedX = cos(radians).toFloat() * dirX - sin(radians).toFloat() * dirY
            val rotatedY = dirX * sin(radians).toFloat()
            canvas.drawLine(
                x,
                y,
                rotatedX * length + x,
                (dirY * cos(radians).toFloat() + rotatedY) * length + y,
                view.strokePaint
            )
        }
    }

    /**
     * Reads the pointer through the action index, so each finger in a multi-touch gesture is
     * handled on its own down and up. Every event is consumed by returning true.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val actionIndex = event.actionIndex
        val pointerId = event.getPointerId(actionIndex)

        val actionMasked = event.actionMasked
        when (actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(actionIndex)
                val y = event.getY(actionIndex)
                // The strip only records which zone is pressed; the action waits for lift so that
                // sliding off cancels it.
                if (y < stripHeight) {
                    pressedZone = zoneAt(x)
                    if (pressedZone != null && hapticsEnabled) {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    }
                    invalidate()
                    return true
                }
                // A new key press first performs every key still held, so a second finger commits
                // the first finger's key before its own is tracked.
                pointerKeys.keys.toList().forEach {
                    releaseKey(it, true)
                }
                var target: Placed? = null
                if (y >= stripHeight) {
                    // Nearest key to the touch point
                    val keys = placed.iterator()
                    if (keys.hasNext()) {
                        var nearest = keys.next()
                        if (keys.hasNext()) {
                            val rect = nearest.rect
                            // Distance from the point to a rectangle is zero inside it and grows
                            // outside, so a touch in a gap still lands on the closest key. Squared
                            // distances are compared, which keeps the order without a square root.
                            val dx = if (x < rect.left) rect.left - x else if (x > rect.right) x - rect.right else 0.0f
                            val dy = if (y < rect.top) rect.top - y else if (y > rect.bottom) y - rect.bottom else 0.0f
                            var bestDist = dx * dx + dy * dy
                            do {
                                val next = keys.next()
                                val rect2 = next.rect
                                val dx2 = if (x < rect2.left) rect2.left - x else if (x > rect2.right) x - rect2.right else 0.0f
                                val dy2 = if (y < rect2.top) rect2.top - y else if (y > rect2.bottom) y - rect2.bottom else 0.0f
                                val dist = dx2 * dx2 + dy2 * dy2
                                // Strictly greater keeps the earlier key on ties: a point 3 px
                                // past one key's right edge and 3 px before the next key's left
                                // edge goes to the left key.
                                if (bestDist > dist) {
                                    nearest = next
                                    bestDist = dist
                                }
                            } while (keys.hasNext())
                        }
                        target = nearest
                    }
                }
                // With no placed keys, before the first layout, the touch is consumed and nothing
                // is held.
                if (target != null) {
                    pointerKeys[pointerId] = target
                    if (hapticsEnabled) {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    }
                    val code = target.key.code
                    if (code == KeyType.CHAR) {
                        pressedKey = target
                    }
                    // The first repeat fires after 400 ms; a lift before then deletes once through
                    // releaseKey.
                    if (code == KeyType.BACKSPACE) {
                        backspaceRepeating = false
                        repeatHandler.postDelayed(backspaceRepeat, 400L)
                    }
                    invalidate()
                    return true
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val zone = pressedZone
                // The zone is not tied to a pointer id, so any lifting pointer that holds no key
                // ends it; a pointer that holds a key goes to releaseKey below instead.
                if (zone != null && pointerId !in pointerKeys) {
                    pressedZone = null
                    invalidate()
                    // Acting only when the lift point maps to the same zone lets the user cancel
                    // by sliding away along the strip.
                    if (zoneAt(event.getX(actionIndex)) == zone) {
                        if (zone == "mic") {
                            service.toggleDictation()
                            return true
                        }
                        if (zone == "app") {
                            service.openAppPanel()
                            return true
                        }
                        if (zone == "clip") {
                            // The clipboard panel needs the panel host, the service's keyboard
                            // view and the clipboard history; if any is missing the tap does
                            // nothing. The history is refreshed before the panel is built, and the
                            // host is emptied so only this panel shows.
                            val host = service.panelContainer ?: return true
                            val keyboard = service.keyboardView ?: return true
                            val history = service.clipboardWatcher ?: return true
                            history.refresh()
                            host.removeAllViews()
                            host.addView(
                                ClipboardPanel(
                                    service,
                                    keyboard.style,
                                    keyboard.stripHeight,
                                    history,
                                    service::closePanel,
                                    { text: String -> service.pasteText(text) },
                                    service::pasteScreenshot,
                                    service::openApp
                                )
                            )
                            FluentKeyboardService.syncPanelHeight(host, keyboard)
                            host.visibility = View.VISIBLE
                            return true
                        }
                        // History needs the host, a keyboard view and the service's history
                        // setting. The panel is shown from a coroutine on the service scope, so
                        // the touch returns before it appears.
                        if (zone == "hist") {
                            val host = service.panelContainer ?: return true
                            val keyboard = service.keyboardView
                            if (keyboard == null || !service.historyEnabled) {
                                return true
                            }
                            val app = service.application as VoiceApp
                            service.scope.launch {
                                service.showHistoryPanel(app, host, keyboard)
                            }
                            return true
                        }
                        // Suggestion zones are named s0, s1 or s2, so the text after the s is the
                        // slot index. The inserted text comes from the service's last result slots
                        // at that index, not from the suggestions list drawn in the strip.
                        if (zone.startsWith("s")) {
                            val index = zone.substring(1).toInt()
                            val ic = service.currentInputConnection
                            if (ic == null) {
                                return true
                            }
                            val last = service.lastResult
                            if (last != null) {
                                val slot = last.slots.getOrNull(index)
                                if (slot != null) {
                                    // The typed word is shown in quotes; the quotes are not inserted.
                                    val trimmed = slot.trim().removeSurrounding("\"")
                                    val suggestion = if (trimmed.length > 0) trimmed else null
                                    if (suggestion == null) {
                                        return true
                                    }
                                    // Replace the word being composed with the chosen suggestion
                                    val before = ic.getTextBeforeCursor(service.composingText.length, 0)?.toString() ?: ""
                                    // The composing word is deleted only when the text right
                                    // before the cursor equals it; otherwise the suggestion is
                                    // just inserted. For example, composing "helo" with "helo"
                                    // before the cursor deletes four characters, then "hello " is
                                    // committed.
                                    if (service.composingText.length > 0 && before == service.composingText) {
                                        ic.deleteSurroundingText(service.composingText.length, 0)
                                    }
                                    // The trailing space ends the word, which is why composing is
                                    // turned off and any pending correction undo is dropped
                                    // afterwards.
                                    ic.commitText(suggestion + " ", 1)
                                    service.lastCorrection = null
                                    service.composing = false
                                    service.updateAutoShift()
                                    service.refreshSuggestions()
                                    return true
                                }
                            }
                            return true
                        }
                    }
                    return true
                }
                // A pointer that holds a key releases it here even while a zone is pressed; the
                // zone waits for its own pointer.
                releaseKey(pointerId, true)
                return true
            }
            // Cancel drops every held key without performing it and clears the zone without
            // acting.
            MotionEvent.ACTION_CANCEL -> {
                pressedZone = null
                pointerKeys.keys.toList().forEach {
                    releaseKey(it, false)
                }
                return true
            }
            else -> return true
        }
    }

    /**
     * Ends the hold for one pointer and, when perform is true, applies the key. A pointer with no
     * held key does nothing, so a repeated up for the same pointer is harmless.
     */
    fun releaseKey(pointerId: Int, perform: Boolean) {
        val released = pointerKeys.remove(pointerId)
        if (released != null) {
            val key: EmojiKey = released.key
            val keyCode = key.code
            if (keyCode == KeyType.BACKSPACE) {
                repeatHandler.removeCallbacks(backspaceRepeat)
                // After repeat deletes have run, the lift only ends the repeat; otherwise
                // backspace falls through and deletes once.
                if (backspaceRepeating) {
                    backspaceRepeating = false
                    invalidate()
                    return
                }
            }
            if (pressedKey == released) {
                pressedKey = null
            }
            invalidate()
            // Cancelled presses stop here, after the pressed look has been cleared.
            if (!perform) {
                return
            }

            // Shift, mode and labels are read and changed on the service's keyboard view rather
            // than on this instance.
            val keyboard = service.keyboardView
            if (keyboard == null) {
                return
            }

            // While emoji search is open, typing edits the search query; the globe key still switches keyboards
            if (service.emojiSearchView != null && keyCode != KeyType.GLOBE) {
                // Only character, backspace, space and emoji keys act during search; shift, mode,
                // enter and mic keys reach the empty branch and do nothing.
                when (keyCode) {
                    KeyType.CHAR -> {
                        // Letters are lowercased for the query whatever the shift state.
                        service.setEmojiQuery(service.currentQuery + keyboard.displayLabel(key).lowercase())
                    }
                    KeyType.BACKSPACE -> {
                        service.setEmojiQuery(service.currentQuery.dropLast(1))
                    }
                    KeyType.SPACE -> {
                        // Keeps at most one space in a row and never starts the query with one:
                        // "cat" becomes "cat ", but "cat " and an empty query stay unchanged.
                        if (service.currentQuery.length > 0 && !service.currentQuery.endsWith(" ")) {
                            service.setEmojiQuery(service.currentQuery + " ")
                        }
                    }
                    KeyType.EMOJI -> {
                        service.clearEmojiSearch()
                        service.showPanel()
                    }
                    else -> {
                    }
                }
                // A one-shot shift still clears after any key here, as it does after a typed
                // character.
                if (keyboard.shift == ShiftState.ONCE) {
                    keyboard.shift = ShiftState.OFF
                }
                return
            }
            // With no input connection nothing is typed and suggestions are not refreshed.
            val ic = service.currentInputConnection
            if (ic != null) {
                when (keyCode) {
                    KeyType.CHAR -> {
                        val label = keyboard.displayLabel(key)
                        // Sentence punctuation first has the service apply any pending correction
                        // to the word before it, then the mark is committed after that word.
                        if (label.length == 1 && ".,!?;:".contains(label[0])) {
                            service.applyCorrection()
                        }
                        ic.commitText(label, 1)
                        // Composing stays on only for single letters and the apostrophe, so a word
                        // in progress continues across an apostrophe.
                        service.composing = (label.length == 1 && Character.isLetter(label[0])) || label == "'"
                        // The correction undo survives only a punctuation mark, so a backspace
                        // right after a corrected word and its mark can still restore it.
                        if (label.length != 1 || !".,!?;:".contains(label[0])) {
                            service.lastCorrection = null
                        }
                        if (keyboard.shift == ShiftState.ONCE) {
                            keyboard.shift = ShiftState.OFF
                        }
                        service.updateAutoShift()
                    }
                    KeyType.SHIFT -> {
                        // A quick second tap locks shift
                        val now = SystemClock.uptimeMillis()
                        // LOCKED always goes to OFF. Otherwise a tap within 350 ms of the previous
                        // shift tap locks, else ONCE goes to OFF and OFF to ONCE. For example,
                        // taps at 1000 and 1200 ms take OFF to ONCE, then to LOCKED.
                        keyboard.shift = if (keyboard.shift == ShiftState.LOCKED) {
                            ShiftState.OFF
                        } else if (now - service.lastShiftTapAt < 350L) {
                            ShiftState.LOCKED
                        } else if (keyboard.shift == ShiftState.ONCE) ShiftState.OFF else ShiftState.ONCE
                        // The time is saved on every tap, including one that unlocks, so the next
                        // quick tap after unlocking locks again.
                        service.lastShiftTapAt = now
                    }
                    KeyType.BACKSPACE -> {
                        // Right after an autocorrection, backspace restores the word as typed
                        val correction = service.lastCorrection
                        if (correction != null) {
                            val original = correction.first
                            val corrected = correction.second
                            // The undo is offered only once: it is cleared before the check, so a
                            // second backspace deletes normally.
                            service.lastCorrection = null
                            val connection = service.currentInputConnection
                            if (connection != null) {
                                // Reads one character more than the corrected word. With original
                                // "teh" and corrected "the", the text "the " starts with "the" and
                                // its tail is one space, so four characters are deleted and "teh"
                                // is committed without the space, composing again. Any other text
                                // falls back to a plain delete.
                                val before = connection.getTextBeforeCursor(corrected.length + 1, 0)?.toString() ?: ""
                                val tail = before.drop(corrected.length)
                                if (before.startsWith(corrected) && tail.length == 1 &&
                                    " .,!?;:".contains(tail[0])
                                ) {
                                    connection.deleteSurroundingText(corrected.length + 1, 0)
                                    connection.commitText(original, 1)
                                    service.composing = true
                                } else {
                                    service.deleteBackward()
                                }
                            } else {
                                service.deleteBackward()
                            }
                        } else {
                            service.deleteBackward()
                        }
                        service.updateAutoShift()
                    }
                    KeyType.SYMBOLS -> {
                        // Mode keys only change the layout; the mode setter relays out and
                        // redraws.
                        keyboard.mode = LayoutMode.SYMBOLS
                    }
                    KeyType.SYMBOLS_MORE -> {
                        keyboard.mode = LayoutMode.SYMBOLS_MORE
                    }
                    KeyType.LETTERS -> {
                        keyboard.mode = LayoutMode.LETTERS
                    }
                    KeyType.SPACE -> {
                        // Double-tapping space after a word turns it into ". "
                        val now = SystemClock.uptimeMillis()
                        val before = ic.getTextBeforeCursor(2, 0)?.toString() ?: ""
                        // Within 450 ms of the previous space, "word " becomes "word. ": the space
                        // is deleted and ". " committed. The time is then zeroed so a third quick
                        // tap adds a plain space instead of another period.
                        if (now - service.lastSpaceTapAt < 450L && before.length == 2 && before[1] == ' ' && Character.isLetterOrDigit(before[0])) {
                            ic.deleteSurroundingText(1, 0)
                            ic.commitText(". ", 1)
                            service.lastSpaceTapAt = 0L
                        } else {
                            // A normal space first lets the service apply any pending correction,
                            // then records its time for the double-tap check.
                            service.applyCorrection()
                            ic.commitText(" ", 1)
                            service.lastSpaceTapAt = now
                        }
                        service.composing = false
                        // Any layout other than letters goes back to letters after a space,
                        // subject to the field class check below.
                        if (keyboard.mode != LayoutMode.LETTERS) {
                            val editorInfo = service.currentInputEditorInfo
                            val inputType = (if (editorInfo != null) editorInfo.inputType else 0) and InputType.TYPE_MASK_CLASS
                            // Number and phone fields stay on the symbol layout
                            if (inputType != InputType.TYPE_CLASS_NUMBER && inputType != InputType.TYPE_CLASS_PHONE) {
                                keyboard.mode = LayoutMode.LETTERS
                            }
                        }
                        service.updateAutoShift()
                    }
                    KeyType.ENTER -> {
                        // Enter always ends the composing word before choosing between a newline,
                        // an editor action and a key event.
                        service.composing = false
                        val editorInfo = service.currentInputEditorInfo
                        val options = if (editorInfo != null) editorInfo.imeOptions else 0
                        val action = options and EditorInfo.IME_MASK_ACTION
                        val isMultiline = ((if (editorInfo != null) editorInfo.inputType else 0) and
                            (InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE)) != 0
                        // The order of checks matters. IME_FLAG_NO_ENTER_ACTION forces a newline.
                        // A custom action label comes next. Then any explicit action other than
                        // IME_ACTION_UNSPECIFIED or IME_ACTION_NONE. A multi-line field gets a
                        // newline. Anything else is sent as a raw KEYCODE_ENTER key event. With no
                        // editor info, options are 0 and the key event is sent.
                        if ((options and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                            ic.commitText("\n", 1)
                        } else if (editorInfo?.actionLabel != null) {
                            ic.performEditorAction(editorInfo.actionId)
                        } else if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
                            ic.performEditorAction(action)
                        } else if (isMultiline) {
                            ic.commitText("\n", 1)
                        } else {
                            service.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
                        }
                        service.updateAutoShift()
                    }
                    KeyType.MIC -> {
                        service.toggleDictation()
                    }
                    KeyType.GLOBE -> {
                        // Passing false lets the switch go to any enabled input method, not only
                        // to other subtypes of this one.
                        service.switchToNextInputMethod(false)
                    }
                    KeyType.EMOJI -> {
                        service.showPanel()
                    }
                }
                // Every key that reaches an input connection refreshes suggestions afterwards,
                // including shift and mode keys.
                service.refreshSuggestions()
            }
        }
    }

    /**
     * Uppercases only in the letter layout, so shift never alters symbol keys. For "a" in letters
     * with shift ONCE or LOCKED the result is "A".
     */
    fun displayLabel(key: EmojiKey): String {
        return if (mode == LayoutMode.LETTERS && shift != ShiftState.OFF) {
            key.text.uppercase()
        } else {
            key.text
        }
    }

    /**
     * Maps an x position in the strip to a zone name; y is not checked, since the caller tests the
     * strip height first. Returns null when the toolbar is hidden.
     */
    fun zoneAt(x: Float): String? {
        if (toolbarHidden) {
            return null
        }
        val micMargin = 4.0f * density
        // Anything from 4 dp left of the mic circle to the right edge counts as the mic, so the
        // mic wins over any suggestion or button area near it.
        if (!(micRect.contains(x, micRect.centerY()) || x >= (micRect.left - micMargin))) {
            // With suggestions present, the slots take the left side and the app, clipboard and
            // history buttons cannot be hit, matching what onDraw shows. Slots use half-open
            // ranges, so a point on a shared border belongs to the slot on the right.
            return if (suggestions.isNotEmpty()) {
                val index = suggestionRects.indexOfFirst { x >= it.left && x < it.right }.takeIf { it >= 0 }
                if (index == null) {
                    null
                } else {
                    "s$index"
                }
            } else if (appRect.contains(x, appRect.centerY())) {
                "app"
            } else if (clipRect.contains(x, clipRect.centerY())) {
                "clip"
            } else if (historyEnabled && historyRect.contains(x, historyRect.centerY())) {
                "hist"
            } else {
                null
            }
        } else {
            return "mic"
        }
    }

    /**
     * Pressed feedback for toolbar buttons: a 20 dp radius circle in the key-pressed color,
     * centred on the button.
     */
    fun drawIndicatorDot(canvas: Canvas, rect: RectF) {
        fillPaint.color = style.colors.keyPressed
        canvas.drawCircle(
            rect.centerX(),
            rect.centerY(),
            20.0f * density,
            fillPaint
        )
    }

    /**
     * Centres text on both axes: the paint aligns horizontally, and the baseline moves by half of
     * ascent plus descent. With ascent -30 and descent 8 the baseline sits 11 px below centerY.
     * Callers set the typeface first.
     */
    fun drawLabel(canvas: Canvas, label: String, centerX: Float, centerY: Float, textSize: Float, color: Int) {
        val paint = textPaint
        paint.textSize = textSize
        paint.color = color
        canvas.drawText(
            label,
            centerX,
            centerY - ((paint.ascent() + paint.descent()) / 2.0f),
            paint
        )
    }

    /**
     * Rebuilds only when the width is positive and differs from the last build; the mode and globe
     * setters reset the cache to force it.
     */
    fun layoutKeys(width: Int) {
        if (width > 0) {
            if (width != lastWidth) {
                lastWidth = width
                val fullWidth = width.toFloat()
                // Ten units span the width: each key is units times perUnit minus one gap, so ten
                // one-unit keys and nine gaps fill the width inside the side pads. At density 3
                // and 1080 px, perUnit is (1080 - 24 + 18) / 10 = 107.4 px and a one-unit key is
                // 89.4 px.
                val perUnit = (fullWidth - sidePad * 2 + gap) / 10.0f
                val layout = KeyboardLayouts.layoutFor(mode, showGlobe)
                // The last row keeps a fixed height; the other rows share what is left
                val lastRowHeight = 41.0f * density * layout.size / 5
                val rowsHeight = keysHeight - rowGap * layout.size
                val bottomGap = 6.0f * density
                // Divides by the row count minus one, so a layout needs at least two rows.
                val rowHeight = (rowsHeight - bottomGap - lastRowHeight) / (layout.size - 1)
                val placedKeys = ArrayList<Placed>()

                var top = stripHeight + rowGap
                for ((rowIndex, row) in layout.withIndex()) {
                    val h = if (rowIndex == layout.lastIndex) lastRowHeight else rowHeight
                    var sum = 0.0
                    for (key in row) {
                        sum += key.units
                    }
                    // Rows shorter than ten units are centred: a nine-unit row starts half a unit
                    // in from the side pad.
                    var left: Float = (10.0f - sum.toFloat()) * perUnit / 2.0f + sidePad

                    for (key in row) {
                        val keyWidth = (key.units * perUnit) - gap

                        val rectF = RectF(left, top, keyWidth + left, top + h)
                        placedKeys.add(Placed(key, rectF))

                        // Advancing by the full unit width leaves the subtracted gap as space
                        // after each key.
                        left += key.units * perUnit
                    }
                    top += h + rowGap
                }
                placed = placedKeys
                val stripHeight = this.stripHeight.toFloat()
                val buttonWidth = 48.0f * density
                val padding = 4.0f * density
                // App, clipboard and history buttons are 48 dp each, side by side from a 4 dp left
                // margin, and span the full strip height.
                appRect.set(padding, 0.0f, padding + buttonWidth, stripHeight)
                clipRect.set(appRect.right, 0.0f, appRect.right + buttonWidth, stripHeight)
                historyRect.set(clipRect.right, 0.0f, buttonWidth + clipRect.right, stripHeight)
                // The mic is a circle at most 38 dp wide; with a 41 dp strip it is 35 dp, centred
                // vertically and 8 dp from the right edge.
                val micSize = Math.min(stripHeight - bottomGap, 38.0f * density)
                val micRight = fullWidth - 8.0f * density
                micRect.set(
                    micRight - micSize,
                    (stripHeight - micSize) / 2.0f,
                    micRight,
                    (micSize + stripHeight) / 2.0f
                )
                // The three suggestion slots share the space between a 6 dp left margin and 6 dp
                // before the mic; the 6 dp bottom gap value doubles as that margin.
                val slotWidth = (micRect.left - bottomGap - bottomGap) / 3.0f
                for (i in 0 until 3) {
                    val left = i * slotWidth + bottomGap
                    suggestionRects[i].set(left, 0.0f, (i + 1) * slotWidth + bottomGap, stripHeight)
                }
            }
        }
    }

    /**
     * Draws the background, then the strip unless hidden, then every key, and the preview bubble
     * last so it overlaps neighbouring keys. In the strip a toast hides suggestions and
     * suggestions hide the buttons; the mic is drawn in each case.
     */
    override fun onDraw(canvas: Canvas) {
        val colors = style.colors
        canvas.drawColor(colors.background)
        if (!toolbarHidden) {
            val keyPressed = colors.keyPressed
            val toolbarIcon = colors.toolbarIcon
            val centerY = stripHeight / 2.0f
            if (toast.length > 0) {
                textPaint.typeface = mediumTypeface
                // The toast is centred over the space left of the mic.
                drawLabel(canvas, toast, (micRect.left / 2.0f), centerY, 15.0f * density, colors.text)
            } else if (suggestions.isNotEmpty()) {
                for (i in 0 until 3) {
                    val suggestion = suggestions.getOrNull(i) ?: ""
                    val rectF = suggestionRects[i]
                    if (pressedZone == "s$i" && suggestion.length > 0) {
                        fillPaint.color = keyPressed
                        val inset = 2.0f * density
                        val verticalInset = 6.0f * density
                        val corner = 8.0f * density
                        canvas.drawRoundRect(
                            RectF(
                                rectF.left + inset,
                                verticalInset,
                                rectF.right - inset,
                                stripHeight - verticalInset
                            ),
                            corner,
                            corner,
                            fillPaint
                        )
                    }
                    // The middle slot uses the medium typeface, the others the regular one.
                    textPaint.typeface = if (i == 1) mediumTypeface else regularTypeface
                    val textSize = 16.0f * density
                    textPaint.textSize = textSize
                    var shown = suggestion
                    // Shortens the text until it fits with 6 dp of padding on each side, never
                    // below three characters. Each pass drops the old ellipsis and one more
                    // character: "abcdef" becomes "abcd…", then "abc…", then "ab…", where the
                    // length stops it.
                    while (shown.length > 3 && textPaint.measureText(shown) > (rectF.width() - (12.0f * density))) {
                        shown = "${shown.dropLast(2)}\u2026"
                    }
                    drawLabel(canvas, shown, rectF.centerX(), centerY, textSize, colors.text)
                    // Dividers sit between slots, so only after the first two.
                    if (i < 2) {
                        strokePaint.color = colors.divider
                        strokePaint.strokeWidth = 1.0f * density
                        canvas.drawLine(rectF.right, (centerY - (10.0f * density)), rectF.right, (centerY + (10.0f * density)), strokePaint)
                    }
                }
            } else {
                if (pressedZone == "app") {
                    drawIndicatorDot(canvas, appRect)
                }
                if (pressedZone == "clip") {
                    drawIndicatorDot(canvas, clipRect)
                }
                if (historyEnabled && pressedZone == "hist") {
                    drawIndicatorDot(canvas, historyRect)
                }
                val appCenterX = appRect.centerX()
                // The mark path is defined in a 100 unit box; this scale makes it 26 dp, and the
                // translate puts the box centre on the app button centre.
                val scale = 26.0f * density / 100.0f
                iconPaint.color = toolbarIcon
                canvas.save()
                canvas.translate(
                    appCenterX - (50.0f * scale),
                    centerY - (50.0f * scale)
                )
                canvas.scale(scale, scale)
                canvas.drawPath(markPath, iconPaint)
                canvas.restore()
                val clip = clipRect.centerX()
                strokePaint.color = toolbarIcon
                strokePaint.strokeWidth = 1.9f * density
                canvas.drawRoundRect(
                    RectF(
                        (clip - (8.0f * density)),
                        (centerY - (9.0f * density)),
                        (clip + (8.0f * density)),
                        (centerY + (11.0f * density))
                    ),
                    2.5f * density,
                    2.5f * density,
                    strokePaint
                )
                // Clip on top of the board: filled with the background, then outlined
                iconPaint.color = style.colors.background
                val clipTop = RectF(
                    (clip - (4.0f * density)),
                    (centerY - (12.0f * density)),
                    (clip + (4.0f * density)),
                    (centerY - (7.0f * density))
                )
                canvas.drawRoundRect(clipTop, 1.5f * density, 1.5f * density, iconPaint)
                canvas.drawRoundRect(clipTop, 1.5f * density, 1.5f * density, strokePaint)
                canvas.drawLine(
                    (clip - (4.0f * density)),
                    (centerY - (1.0f * density)),
                    (clip + (4.0f * density)),
                    (centerY - (1.0f * density)),
                    strokePaint
                )
                canvas.drawLine(
                    (clip - (4.0f * density)),
                    (centerY + (3.0f * density)),
                    (clip + (4.0f * density)),
                    (centerY + (3.0f * density)),
                    strokePaint
                )
                canvas.drawLine(
                    (clip - (4.0f * density)),
                    (centerY + (7.0f * density)),
                    (clip + (1.0f * density)),
                    (centerY + (7.0f * density)),
                    strokePaint
                )
                if (historyEnabled) {
                    val history = historyRect.centerX()
                    strokePaint.color = toolbarIcon
                    strokePaint.strokeWidth = 1.9f * density
                    val radius = 8.5f * density
                    val historyArc = RectF(
                        (history - radius),
                        (centerY - radius),
                        (history + radius),
                        (centerY + radius)
                    )
                    path.reset()
                    // A circle with a 70 degree gap, starting at 215 degrees and sweeping
                    // clockwise on screen.
                    path.addArc(historyArc, 215.0f, 290.0f)
                    canvas.drawPath(path, strokePaint)
                    // Arrow head at the start of the arc
                    val start = Math.toRadians(215.0)
                    val ux = cos(start).toFloat() * radius + history
                    val uy = radius * sin(start).toFloat() + centerY
                    // Tangent at the arc start; the two strokes turned 40 degrees either way from
                    // it form the arrow head at that point.
                    val dirX = -sin(start).toFloat()
                    val dirY = cos(start).toFloat()
                    val headLength = 4.8f * density
                    drawRotatedLine(dirX, dirY, canvas, ux, uy, headLength, this, 40.0)
                    drawRotatedLine(dirX, dirY, canvas, ux, uy, headLength, this, -40.0)
                    // Clock hands inside the arc.
                    canvas.drawLine(history, (centerY - (4.5f * density)), history, centerY, strokePaint)
                    canvas.drawLine(history, centerY, (history + (3.5f * density)), (centerY + (2.5f * density)), strokePaint)
                }
            }
            // The mic background follows the pressed zone whether or not dictation is enabled;
            // only the glyph dims.
            fillPaint.color = if (pressedZone == "mic") keyPressed else colors.micCircle
            canvas.drawOval(micRect, fillPaint)
            val micCenterX = micRect.centerX()
            val micCenterY = micRect.centerY()
            // Alpha 90 of 255 leaves the icon about one third opaque.
            val micColor = if (micEnabled) toolbarIcon else ColorUtils.setAlphaComponent(toolbarIcon, 90)
            iconPaint.color = micColor
            canvas.drawRoundRect(
                RectF(
                    (micCenterX - (4.0f * density)),
                    (micCenterY - (10.0f * density)),
                    (micCenterX + (4.0f * density)),
                    (micCenterY + (3.0f * density))
                ),
                4.0f * density,
                4.0f * density,
                iconPaint
            )
            strokePaint.color = micColor
            strokePaint.strokeWidth = 2.0f * density
            path.reset()
            path.addArc(
                RectF(
                    (micCenterX - (7.5f * density)),
                    (micCenterY - (5.5f * density)),
                    (micCenterX + (7.5f * density)),
                    (micCenterY + (6.5f * density))
                ),
                0.0f,
                180.0f
            )
            canvas.drawPath(path, strokePaint)
            canvas.drawLine(micCenterX, (micCenterY + (6.5f * density)), micCenterX, (micCenterY + (10.0f * density)), strokePaint)
            textPaint.typeface = regularTypeface
        }
        val cornerRadius = style.keyCornerDp * density
        placed.forEach {
            // A key looks pressed while any pointer holds it.
            val pressed = pointerKeys.containsValue(it)
            val key = it.key
            val rect = it.rect
            val code = key.code
            // Function keys use the function colors; with accentPeriod, the period key in the
            // letter layout joins them.
            val special = code == KeyType.SHIFT || code == KeyType.BACKSPACE || code == KeyType.ENTER ||
                code == KeyType.SYMBOLS || code == KeyType.SYMBOLS_MORE || code == KeyType.LETTERS ||
                (style.accentPeriod && code == KeyType.CHAR && key.text == "." && mode == LayoutMode.LETTERS)
            // Shift on takes precedence over the pressed look, so a held active shift key keeps
            // its shiftOn color.
            fillPaint.color = if (code == KeyType.SHIFT && shift != ShiftState.OFF) {
                colors.shiftOn
            } else if (special && pressed) {
                colors.functionPressed
            } else if (special) {
                colors.function
            } else {
                if (pressed) colors.keyPressed else colors.key
            }
            // With pillKeys, enter, symbols and letters keys get fully rounded ends of half the
            // key height.
            val radius = if (style.pillKeys && (code == KeyType.ENTER || code == KeyType.SYMBOLS || code == KeyType.LETTERS)) {
                rect.height() / 2.0f
            } else {
                cornerRadius
            }
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
            val keyColors = style.colors
            val centerX = rect.centerX()
            val centerY = rect.centerY()
            // Glyphs on function keys use onAccentKey; character keys use the text color unless
            // they are the accented period.
            var glyphColor = keyColors.onAccentKey
            val textColor = keyColors.text
            strokePaint.strokeWidth = 1.9f * density
            textPaint.typeface = regularTypeface
            val label = key.text
            when (code) {
                KeyType.CHAR -> {
                    val accent = style.accentPeriod && label == "." && mode == LayoutMode.LETTERS
                    drawLabel(
                        canvas,
                        displayLabel(key),
                        centerX,
                        centerY,
                        (if (Character.isLetter(label.first())) 24.5f else 23.0f) * density,
                        if (accent) glyphColor else textColor
                    )
                }
                KeyType.SHIFT -> {
                    // An active shift draws a filled arrow in the background color, an inactive
                    // one an outline, and LOCKED adds a bar under the stem.
                    if (shift != ShiftState.OFF) {
                        glyphColor = keyColors.background
                    }
                    // Upward arrow
                    path.reset()
                    path.moveTo(centerX, centerY - 10.0f * density)
                    val wing = 9.0f * density
                    val base = 0.5f * density + centerY
                    path.lineTo(wing + centerX, base)
                    val stem = 4.5f * density
                    val stemRight = stem + centerX
                    path.lineTo(stemRight, base)
                    val bottom = 8.0f * density + centerY
                    path.lineTo(stemRight, bottom)
                    val stemLeft = centerX - stem
                    path.lineTo(stemLeft, bottom)
                    path.lineTo(stemLeft, base)
                    path.lineTo(centerX - wing, base)
                    path.close()
                    iconPaint.color = glyphColor
                    strokePaint.color = glyphColor
                    if (shift != ShiftState.OFF) {
                        canvas.drawPath(path, iconPaint)
                    } else {
                        canvas.drawPath(path, strokePaint)
                    }
                    if (shift == ShiftState.LOCKED) {
                        val lineY = 11.0f * density + centerY
                        canvas.drawLine(stemLeft, lineY, stemRight, lineY, strokePaint)
                    }
                }
                KeyType.BACKSPACE -> {
                    strokePaint.color = glyphColor
                    path.reset()
                    path.moveTo(centerX - 12.0f * density, centerY)
                    val inset = 6.0f * density
                    val bodyLeft = centerX - inset
                    val halfHeight = 8.0f * density
                    val top = centerY - halfHeight
                    path.lineTo(bodyLeft, top)
                    val right = 11.0f * density + centerX
                    path.lineTo(right, top)
                    val bottom = halfHeight + centerY
                    path.lineTo(right, bottom)
                    path.lineTo(bodyLeft, bottom)
                    path.close()
                    canvas.drawPath(path, strokePaint)
                    val cross = 3.5f * density
                    val crossTop = centerY - cross
                    val crossBottom = cross + centerY
                    val crossRight = inset + centerX
                    val crossLeft = centerX - 1.0f * density
                    canvas.drawLine(crossLeft, crossTop, crossRight, crossBottom, strokePaint)
                    canvas.drawLine(crossRight, crossTop, crossLeft, crossBottom, strokePaint)
                }
                KeyType.SYMBOLS, KeyType.SYMBOLS_MORE, KeyType.LETTERS -> {
                    textPaint.typeface = mediumTypeface
                    drawLabel(canvas, key.text, centerX, centerY, 15.0f * density, glyphColor)
                }
                // Space and mic keys show only their key shape.
                KeyType.SPACE, KeyType.MIC -> {
                }
                KeyType.ENTER -> {
                    if (enterLabel.length == 0) {
                        // Return arrow
                        strokePaint.color = glyphColor
                        path.reset()
                        val half = 8.0f * density
                        val right = half + centerX
                        val rise = 7.0f * density
                        path.moveTo(right, centerY - rise)
                        val baseY = 2.0f * density + centerY
                        path.lineTo(right, baseY)
                        val left = centerX - half
                        path.lineTo(left, baseY)
                        canvas.drawPath(path, strokePaint)
                        val head = 3.0f * density
                        val headX = centerX - head
                        canvas.drawLine(left, baseY, headX, centerY - head, strokePaint)
                        canvas.drawLine(left, baseY, headX, rise + centerY, strokePaint)
                    } else {
                        textPaint.typeface = mediumTypeface
                        drawLabel(canvas, enterLabel, centerX, centerY, 14.0f * density, glyphColor)
                    }
                }
                KeyType.GLOBE -> {
                    strokePaint.color = textColor
                    val globeRadius = 8.0f * density
                    canvas.drawCircle(centerX, centerY, globeRadius, strokePaint)
                    canvas.drawLine(centerX - globeRadius, centerY, centerX + globeRadius, centerY, strokePaint)
                    val meridian = 0.45f * globeRadius
                    canvas.drawOval(
                        RectF(centerX - meridian, centerY - globeRadius, centerX + meridian, centerY + globeRadius),
                        strokePaint
                    )
                }
                KeyType.EMOJI -> {
                    // Smiley face
                    strokePaint.color = textColor
                    canvas.drawCircle(centerX, centerY, 9.0f * density, strokePaint)
                    iconPaint.color = strokePaint.color
                    val eyeOffset = 3.2f * density
                    val eyeY = centerY - 2.5f * density
                    val eyeRadius = 1.3f * density
                    canvas.drawCircle(centerX - eyeOffset, eyeY, eyeRadius, iconPaint)
                    canvas.drawCircle(eyeOffset + centerX, eyeY, eyeRadius, iconPaint)
                    path.reset()
                    val smile = 4.5f * density
                    path.addArc(
                        RectF(centerX - smile, centerY - 2.0f * density, centerX + smile, smile + centerY),
                        20.0f,
                        140.0f
                    )
                    canvas.drawPath(path, strokePaint)
                }
            }
        }
        // Enlarged preview above the pressed character key
        val popupKey = pressedKey
        if (popupKey != null) {
            val popupColors = style.colors
            val rect = popupKey.rect
            // The bubble is 1.3 times the key width and 1.1 times its height, placed 4 dp above
            // the key.
            val popupWidth = rect.width() * 1.3f
            val popupHeight = rect.height() * 1.1f
            val halfWidth = popupWidth / 2.0f
            val lift = 4.0f * density
            val bubble = RectF(rect.centerX() - halfWidth, rect.top - popupHeight - lift, rect.centerX() + halfWidth, rect.top - lift)
            val top = bubble.top
            // Clamped into the view: pushed down to the top edge, then kept 2 dp from either side.
            // On the top row the bubble may then cover the key itself.
            if (top < 0.0f) {
                bubble.offset(0.0f, -top)
            }
            val left = bubble.left
            if (left < 0.0f) {
                bubble.offset(2.0f * density + -left, 0.0f)
            }
            if (bubble.right > width) {
                bubble.offset(width - bubble.right - 2.0f * density, 0.0f)
            }
            fillPaint.color = popupColors.keyPressed
            val corner = 10.0f * density
            canvas.drawRoundRect(bubble, corner, corner, fillPaint)
            textPaint.typeface = regularTypeface
            drawLabel(canvas, displayLabel(popupKey.key), bubble.centerX(), bubble.centerY(), 28.0f * density, popupColors.text)
        }
    }

    /**
     * Layout follows width changes only; the height is fixed by onMeasure.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        layoutKeys(w)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the width the parent offers and a fixed height of strip plus keys, 41 + 239 = 280
        // dp; at density 3 that is 840 px.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), (this.stripHeight + this.keysHeight).roundToInt())
    }

    override fun onDetachedFromWindow() {
        // Drops any pending backspace repeat so deletes do not continue after the view leaves the
        // window.
        repeatHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

}
