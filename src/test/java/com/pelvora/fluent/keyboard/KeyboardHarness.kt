package com.pelvora.fluent.keyboard

import android.Manifest
import android.app.Activity
import android.graphics.PointF
import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import app.auth.SessionManager
import app.bubble.RecordingView
import app.emoji.search.EmojiPanel
import app.emoji.search.KeyType
import app.emoji.search.KeyboardView
import app.emoji.search.Placed
import app.emoji.search.SpellCorrector
import app.fluent.store.AppSettings
import com.pelvora.fluent.VoiceApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * FluentKeyboardService for an EditText in a plain activity, started as Android starts an input
 * method: onCreate, startInput with the field's InputConnection, onCreateInputView, onStartInputView.
 * The input view is laid out below the field in the same window; touches go to the KeyboardView.
 */
class KeyboardHarness(
    inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
    imeOptions: Int = 0,
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editor = EditText(activity).also {
        it.inputType = inputType
        it.imeOptions = imeOptions
    }
    val service: FluentKeyboardService = Robolectric.buildService(FluentKeyboardService::class.java).create().get()
    val info = EditorInfo()
    val root: View
    val keyboard: KeyboardView

    init {
        // A shift tap soon after the clock starts would count as a double tap.
        idle(1000)
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(editor)
        activity.setContentView(content)
        editor.requestFocus()
        val ic = editor.onCreateInputConnection(info)
        info.packageName = activity.packageName
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service, ic, info, false)
        root = service.onCreateInputView()
        content.addView(root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        service.onStartInputView(info, false)
        keyboard = service.keyboardView!!
        idle(100)
    }

    val text: String get() = editor.text.toString()

    /** Waits (real time) for the background word-list load, so suggestions are live. */
    fun awaitCorrector() {
        val end = System.currentTimeMillis() + 20_000
        while (SpellCorrector.instance == null && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(50)
        service.refreshSuggestions()
    }

    @Suppress("UNCHECKED_CAST")
    fun keys(): List<Placed> = KeyboardView::class.java.getDeclaredField("placed")
        .apply { isAccessible = true }.get(keyboard) as List<Placed>

    fun key(label: String): Placed = keys().first { it.key.code == KeyType.CHAR && it.key.text == label }
    fun key(type: KeyType): Placed = keys().first { it.key.code == type }

    fun down(p: Placed) = touch(MotionEvent.ACTION_DOWN, p.rect.centerX(), p.rect.centerY())
    fun up(p: Placed) = touch(MotionEvent.ACTION_UP, p.rect.centerX(), p.rect.centerY())

    fun tap(p: Placed) {
        down(p)
        up(p)
    }

    fun tap(type: KeyType) = tap(key(type))

    /** Types each character of [s] on the letter keys (upper-case through a one-shot shift). */
    fun type(s: String) = s.forEach { c ->
        when {
            c == ' ' -> tap(KeyType.SPACE)
            c.isUpperCase() -> {
                if (keyboard.shift == app.emoji.search.ShiftState.OFF) tap(KeyType.SHIFT)
                tap(key(c.lowercase()))
            }
            else -> tap(key(c.toString()))
        }
    }

    /** A point on the toolbar strip at the first x that falls in [zone] ("app", "clip", "hist", "s0".."s2"). */
    fun stripPoint(zone: String) =
        PointF((0 until keyboard.width).first { keyboard.zoneAt(it.toFloat()) == zone }.toFloat() + 4f, keyboard.stripHeight / 2f)

    /** Taps the toolbar strip in [zone]. */
    fun tapStrip(zone: String) {
        val at = stripPoint(zone)
        touch(MotionEvent.ACTION_DOWN, at.x, at.y)
        touch(MotionEvent.ACTION_UP, at.x, at.y)
    }

    fun touch(action: Int, x: Float, y: Float, view: View = keyboard) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** The first visible view under [view] whose text or content description is [label]. */
    fun find(label: String, view: View = root): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view.contentDescription?.toString() == label) return view
        if (view is android.widget.TextView && view.text.toString() == label) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(label, view.getChildAt(i))?.let { return it }
        return null
    }

    fun click(label: String) {
        val view = find(label) ?: error("no view \"$label\" on the keyboard")
        // A label inside a clickable parent (a pill or a card) clicks the parent, as a finger would.
        var target: View = view
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        idle(50)
    }

    /** Opens the emoji panel from its key. */
    fun emojiPanel(): EmojiPanel {
        tap(KeyType.EMOJI)
        idle(50)
        return service.panelContainer!!.getChildAt(0) as EmojiPanel
    }

    /** Waits (real time) until a panel is shown: the history panel reads its store off the main thread. */
    fun awaitPanel() = repeat(100) {
        if (service.panelContainer!!.childCount == 0) {
            Thread.sleep(20)
            idle(10)
        }
    }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * What the mic key asks for: signed in through the Google and account-server stand-ins (the
     * server at [accountUrl]), the terms accepted through the settings store (with [change]), the
     * microphone allowed.
     */
    fun readyToDictate(accountUrl: String, change: AppSettings.() -> AppSettings = { this }) {
        SessionManager.initialize(service)
        SessionManager.prefs.edit().putString("server_url", accountUrl).commit()
        runBlocking { SessionManager.signInWithGoogle(activity) }
        shadowOf(service.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        updateSettings { copy(acceptedTermsVersion = "2026-09-24").change() }
    }

    /**
     * Changes the settings in the store and waits until the keyboard has them. The store is written
     * off the main thread while the looper runs: its first read may still wait for the main thread.
     */
    fun updateSettings(change: AppSettings.() -> AppSettings) {
        val settings = (service.application as VoiceApp).settingsStore()
        var stored: AppSettings? = null
        CoroutineScope(Dispatchers.IO).launch {
            settings.updateSettings(change)
            stored = settings.settings.first()
        }
        check(await { stored != null && service.settings == stored })
    }

    /** Taps the Stop end of the recording badge. */
    fun tapBadgeStop() {
        val badge = (root as ViewGroup).let { r -> (0 until r.childCount).map(r::getChildAt).filterIsInstance<RecordingView>().single() }
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, badge.width - 2f, badge.height / 2f, 0)
        badge.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Runs the main looper, its clock along with real time, until [done] holds (at most [seconds]). */
    fun await(seconds: Int = 60, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        var held = done()
        while (!held && System.currentTimeMillis() < end) {
            idle(20)
            Thread.sleep(20)
            held = done()
        }
        return held
    }
}
