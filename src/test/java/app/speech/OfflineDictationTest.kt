/*
 * Drives the offline speech engine end to end under Robolectric. Each test starts the engine with
 * settings that choose the phone recognizer, the Whisper model or the Phonon model. It feeds input
 * through shadowed recognizer callbacks or a shadowed microphone, then reads results from the
 * engine's state flow and from the editor buffer that onCommit appends to. Main-looper work runs
 * only when the test idles the looper, so the waitFor and idleFor calls decide when posted
 * restarts, timeouts and state changes happen. The audio source and the downloader source are
 * global, so they are reset after every test.
 */
package app.speech

import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import app.correction.EngineType
import app.diagnostics.DictationDiagnostics
import app.correction.ModelStatus
import app.correction.Segment
import app.correction.OfflineUnavailableException
import app.correction.UnknownException
import app.fluent.engine.PhononInstaller
import app.fluent.store.AppSettings
import app.insert.InsertSuccess
import com.github.luben.zstd.ZstdOutputStream
import com.pelvora.fluent.VoiceApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.ModelFileServer
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class OfflineDictationTest {
    /**
     * Holds the packed model archive and serves as the file server's root; JUnit deletes it after
     * each test.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()
    /**
     * SupervisorJob keeps one failed engine coroutine from cancelling the others, and
     * Main.immediate runs them on the looper the test idles; tearDown cancels the scope so no work
     * outlives a test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Stands in for the text field and receives everything the engine commits, in order.
     */
    private val editor = StringBuilder()
    private lateinit var engine: OfflineSpeechEngine

    @Before
    fun setUp() {
        engine = OfflineSpeechEngine(app.applicationContext, scope, app.dataRepository())
        // Each commit is appended exactly as given and reported as inserted, so the asserted
        // editor text is the concatenation of every committed string.
        engine.onCommit = { text -> editor.append(text); InsertSuccess(text) }
        // Makes the shadowed platform report on-device recognition as available for the
        // phone-recognizer tests.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    }

    @After
    fun tearDown() {
        scope.cancel()
        ShadowAudioRecord.clearSource()
        // The downloader source is global, so restoring it keeps a stub server address from
        // leaking into later tests.
        ModelDownloader.source = ModelDownloader.DEFAULT_SOURCE
    }

    /**
     * Polls done for up to seconds seconds (60 by default, a 60,000 ms deadline). Each round idles
     * the main looper so posted engine work runs, then sleeps 20 ms so background threads can
     * advance. The final assert fails with the engine's current state in its message if the
     * deadline passed first.
     */
    private fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out in state ${engine.state.value}", done())
    }

    /**
     * Starts the engine in offline mode with the phone recognizer for en-US, asserts that start
     * accepted it, and returns the shadow of the newest recognizer so a test can fire its
     * callbacks.
     */
    private fun startPhone(): ShadowSpeechRecognizer {
        assertTrue(engine.start(AppSettings(offlineMode = true, engine = EngineType.PHONE, language = "en-US"), null))
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun phoneRecognizerShowsPartialsAndDeliversTheFinalTextAcrossSessions() {
        val recognizer = startPhone()
        recognizer.triggerOnPartialResults(Speech.heard("hello wor"))
        // A partial result appears as the Listening state's interim text and is not committed.
        assertEquals("hello wor", (engine.state.value as Listening).interim)
        recognizer.triggerOnResults(Speech.heard("hello world"))
        // The session ended with words: a new one starts 60 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        recognizer.triggerOnResults(Speech.heard("how are you"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        // Stopping after the restart makes the next result the closing one that the engine
        // finishes on.
        engine.stop()
        // A session that restates the last two words adds only what follows them.
        recognizer.triggerOnResults(Speech.heard("are you today"))
        waitFor { engine.state.value is Success }
        // Trace: the sessions heard hello world, how are you and are you today. The last one
        // begins with the previous two words, are you, so only today is added, and the editor ends
        // with the words joined by single spaces.
        assertEquals("hello world how are you today", editor.toString())
    }

    @Test
    fun stopWhilePausedDeliversWithoutListeningAgain() {
        val recognizer = startPhone()
        // Results that arrive during a pause keep the engine in PausedState instead of starting a
        // new session.
        engine.pause()
        recognizer.triggerOnResults(Speech.heard("see you soon"))
        assertTrue(engine.state.value is PausedState)
        engine.stop()
        // stop must finish straight from the paused state and never pass through Listening.
        assertFalse(engine.state.value is Listening)
        waitFor { engine.state.value is Success }
        assertEquals("see you soon", editor.toString())
    }

    @Test
    fun resumeBeforeThePausingSessionEndsKeepsListening() {
        val recognizer = startPhone()
        engine.pause()
        // Resuming while the pausing session is still open cancels the pause, so when that session
        // ends with words a new one starts 60 ms later, as in normal listening.
        engine.resume()
        recognizer.triggerOnResults(Speech.heard("one more thing"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertTrue(engine.state.value is Listening)
        engine.stop()
        // The restarted session delivers the closing words, which are appended to the text heard
        // before the pause.
        recognizer.triggerOnResults(Speech.heard("to say"))
        waitFor { engine.state.value is Success }
        assertEquals("one more thing to say", editor.toString())
    }

    @Test
    fun watchdogFinishesWithTheLastGuessWhenNoFinalResultComes() {
        val recognizer = startPhone()
        recognizer.triggerOnPartialResults(Speech.heard("good morning"))
        engine.stop()
        // No final result ever arrives; advancing 3 s of main-looper time lets the engine's
        // timeout fire, and it finishes with the last partial as the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        waitFor { engine.state.value is Success }
        assertEquals("good morning", editor.toString())
    }

    @Test
    fun recognizerErrorsEndTheTurnAsTheirKind() {
        // A permission error fails the turn with an UnknownException that carries this message.
        startPhone().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertEquals(UnknownException("The microphone permission is missing"), (engine.state.value as DictationFailed).error)

        // A missing language pack with nothing heard: unavailable, and the pack download is asked for.
        startPhone().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertEquals(
            OfflineUnavailableException("the en-US language pack is not available on this phone"),
            (engine.state.value as DictationFailed).error,
        )
        // Running the posted work lets the pack-download request take effect, which shows in the
        // shared availability flow as Working for en-US.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Working("en-US", 0), OfflineSpeechSupport.availability.value)
    }

    @Test
    fun whisperStreamsInterimTextAndDeliversTheFinalPass() {
        // The Whisper path runs only when its model reports READY in this environment; this assert
        // makes that precondition explicit.
        assertEquals(ModelStatus.READY, WhisperSupport.checkStatus(app))
        // The shadowed microphone plays the sentence in real time, then silence.
        ShadowAudioRecord.setSource(Speech.source("hello world this is a test of offline dictation"))
        assertTrue(engine.start(AppSettings(offlineMode = true, engine = EngineType.WHISPER, language = "en"), null))
        // Interim text must appear while listening, and more than 4 s of listening must pass,
        // before stop is called.
        waitFor { (engine.state.value as? Listening)?.interim?.isNotEmpty() == true }
        waitFor { (engine.state.value as? Listening)?.elapsedMs ?: 0 > 4_000 }
        engine.stop()
        waitFor { engine.state.value is Success }
        assertTrue(editor.isNotBlank())
        // The committed text is exactly the Success state's text.
        assertEquals((engine.state.value as Success).text, editor.toString())
        // Finishing a turn records a diagnostics summary of the last offline dictation.
        assertTrue(DictationDiagnostics.lastSummary!!.startsWith("Last offline dictation"))
        assertEquals("whisper", engine.engineLabel)
    }

    @Test
    fun whisperLinesParseStartEndAndText() {
        // A line holds the start time, the end time and the text, separated by tabs; a line
        // without the two numbers parses to null.
        assertEquals(Segment(0, 150, "hello there"), Segment.parseLine("0\t150\thello there"))
        assertEquals(null, Segment.parseLine("no timestamps"))
    }

    /** A ustar archive of [files], zstd-compressed, as the model host serves it. */
    private fun archive(files: Map<String, ByteArray>): File {
        // Builds the tar layout by hand. Each file gets a 512-byte header with the name at byte 0,
        // the size as 11 octal digits at byte 124 and type flag '0' (regular file) at byte 156.
        // The data follows, zero-padded to a 512-byte boundary, and two zero blocks (1024 bytes)
        // end the archive.
        val tar = ByteArrayOutputStream()
        for ((name, data) in files) {
            val header = ByteArray(512)
            name.toByteArray().copyInto(header, 0)
            String.format("%011o", data.size).toByteArray().copyInto(header, 124)
            header[156] = '0'.code.toByte()
            tar.write(header)
            tar.write(data)
            // Pads to the next multiple of 512. The 300,000-byte model leaves 480 bytes in its
            // last block, so (512 - 480) % 512 = 32 zero bytes follow; a size already on a
            // boundary gets 0 bytes, not 512.
            tar.write(ByteArray((512 - data.size % 512) % 512))
        }
        tar.write(ByteArray(1024))
        // The installer's partial-download file, checked in the wrong-hash test, is named after
        // this file name.
        val file = folder.newFile("phonon-2.bps.tar.zst")
        ZstdOutputStream(file.outputStream()).use { it.write(tar.toByteArray()) }
        return file
    }

    @Test
    fun phononModelDownloadsInstallsLoadsAndDeletes() {
        // 300,000 bytes of a repeating byte pattern give the download a measurable length and a
        // hash that depends on its content.
        val file = archive(mapOf("config.json" to "{}".toByteArray(), "model.fermion" to ByteArray(300_000) { it.toByte() }))
        // The downloader source is one space-separated line: the URL, the byte length and the
        // SHA-256 hex digest of the archive.
        ModelFileServer(folder.root).use { server ->
            ModelDownloader.source = "${server.baseUrl}/${file.name} ${file.length()} ${UpdateServer.sha256(file)}"
            // The collector runs on a Default-dispatcher thread while this thread blocks, so the
            // list must be synchronized.
            val seen = Collections.synchronizedList(mutableListOf<PhononInstallState>())
            val watch = CoroutineScope(Dispatchers.Default).launch { app.modelManager().state.collect { seen.add(it) } }
            // Blocks this thread until the install finishes, then takes its result.
            assertTrue(runBlocking { PhononInstaller.install(app) })
            watch.cancel()
            // At least one Downloading state was published while the bytes arrived.
            assertTrue(seen.any { it is DownloadingState })
            assertEquals(PhononReady, app.modelManager().state.value)
        }
        assertTrue(PhononInstaller.isInstalled(app))
        assertEquals(ModelStatus.READY, PhononManager.getStatus(app))
        // The engine loads the model, but has no Phonon recognition to run.
        assertFalse(engine.start(AppSettings(offlineMode = true, engine = EngineType.PHONON), null))
        assertTrue((engine.state.value as DictationFailed).error is OfflineUnavailableException)
        // A non-zero native handle shows that the model was loaded.
        waitFor { PhononManager.nativeHandle != 0L }

        // clear must unload the model (the handle returns to 0), delete the install directory, and
        // reset both the manager's state and the reported status.
        app.modelManager().clear()
        assertEquals(PhononNotInstalled, app.modelManager().state.value)
        assertEquals(0L, PhononManager.nativeHandle)
        assertFalse(File(app.filesDir, "phonon").exists())
        assertEquals(ModelStatus.NO_MODEL, PhononManager.getStatus(app))
    }

    @Test
    fun phononArchiveWithTheWrongHashIsRefused() {
        val file = archive(mapOf("config.json" to "{}".toByteArray(), "model.fermion" to ByteArray(1000)))
        // The URL and length are right, but the digest is a well-formed one that does not match
        // the archive.
        ModelFileServer(folder.root).use { server ->
            ModelDownloader.source = "${server.baseUrl}/${file.name} ${file.length()} ${"0".repeat(64)}"
            assertFalse(runBlocking { PhononInstaller.install(app) })
        }
        // A mismatch is reported as a damaged download, nothing is installed, and the partial
        // download file is removed.
        assertEquals(Failure("The download was damaged. Try again."), app.modelManager().state.value)
        assertFalse(PhononInstaller.isInstalled(app))
        assertFalse(File(app.filesDir, "phonon/phonon-2.bps.tar.zst.part").exists())
    }
}
