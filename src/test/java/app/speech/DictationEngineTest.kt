/*
 * Runs OfflineSpeechEngine end to end under Robolectric, with a local Gemini server and recorded
 * speech fed to the shadow AudioRecord. setUp points GeminiApi at that server, saves the matching
 * key and wires onCommit to append to a StringBuilder, so the tests can see what reached the text
 * field. Each recording test calls start, waits through waitFor until Listening shows progress,
 * then calls stop or cancel and checks the final state. The key check and the smart-mode formatter
 * are tested directly, without recording.
 */
package app.speech

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.correction.AppListRequest
import app.correction.AuthFailure
import app.correction.SessionMode
import app.correction.WritingStyle
import app.fluent.engine.ConnectionResult
import app.fluent.engine.GeminiApi
import app.fluent.engine.testConnection
import app.fluent.store.AppSettings
import app.insert.InsertSuccess
import com.pelvora.fluent.VoiceApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.GeminiStandIn
import stubs.KeystoreProvider

@RunWith(RobolectricTestRunner::class)
class DictationEngineTest {
    private val gemini = GeminiStandIn("test-key")
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()
    /**
     * A SupervisorJob keeps one failing child from cancelling the others. tearDown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val editor = StringBuilder()
    private lateinit var engine: OfflineSpeechEngine

    @Before
    fun setUp() {
        KeystoreProvider.install()
        GeminiApi.baseUrl = gemini.baseUrl
        app.keyStore().saveApiKey("test-key")
        // As the keyboard creates and wires it.
        engine = OfflineSpeechEngine(app.applicationContext, scope, app.dataRepository())
        // Returns InsertSuccess, so every commit counts as inserted, and the text lands in editor.
        engine.onCommit = { text -> editor.append(text); InsertSuccess(text) }
        ShadowAudioRecord.setSource(Speech.source("hello world this is a test"))
    }

    @After
    fun tearDown() {
        scope.cancel()
        gemini.close()
        ShadowAudioRecord.clearSource()
    }

    /** Runs the main looper until [done] holds (real time, at most [seconds]). */
    private fun waitFor(seconds: Int = 40, done: () -> Boolean) {
        // Unlike a bare poll, waitFor asserts at the end, and a timeout reports the engine state
        // it got stuck in.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out in state ${engine.state.value}", done())
    }

    @Test
    fun keyTestConnectsOrNamesTheRefusedKey() {
        // The key the server accepts connects and names its model. Any other key fails as
        // AuthFailure.
        assertEquals(ConnectionResult.Connected("gemini-3.5-transcribe"), testConnection("test-key"))
        assertEquals(ConnectionResult.Failed(AuthFailure), testConnection("wrong-key"))
    }

    @Test
    fun liveTranscriptShowsInterimTextAndLandsInTheField() {
        assertTrue(engine.start(AppSettings(), "com.example.notes"))
        // Interim text during Listening shows that the live path is streaming before stop is
        // called.
        waitFor { (engine.state.value as? Listening)?.interim?.isNotEmpty() == true }
        engine.stop()
        waitFor { engine.state.value is Success }
        val text = (engine.state.value as Success).text
        assertTrue(text.isNotBlank())
        // The committed text must equal the final Success text exactly.
        assertEquals(text, editor.toString())
        assertEquals("live", engine.engineLabel)
        assertTrue(engine.recordedDurationMs > 0)
    }

    @Test
    fun batchAnswersWhenTheLiveServiceIsDown() {
        // With the live service down, the test records for more than 2.5 s and then expects the
        // batch path to answer and commit.
        gemini.liveDown = true
        assertTrue(engine.start(AppSettings(), null))
        waitFor { (engine.state.value as? Listening)?.elapsedMs ?: 0 > 2_500 }
        engine.stop()
        waitFor { engine.state.value is Success }
        assertEquals("batch", engine.engineLabel)
        assertTrue(editor.isNotBlank())
    }

    @Test
    fun aWrongKeyFailsTheTurnAsRefused() {
        // Overrides the key saved in setUp, so the turn ends in DictationFailed with AuthFailure
        // and commits nothing.
        app.keyStore().saveApiKey("wrong-key")
        assertTrue(engine.start(AppSettings(), null))
        waitFor { (engine.state.value as? Listening)?.elapsedMs ?: 0 > 1_000 }
        engine.stop()
        waitFor { engine.state.value is DictationFailed }
        assertEquals(AuthFailure, (engine.state.value as DictationFailed).error)
        assertEquals("", editor.toString())
    }

    @Test
    fun smartModeWritesInTheTargetAppsStyle() {
        val settings = AppSettings(
            mode = SessionMode.SMART,
            styleEnabled = true,
            styles = mapOf(AppListRequest.OTHER to WritingStyle.VERY_CASUAL),
        )
        // The only style set is VERY_CASUAL for AppListRequest.OTHER. The first letter is
        // lowercased and the commas and full stops go, but John keeps its capital. In VERBATIM
        // mode the text comes back unchanged.
        assertEquals("hi John see you at 5", SmartTranscriptFormatter.formatSmartTranscript(settings, "com.whatsapp", "Hi, John. See you at 5."))
        assertEquals("Hi, John.", SmartTranscriptFormatter.formatSmartTranscript(settings.copy(mode = SessionMode.VERBATIM), "com.whatsapp", "Hi, John."))
    }

    @Test
    fun cancelDropsTheTurn() {
        assertTrue(engine.start(AppSettings(), null))
        waitFor { (engine.state.value as? Listening)?.elapsedMs ?: 0 > 1_000 }
        engine.cancel()
        // cancel sets the idle state at once. After 3 s more and a drained looper it is still idle
        // and nothing was committed, so no late result arrives.
        assertEquals(IdleState.INSTANCE, engine.state.value)
        assertTrue(!engine.recording.get())
        Thread.sleep(3_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(IdleState.INSTANCE, engine.state.value)
        assertEquals("", editor.toString())
    }
}
