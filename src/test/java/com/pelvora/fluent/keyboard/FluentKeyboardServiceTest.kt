/*
 * Exercises the keyboard service through KeyboardHarness in Robolectric, one scenario per test:
 * field setup from the input type, typing with shift and layouts, backspace repeat, two fingers on
 * keys and strip, autocorrect, the emoji, search, clipboard and dictation panels, screenshot paste
 * and the app button. Each test builds its own harness, drives it with taps, raw touches, strip
 * taps and clicks on labelled views, then asserts on the field text, the keyboard's state or the
 * panel container's first child. Timed behaviour such as key repeat and long press is driven by
 * idling for set milliseconds.
 */
package com.pelvora.fluent.keyboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.PersistableBundle
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import app.emoji.search.ClipboardPanel
import app.emoji.search.DictationPanel
import app.emoji.search.EmojiPanel
import app.emoji.search.KeyType
import app.emoji.search.LayoutMode
import app.emoji.search.Screenshot
import app.emoji.search.ShiftState
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.data.TranscriptEntry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FluentKeyboardServiceTest {

    @Test
    fun fieldSetupFollowsInputType() {
        // Only imeOptions is given, so the harness's default input type applies. The enter key
        // takes its label from the IME action.
        val send = KeyboardHarness(imeOptions = EditorInfo.IME_ACTION_SEND)
        assertEquals("Send", send.keyboard.enterLabel)
        assertEquals(LayoutMode.LETTERS, send.keyboard.mode)
        // A sentence-caps field starts with a one-shot shift.
        assertEquals(ShiftState.ONCE, send.keyboard.shift)
        assertTrue(send.keyboard.micEnabled)

        // A password field turns off the mic and history buttons and gets no suggestions even once
        // the corrector is ready, so "teh " stays as typed.
        val password = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertFalse(password.keyboard.micEnabled)
        assertFalse(password.keyboard.historyEnabled)
        password.awaitCorrector()
        password.type("teh ")
        assertEquals("teh ", password.text)
        assertTrue(password.keyboard.suggestions.isEmpty())

        // A number field opens on the symbols layout and stays there after space, unlike text
        // fields, where space returns to letters. Space adds nothing here, so the field reads
        // "42".
        val number = KeyboardHarness(InputType.TYPE_CLASS_NUMBER)
        assertEquals(LayoutMode.SYMBOLS, number.keyboard.mode)
        number.tap(number.key("4"))
        number.tap(KeyType.SPACE)
        number.tap(number.key("2"))
        assertEquals("42", number.text)
        assertEquals(LayoutMode.SYMBOLS, number.keyboard.mode)
    }

    @Test
    fun typingWithShiftCapsLayoutsAndEnter() {
        var action = -1
        val kb = KeyboardHarness(imeOptions = EditorInfo.IME_ACTION_DONE)
        kb.editor.setOnEditorActionListener { _, id, _ -> action = id; true }
        kb.type("hi")
        // The one-shot shift capitalised only the first letter.
        assertEquals("Hi", kb.text)
        // Two shift taps lock caps, so o and k come out capital. The third tap turns shift off.
        kb.tap(KeyType.SHIFT)
        kb.tap(KeyType.SHIFT)
        assertEquals(ShiftState.LOCKED, kb.keyboard.shift)
        kb.tap(kb.key("o"))
        kb.tap(kb.key("k"))
        kb.tap(KeyType.SHIFT)
        assertEquals(ShiftState.OFF, kb.keyboard.shift)
        kb.tap(KeyType.SYMBOLS)
        kb.tap(kb.key("@"))
        // The second symbols page holds the euro sign; LETTERS returns straight to the letters
        // from either symbols page.
        kb.tap(KeyType.SYMBOLS_MORE)
        kb.tap(kb.key("€"))
        kb.tap(KeyType.LETTERS)
        kb.tap(kb.key("x"))
        assertEquals("HiOK@€x", kb.text)
        kb.tap(KeyType.SYMBOLS)
        kb.tap(KeyType.SPACE)
        // Space returns to the letters.
        assertEquals(LayoutMode.LETTERS, kb.keyboard.mode)
        kb.tap(kb.key("a"))
        // The second space turns the first into a period and a space, so "x a" becomes "x a. ".
        kb.tap(KeyType.SPACE)
        kb.tap(KeyType.SPACE)
        assertEquals("HiOK@€x a. ", kb.text)
        assertEquals("Done", kb.keyboard.enterLabel)
        // Enter hands the field's IME action to the editor's listener; action stays -1 until then.
        kb.tap(KeyType.ENTER)
        assertEquals(EditorInfo.IME_ACTION_DONE, action)
    }

    @Test
    fun backspaceDeletesAndRepeatsWhileHeld() {
        val kb = KeyboardHarness()
        // The one-shot shift makes "abcdef" into "Abcdef", and one backspace tap removes the f.
        kb.type("abcdef")
        kb.tap(KeyType.BACKSPACE)
        assertEquals("Abcde", kb.text)
        val backspace = kb.key(KeyType.BACKSPACE)
        kb.down(backspace)
        // First repeat after 400 ms, then one every 50 ms; the release adds none.
        kb.idle(510)
        kb.up(backspace)
        assertEquals("Ab", kb.text)
    }

    @Test
    fun heldBackspaceLiftedBeforeAFingerOnTheStripStopsDeleting() {
        // No suggestions, so the strip shows its buttons.
        val kb = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        kb.type("abcdef")
        val backspace = kb.key(KeyType.BACKSPACE).rect.let { PointF(it.centerX(), it.centerY()) }
        val clip = kb.stripPoint("clip")
        kb.down(kb.key(KeyType.BACKSPACE))
        kb.idle(420)
        kb.fingers(MotionEvent.ACTION_POINTER_DOWN, 1, backspace, clip)
        kb.fingers(MotionEvent.ACTION_POINTER_UP, 0, backspace, clip)
        kb.idle(500)
        assertEquals("abcde", kb.text)
        // The strip's finger lifts last and still opens its panel.
        kb.fingers(MotionEvent.ACTION_UP, 1, null, clip)
        assertTrue(kb.service.panelContainer!!.getChildAt(0) is ClipboardPanel)
    }

    /** An event of finger 0 at [first] (none when null) and finger 1 at [second]; [action] is finger [id]'s. */
    private fun KeyboardHarness.fingers(action: Int, id: Int, first: PointF?, second: PointF) {
        // Finger 0 is listed first when present, so finger 1's pointer index is 1 with two fingers
        // down and 0 when first is null.
        val at = listOfNotNull(first?.let { 0 to it }, 1 to second)
        val properties = at.map { (i, _) -> MotionEvent.PointerProperties().apply { this.id = i } }.toTypedArray()
        val coords = at.map { (_, p) -> MotionEvent.PointerCoords().apply { x = p.x; y = p.y } }.toTypedArray()
        val index = at.indexOfFirst { it.first == id }
        val now = SystemClock.uptimeMillis()
        // The acting pointer's index is packed into the action above ACTION_POINTER_INDEX_SHIFT,
        // as Android encodes pointer events. For example, finger 1 going down among two gives
        // ACTION_POINTER_DOWN or (1 shl 8).
        val event = MotionEvent.obtain(now, now, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), at.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        keyboard.dispatchTouchEvent(event)
        // MotionEvent.obtain takes the event from a pool, so it is recycled once dispatched.
        event.recycle()
    }

    @Test
    fun suggestionsAutocorrectAndUndo() {
        val kb = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        kb.awaitCorrector()
        kb.type("teh")
        // The first slot shows the typed word in quotes and the second the correction, which the
        // space commits.
        assertEquals(listOf("\"teh\"", "the"), kb.keyboard.suggestions.take(2))
        kb.tap(KeyType.SPACE)
        assertEquals("the ", kb.text)
        // Backspace right after the correction restores the typed word.
        kb.tap(KeyType.BACKSPACE)
        assertEquals("teh", kb.text)
        // Picking the typed-word slot inserts it without the quotes it is shown in.
        kb.tapStrip("s0")
        assertEquals("teh ", kb.text)
        // Corrections keep their own capitals ("im" -> "I'm").
        kb.type("im ")
        assertEquals("teh I'm ", kb.text)
        kb.type("helo")
        // s1 is the second slot, here the correction "hello", and it is committed with a trailing
        // space.
        kb.tapStrip("s1")
        assertEquals("teh I'm hello ", kb.text)
    }

    @Test
    fun emojiPanelCommitsKaomojiEmojiAndDeletes() {
        val kb = KeyboardHarness()
        // The first item of section 1 is committed through onCommit directly, bypassing touch
        // handling, and the field holds exactly that item.
        val panel = kb.emojiPanel()
        assertEquals(View.VISIBLE, kb.service.panelContainer!!.visibility)
        assertTrue(panel.sections.size > 5)
        panel.onCommit(panel.sections[1].items[0])
        assertEquals("\uD83D\uDE00", kb.text)
        kb.click("Emoticons")
        kb.click("(^_^)")
        assertEquals("\uD83D\uDE00(^_^)", kb.text)
        // Delete removes one character from the field, so only the closing parenthesis of the
        // kaomoji goes.
        kb.click("Delete")
        assertEquals("\uD83D\uDE00(^_^", kb.text)
        kb.click("Back to the keyboard")
        assertEquals(View.GONE, kb.service.panelContainer!!.visibility)
    }

    @Test
    fun skinTonePopupOfTheTopVisibleRowStaysInView() {
        val kb = KeyboardHarness()
        val panel = kb.emojiPanel()
        // Without smooth scrolling, the section's top lands exactly at scrollY, so its first row
        // is the top visible row, where a popup opening upward would leave the view.
        panel.scrollToSection(2, smooth = false)
        val scroll = panel.gridScroll
        val people = panel.sections[2]
        assertEquals(people.top, scroll.scrollY)
        // A finger on the section's first emoji (👋), held until the popup opens.
        val y = people.gridTop - scroll.scrollY + 20f
        kb.touch(MotionEvent.ACTION_DOWN, 20f, y, scroll)
        kb.idle(400)
        assertNotNull(panel.gridView.popupItems)
        // popupRect is private to the grid view, so it is read by reflection.
        val rect = panel.gridView.javaClass.getDeclaredField("popupRect").apply { isAccessible = true }
            .get(panel.gridView) as RectF
        assertTrue("$rect above ${scroll.scrollY}", rect.top >= scroll.scrollY)
        assertTrue(rect.bottom <= scroll.scrollY + scroll.height)
        // Sliding to the second tone and lifting commits it.
        val tones = panel.gridView.popupItems!!
        // One and a half slot widths from the popup's left edge is the middle of the second slot;
        // for example, 6 tones in a 300 px popup gives 75 px.
        val x = rect.left + rect.width() * 1.5f / tones.size
        kb.touch(MotionEvent.ACTION_MOVE, x, y, scroll)
        kb.touch(MotionEvent.ACTION_UP, x, y, scroll)
        assertEquals(tones[1], kb.text)
    }

    @Test
    fun emojiSearchTypesQueryAndCommitsResult() {
        val kb = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        kb.tap(KeyType.EMOJI)
        kb.click("Search emoji")
        assertNotNull(kb.service.emojiSearchView)
        // With the search view open, typed keys go to the query and not the field; "zqx" matches
        // no emoji.
        kb.type("zqx")
        assertEquals("zqx", kb.service.currentQuery)
        assertNotNull(kb.find("No emoji found"))
        // Holding backspace edits the query, not the field.
        val backspace = kb.key(KeyType.BACKSPACE)
        kb.down(backspace)
        // 600 ms of holding repeats enough to clear all three query letters, and the field stays
        // empty throughout.
        kb.idle(600)
        kb.up(backspace)
        assertEquals("", kb.service.currentQuery)
        assertEquals("", kb.text)
        kb.type("cat")
        kb.click("\uD83D\uDC08")
        assertEquals("\uD83D\uDC08", kb.text)
        kb.click("Back to emoji")
        // Back to emoji drops the search view, and the emoji panel becomes the container's first
        // child again.
        assertNull(kb.service.emojiSearchView)
        assertTrue(kb.service.panelContainer!!.getChildAt(0) is EmojiPanel)
    }

    @Test
    fun clipboardPanelCapturesPinsDeletesAndPastes() {
        val kb = KeyboardHarness(InputType.TYPE_CLASS_TEXT)
        val clipboard = kb.service.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "copied one"))
        // A clip the OS marks sensitive is not kept.
        clipboard.setPrimaryClip(ClipData.newPlainText("p", "secret").apply {
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        })
        val history = kb.service.clipboardWatcher!!
        assertEquals(listOf("copied one"), history.items.map { it.text })
        // An entry older than an hour expires when the panel opens.
        history.items.add(0, history.items[0].copy(id = 1, text = "old", at = System.currentTimeMillis() - 2 * 3_600_000L))
        kb.tapStrip("clip")
        assertTrue(kb.service.panelContainer!!.getChildAt(0) is ClipboardPanel)
        assertNull(kb.find("old"))
        // The long press goes to the text's parent row, which offers the Pin and Delete choices.
        kb.find("copied one")!!.let { (it.parent as View).performLongClick() }
        kb.click("Pin")
        assertTrue(history.items.single().pinned)
        // Once pinned, the row's text gains a pin prefix. Clicking the row pastes only the clip
        // text and closes the panel.
        kb.click("\uD83D\uDCCC copied one")
        assertEquals("copied one", kb.text)
        assertEquals(View.GONE, kb.service.panelContainer!!.visibility)
        kb.tapStrip("clip")
        kb.find("\uD83D\uDCCC copied one")!!.let { (it.parent as View).performLongClick() }
        kb.click("Delete")
        assertTrue(history.items.isEmpty())
        // With the last entry deleted, the panel shows its empty-state message.
        assertNotNull(kb.find("Text you copy shows up here for an hour. Long-press an item to pin it so it stays."))
    }

    @Test
    fun screenshotGoesToTheClipboardWhenTheFieldTakesNoImages() {
        val kb = KeyboardHarness()
        // The file only needs to exist in the service's files dir. The clipboard receives a
        // content URI rather than the file URI, and the toast tells the person how to paste.
        val png = File(kb.service.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        kb.service.pasteScreenshot(Screenshot(Uri.fromFile(png), 42L, "shot.png"))
        val clip = kb.service.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("content", clip.getItemAt(0).uri.scheme)
        assertEquals("Screenshot copied. Long-press the box, then Paste", kb.keyboard.toast)
    }

    @Test
    fun recentDictationsPanelInsertsAnEntry() {
        val kb = KeyboardHarness()
        val app = kb.service.application as VoiceApp
        // The entry is stored with surrounding spaces. Both the row's label and the inserted text
        // come out trimmed.
        runBlocking { app.transcriptStore.insert(TranscriptEntry(7, 1_000, "  sent from my voice ", "", "", 900, false)) }
        kb.tapStrip("hist")
        kb.awaitPanel()
        assertTrue(kb.service.panelContainer!!.getChildAt(0) is DictationPanel)
        // The row is found by its accessibility label, which wraps the trimmed text.
        kb.click("Dictation: sent from my voice. Tap to insert.")
        assertEquals("sent from my voice", kb.text)
    }

    @Test
    fun appButtonOpensTheApp() {
        val kb = KeyboardHarness()
        kb.tapStrip("app")
        // Robolectric records the started intent instead of launching it, so the test reads its
        // component class.
        val started = shadowOf(kb.service).nextStartedActivity
        assertEquals("com.pelvora.fluent.MainActivity", started.component!!.className)
    }
}
