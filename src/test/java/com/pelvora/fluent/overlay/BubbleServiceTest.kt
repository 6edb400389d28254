/*
 * Runs the floating bubble the way the app does: setUp enables it in settings, lets MainViewModel
 * request BubbleService, builds the service from that intent, sets up the accessibility service,
 * signs in and focuses an EditText in a plain activity. Tests send the accessibility service a
 * view-focused event whose source node forwards actions to the real field. They find the bubble
 * and the recording capsule among the views added to the service's WindowManager and feed
 * MotionEvents to them. waitFor runs the main looper alongside real time, because recording and
 * the stores finish work off the main thread. Settings are written before the service exists,
 * which is why update skips its wait until the service field is set.
 */
package com.pelvora.fluent.overlay

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import app.auth.SessionManager
import app.bubble.BubbleView
import app.bubble.RecordingState
import app.bubble.RecordingView
import app.fluent.engine.GeminiApi
import app.fluent.store.AppSettings
import app.speech.Listening
import app.speech.PausedState
import app.speech.Speech
import app.voice.state.MainViewModel
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.accessibility.VoiceAccessibilityService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.AccountServer
import stubs.GeminiStandIn
import stubs.KeystoreProvider

/**
 * The bubble as the app runs it: the view model starts the service, the accessibility service sees a
 * text field of another app take focus, and the bubble is touched like a finger would.
 */
@RunWith(RobolectricTestRunner::class)
class BubbleServiceTest {
    private val gemini = GeminiStandIn("test-key")
    private val accounts = AccountServer()
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()
    /**
     * Set in setUp after the first settings update, so update and waitFor check isInitialized
     * before reading it.
     */
    private lateinit var service: BubbleService
    private lateinit var a11y: VoiceAccessibilityService
    private lateinit var field: EditText

    @Before
    fun setUp() {
        // Installed before the key store is written just below.
        KeystoreProvider.install()
        GeminiApi.baseUrl = gemini.baseUrl
        app.keyStore().saveApiKey("test-key")
        ShadowAudioRecord.setSource(Speech.source("hello world this is a test"))
        // The microphone is granted for every test, so refusals here come only from sign-in or
        // field checks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Settings.canDrawOverlays reports true for the service's overlay windows.
        ShadowSettings.setCanDrawOverlays(true)
        // The settings store lives as long as the process: each test starts from a fresh install.
        runBlocking { app.settingsStore().editPrefs { it.clear() } }
        // The bubble is switched on and the current terms accepted before the view model is asked
        // to start it.
        update { copy(bubbleEnabled = true, acceptedTermsVersion = "2026-09-24") }
        // A throwaway view model whose start request is read back from the shadow application.
        MainViewModel(app).startBubbleIfReady()
        // peek leaves the intent queued for the nextStartedService call that follows.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // Built from the intent the view model sent, then create and onStartCommand with start id
        // 1.
        service = Robolectric.buildService(BubbleService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // setupService creates the accessibility service, which then receives the focus events.
        a11y = Robolectric.setupService(VoiceAccessibilityService::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Signed in through the Google and account-server stand-ins, as the keyboard asks too.
        SessionManager.initialize(app)
        SessionManager.prefs.edit().putString("server_url", accounts.url).commit()
        runBlocking { SessionManager.signInWithGoogle(activity) }
        field = EditText(activity)
        // The field is a real view, so text that the accessibility actions insert can be read back
        // from it.
        activity.setContentView(field)
        field.requestFocus()
    }

    @After
    fun tearDown() {
        // Both services were built by the test, so the test also destroys them.
        service.onDestroy()
        a11y.onDestroy()
        gemini.close()
        accounts.close()
        ShadowAudioRecord.clearSource()
    }

    private fun update(change: AppSettings.() -> AppSettings) {
        // Written through the repository and blocked on until the write completes.
        runBlocking { app.repository.updateSettings(change) }
        // Then the looper runs until the service's copy of the settings equals the stored one.
        if (::service.isInitialized) waitFor { service.settings == runBlocking { app.repository.settings.first() } }
    }

    /** Runs the main looper, its clock along with real time, until [done] holds (at most [seconds]). */
    private fun waitFor(seconds: Int = 40, done: () -> Boolean) {
        // Unlike the harness's await, this helper fails the test itself on timeout.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock 20 ms and sleeps 20 ms of real time, so
            // posted delays and background work both get to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // A final idle drains anything queued by the last pass before the condition is checked one
        // more time.
        shadowOf(Looper.getMainLooper()).idle()
        // The message shows the engine state once the service exists, and null before that.
        assertTrue("timed out in state ${if (::service.isInitialized) service.engine.state.value else null}", done())
    }

    /** The field gets input focus in [pkg]; the system routes the service's node actions to the view. */
    private fun focusField(pkg: String = "com.example.notes") {
        // The node is built from the field itself and stands in for the other app's view.
        val node = field.createAccessibilityNodeInfo()
        // performAction on the node is forwarded to the field's own accessibility action, as the
        // system would route it.
        shadowOf(node).setOnPerformActionListener { action, args -> field.performAccessibilityAction(action, args) }
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        // Only the package name tells the service which app took focus, which is what exclusion
        // and entry labels go by.
        event.packageName = pkg
        shadowOf(event).setSourceNode(node)
        a11y.onAccessibilityEvent(event)
        // Idled so the bubble's window is added or removed before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The views the service added through its WindowManager, as the shadow records them.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views
    /**
     * singleOrNull also yields null if two bubbles were added, so the non-null checks also rule
     * out duplicates.
     */
    private fun bubble() = overlays().filterIsInstance<BubbleView>().singleOrNull()
    private fun capsule() = overlays().filterIsInstance<RecordingView>().singleOrNull()

    private fun touch(action: Int, x: Float, y: Float, downTime: Long) {
        // The down time is shared by all events of a gesture, while the event time is the current
        // uptime.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        // The !! fails the test if no bubble is shown when a touch is sent.
        bubble()!!.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Down and up carry the same down time with no looper run in between, so the long-press
     * timeout never passes and it counts as a tap.
     */
    private fun tap() {
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f, t)
        touch(MotionEvent.ACTION_UP, 10f, 10f, t)
    }

    /** Waits until the microphone's words show on the capsule's session. */
    private fun waitForSpeech() = waitFor { (service.engine.state.value as? Listening)?.interim?.isNotEmpty() == true }

    @Test
    fun tapDictatesIntoTheFocusedFieldAndSavesTheEntry() {
        // No bubble before any field has taken focus.
        assertNull(bubble())
        field.setText("Hi")
        field.setSelection(2)
        focusField()
        assertTrue(bubble() != null)
        // The first tap starts dictation and shows the capsule; the second one stops it.
        tap()
        assertTrue(capsule() != null)
        waitForSpeech()
        tap()
        waitFor { field.text.length > 2 }
        waitFor { capsule() == null }
        val text = field.text.toString()
        // The cursor ends up after the inserted text.
        assertEquals(text.length, field.selectionStart)
        waitFor { app.transcriptStore.entries.value.isNotEmpty() }
        val entry = app.transcriptStore.entries.value.first()
        // Saved as dictated, without the space put before it in the field.
        assertEquals(text.removePrefix("Hi "), entry.text)
        // The entry is labelled with the package from the focus event.
        assertEquals("com.example.notes", entry.appLabel)
        assertEquals("live", entry.engine)
    }

    @Test
    fun theCapsuleLevelFollowsTheVoiceAndItsEndsPauseAndStop() {
        focusField()
        tap()
        val view = capsule()!!
        // The waveform's level follows the voice in the microphone (Robolectric caps the bars' endless animator).
        waitFor { view.level.target > 0.1f }
        // Events carry only an ACTION_UP at x: near the left edge (x 1) it toggles pause and
        // resume, and one pixel in from the right edge it stops.
        fun touchCapsule(x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5f, 0))
        touchCapsule(1f)
        // Both the engine and the capsule view must agree on the paused state.
        waitFor { service.engine.state.value is PausedState && view.state == RecordingState.PAUSED }
        touchCapsule(1f)
        waitFor { view.state == RecordingState.RECORDING }
        touchCapsule(view.width - 1f)
        // Stopping from the capsule's right end puts the words into the field.
        waitFor { field.text.isNotBlank() }
    }

    @Test
    fun longPressTalksUntilRelease() {
        focusField()
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f, t)
        // The looper is advanced 50 ms past the long-press timeout while the finger is still down,
        // so the long-press handler fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        assertTrue(service.pushToTalk)
        waitForSpeech()
        touch(MotionEvent.ACTION_UP, 10f, 10f, t)
        // Releasing ends push-to-talk, and the engine is already stopped when the up event
        // returns.
        assertFalse(service.pushToTalk)
        assertFalse(service.engine.running.get())
        // The words still reach the field after the release.
        waitFor { field.text.isNotBlank() }
    }

    @Test
    fun dragMovesTheBubbleAndReleaseSnapsItToTheNearerEdge() {
        focusField()
        val params = bubble()!!.layoutParams as WindowManager.LayoutParams
        // Only the screen width is needed, to place the drag far past the left edge.
        val (width, _) = service.screenSize()
        val startY = params.y
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f, t)
        // The move goes from y 10 to y 110, so the window's y must grow by exactly the 100-pixel
        // difference.
        touch(MotionEvent.ACTION_MOVE, -width / 2f, 110f, t)
        assertEquals(startY + 100, params.y)
        // While dragging, x stays off both edges even though the finger is at minus half the
        // width.
        assertTrue(params.x in 1 until width - params.width)
        touch(MotionEvent.ACTION_UP, -width / 2f, 110f, t)
        // On release the left edge is nearer, so x snaps to 0.
        assertEquals(0, params.x)
        // A drag never starts recording.
        assertFalse(service.engine.running.get())
    }

    @Test
    fun bubbleHidesInExcludedAppsOwnAppAndWhileSnoozed() {
        update { copy(excludedApps = setOf("com.example.bank")) }
        // Focus in an excluded app shows no bubble.
        focusField("com.example.bank")
        assertNull(bubble())
        // Focus in the app's own package hides it too.
        focusField(app.packageName)
        assertNull(bubble())
        focusField()
        // Any other app's field brings the bubble back.
        assertTrue(bubble() != null)
        // Snooze from the notification: hidden for the set minutes.
        service.onStartCommand(android.content.Intent(BubbleService.ACTION_SNOOZE), 0, 2)
        // The stored snooze end must lie more than 29 minutes (1,740,000 ms) ahead, and the bubble
        // must be gone.
        waitFor { bubble() == null && service.settings.bubbleSnoozeUntilMs > System.currentTimeMillis() + 29 * 60_000L }
        focusField()
        // Still hidden when a field takes focus while snoozed.
        assertNull(bubble())
        // Disconnect turns the service off, and the bubble's switch with it.
        service.onStartCommand(android.content.Intent(BubbleService.ACTION_DISCONNECT), 0, 3)
        // Disconnect makes the service stop itself.
        waitFor { shadowOf(service).isStoppedBySelf }
        // It also resets the stored snooze to 0 and turns the bubble setting off.
        assertEquals(0L to false, runBlocking { app.repository.settings.first() }.let { it.bubbleSnoozeUntilMs to it.bubbleEnabled })
    }

    @Test
    fun switchingTheBubbleOffStopsItsService() {
        MainViewModel(app).setBubbleEnabled(false)
        var stop: Intent? = null
        // nextStoppedService pops, so `stop` keeps the first non-null intent and later reads never
        // overwrite it.
        waitFor { stop != null || shadowOf(app).nextStoppedService.also { stop = it } != null }
        assertEquals(BubbleService::class.java.name, stop!!.component!!.className)
    }

    @Test
    fun aPasswordFieldGetsNoBubbleAndSignedOutATapIsRefused() {
        // A password variation on the field gets no bubble on focus.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        focusField()
        assertNull(bubble())
        field.inputType = InputType.TYPE_CLASS_TEXT
        // As plain text the field gets the bubble again, so the following tap is refused only for
        // being signed out.
        focusField()
        SessionManager.signOut()
        tap()
        assertNull(capsule())
        // The refusal is shown as a toast, and no capsule appears.
        assertEquals("Open Fluent and sign in first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun silenceKeepsTheClipboard() {
        // An empty source feeds silence to the microphone.
        ShadowAudioRecord.setSource(Speech.source(""))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // A known clip is set so that it can be checked later as left untouched.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "kept"))
        focusField()
        tap()
        // Listens for more than a second of elapsed time before stopping.
        waitFor { (service.engine.state.value as? Listening)?.elapsedMs ?: 0 > 1_000 }
        tap()
        waitFor { capsule() == null }
        assertEquals("kept", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Silence ends with this toast and no text.
        assertEquals("Nothing was heard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withAccessibilityOffTheTextGoesToTheClipboard() {
        focusField()
        tap()
        waitForSpeech()
        // Accessibility access is turned off while dictating.
        a11y.onDestroy()
        tap()
        waitFor { capsule() == null }
        // The dictated text goes to the clipboard instead of the field.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.isNotBlank())
        assertEquals("", field.text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("accessibility access is off"))
        // It is still saved to history as the same text.
        waitFor { app.transcriptStore.entries.value.any { it.text == clip } }
    }
}
