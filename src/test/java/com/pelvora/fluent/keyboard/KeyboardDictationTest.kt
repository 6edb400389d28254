package com.pelvora.fluent.keyboard

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.text.InputType
import androidx.test.core.app.ApplicationProvider
import app.auth.SessionManager
import app.correction.AuthFailure
import app.correction.EngineType
import app.fluent.engine.GeminiApi
import app.speech.Listening
import app.speech.Speech
import com.pelvora.fluent.VoiceApp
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.AccountServer
import stubs.GeminiStandIn
import stubs.KeystoreProvider

/** Dictation from the mic key, through the Gemini stand-in or the offline engines, as Android drives the keyboard. */
@RunWith(RobolectricTestRunner::class)
class KeyboardDictationTest {
    /**
     * The application context typed as VoiceApp, from which the settings, usage, transcript and
     * key stores are all reached.
     */
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()
    private val gemini = GeminiStandIn("test-key")
    private val accounts = AccountServer()
    /**
     * Shadow of the system NotificationManager, so the recording notification can be read back by
     * its id and its action buttons fired.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Installed before the key store is written a few steps below.
        KeystoreProvider.install()
        // The settings store lives as long as the process: each test starts from a fresh install.
        runBlocking { app.settingsStore().editPrefs { it.clear() } }
        GeminiApi.baseUrl = gemini.baseUrl
        // Cleared again by the last refusal case to make a dictation start fail.
        app.keyStore().saveApiKey("test-key")
        // Every AudioRecord in the test reads this phrase unless a test calls setSource itself, as
        // the Whisper test does with a longer one.
        ShadowAudioRecord.setSource(Speech.source("hello world this is a test"))
    }

    @After
    fun tearDown() {
        // The servers and the audio source are released so the next test starts without them.
        gemini.close()
        accounts.close()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Passes only once the engine is in Listening with non-empty interim text; `as?` turns any
     * other state into null, which never equals true. On timeout (await's default 60 s) the
     * message shows the state the engine was stuck in.
     */
    private fun speaking(kb: KeyboardHarness) = assertTrue(
        "no words heard: ${kb.service.engine.state.value}",
        kb.await { (kb.service.engine.state.value as? Listening)?.interim?.isNotEmpty() == true },
    )

    /**
     * The finished turn counted in the usage totals. A test waits for it: the store writes it from the
     * keyboard's main thread, which a test that ended would leave the store waiting for.
     */
    private fun usageRecorded(kb: KeyboardHarness) = assertTrue(kb.await { runBlocking { app.usageStats().usage.first() }.dictations == 1L })

    /** The recording service as Android runs it for the keyboard's start request; its notification is up. */
    private fun recordingService(): ServiceController<KeyboardRecordingService> {
        // nextStartedService pops the intent that the mic tap sent, so it can be read only once
        // per start.
        val intent = shadowOf(app).nextStartedService
        // Proves the mic tap asked for KeyboardRecordingService and not some other component.
        assertEquals(KeyboardRecordingService::class.java.name, intent.component!!.className)
        // Builds the service from that same intent and runs create, then onStartCommand with flags
        // 0 and start id 1, the way Android would for the keyboard's request.
        val controller = Robolectric.buildService(KeyboardRecordingService::class.java, intent).create().startCommand(0, 1)
        // The notification has to be up as soon as onStartCommand returns; its title is read from
        // the "android.title" extra.
        assertEquals("Fluent is recording", notifications.getNotification(1003).extras.getString("android.title"))
        return controller
    }

    /** The keyboard stops the recording service; Android destroys it, which takes its notification down. */
    private fun stopped(kb: KeyboardHarness, service: ServiceController<KeyboardRecordingService>) {
        // Assigned inside the await lambda, because nextStoppedService pops and a second read
        // would return null.
        var stop: Intent? = null
        assertTrue(kb.await { shadowOf(app).nextStoppedService.also { stop = it } != null })
        assertEquals(KeyboardRecordingService::class.java.name, stop!!.component!!.className)
        // The stop request only shows up as an intent here, so the test calls destroy itself and
        // then checks that the notification went with it.
        service.destroy()
        assertNull(notifications.getNotification(1003))
    }

    /**
     * Fires the PendingIntent of the notification button with this title, as a tap on it would;
     * `first` throws if no such button is shown.
     */
    private fun action(title: String) = notifications.getNotification(1003).actions.first { it.title == title }.actionIntent.send()

    @Test
    fun micKeyThenStopFromTheNotificationPutsTheTranscriptInTheFieldAndTheHistory() {
        val kb = KeyboardHarness()
        kb.readyToDictate(accounts.url)
        // The field starts as "Hi" with the cursor at its end, so the transcript is inserted after
        // existing text.
        kb.editor.setText("Hi")
        kb.editor.setSelection(2)
        kb.tapStrip("mic")
        val service = recordingService()
        speaking(kb)
        action("Stop")
        // A length above 2 means dictated text landed after "Hi".
        assertTrue(kb.await { kb.text.length > 2 })
        // Saved as dictated, without the space put before it in the field.
        val text = kb.text.removePrefix("Hi ")
        stopped(kb, service)
        assertTrue(kb.await { app.transcriptStore.entries.value.isNotEmpty() })
        // single() also fails if more than one history entry was written for the one turn.
        assertEquals(text, app.transcriptStore.entries.value.single().text)
        usageRecorded(kb)
        // Words are counted by spaces: a six-word transcript such as "hello world this is a test"
        // must add 6 to the usage totals.
        assertEquals(text.split(" ").size.toLong(), runBlocking { app.usageStats().usage.first() }.words)
    }

    @Test
    fun cancelFromTheNotificationDropsTheTurn() {
        val kb = KeyboardHarness()
        kb.readyToDictate(accounts.url)
        kb.tapStrip("mic")
        val service = recordingService()
        speaking(kb)
        action("Cancel")
        stopped(kb, service)
        // After Cancel the engine stops, the toolbar comes back and the empty field gets no text.
        assertFalse(kb.service.engine.recording.get())
        assertFalse(kb.keyboard.toolbarHidden)
        assertEquals("", kb.text)
    }

    @Test
    fun fixingADictatedWordLearnsARuleAndHistoryOffKeepsNoEntry() {
        val kb = KeyboardHarness()
        // History off, learning from words on, and the vocabulary holds the term the user will
        // type in.
        kb.readyToDictate(accounts.url) { copy(historyEnabled = false, learnFromWords = true, vocabulary = listOf("Fluent")) }
        kb.tapStrip("mic")
        speaking(kb)
        // This turn ends from the badge's Stop end rather than the notification.
        kb.tapBadgeStop()
        assertTrue(kb.await { kb.text.isNotBlank() })
        usageRecorded(kb)
        // Checked after usage was recorded, so the turn is known to have finished and still left
        // no history entry.
        assertTrue(app.transcriptStore.entries.value.isEmpty())
        // The user retypes the first dictated word; the editor tells the keyboard the selection moved.
        val heard = kb.text.substringBefore(' ')
        kb.editor.text.replace(0, heard.length, "Fluent")
        // Old selection at the end of the text, new selection read from the editor, and -1, -1 for
        // no composing span.
        kb.service.onUpdateSelection(kb.text.length, kb.text.length, kb.editor.selectionStart, kb.editor.selectionEnd, -1, -1)
        assertTrue(kb.await { runBlocking { app.settingsStore().settings.first() }.learnedWords.rules.isNotEmpty() })
        val rule = runBlocking { app.settingsStore().settings.first() }.learnedWords.rules.single()
        // The rule must map the first heard word to the typed "Fluent".
        assertEquals(heard to "Fluent", rule.heard to rule.term)
    }

    @Test
    fun micIsRefusedInPasswordFieldsSignedOutWithoutTermsOrMicrophone() {
        val password = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        password.readyToDictate(accounts.url)
        password.tapStrip("mic")
        // In a password field the tap starts nothing; this first case checks neither a toast nor
        // an activity.
        assertFalse(password.service.engine.recording.get())

        val kb = KeyboardHarness()
        kb.readyToDictate(accounts.url)
        // Each refusal must leave the engine idle, show exactly this toast and open MainActivity.
        fun refused(toast: String) {
            kb.tapStrip("mic")
            assertFalse(kb.service.engine.recording.get())
            assertEquals(toast, kb.keyboard.toast)
            assertEquals("com.pelvora.fluent.MainActivity", shadowOf(kb.service).nextStartedActivity.component!!.className)
        }
        SessionManager.signOut()
        refused("Open Fluent and sign in first")
        // Signed in again, but with an accepted-terms value older than the one readyToDictate
        // sets, which still gets the sign-in message.
        kb.readyToDictate(accounts.url) { copy(acceptedTermsVersion = "2025-01-01") }
        refused("Open Fluent and sign in first")
        // The current terms value is restored, so only the denied microphone is left to refuse the
        // tap.
        kb.updateSettings { copy(acceptedTermsVersion = "2026-09-24") }
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        refused("Allow the microphone in Fluent first")
        // peek does not pop, so this checks that none of the refused taps started the recording
        // service.
        assertNull(shadowOf(app).peekNextStartedService())
        // A failed start (no API key): the badge gives way to the notice, drawn in the toolbar for its time.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.keyStore().clearApiKey()
        kb.tapStrip("mic")
        // Checked at 900 ms and again at 1800 ms of looper time: the auth notice stays on the
        // toolbar and the toolbar is not hidden.
        repeat(2) {
            kb.idle(900)
            assertEquals(AuthFailure.message to false, kb.keyboard.toast to kb.keyboard.toolbarHidden)
        }
    }

    @Test
    fun offlineModeDictatesWithThePhoneRecognizer() {
        // On-device recognition must report available for the phone engine to start.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val kb = KeyboardHarness()
        kb.readyToDictate(accounts.url) { copy(offlineMode = true, engine = EngineType.PHONE, language = "en-US") }
        kb.tapStrip("mic")
        // The recognizer the mic tap created; its results are pushed in by hand.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The first recognizer session ends with these words.
        recognizer.triggerOnResults(Speech.heard("hello from the phone"))
        // The session ended with words: the next one starts 60 ms later and hears the rest.
        shadowOf(kb.activity.mainLooper).idleFor(Duration.ofMillis(60))
        // Stopping during the second session still takes its words, which are joined to the first
        // with a single space.
        kb.tapBadgeStop()
        recognizer.triggerOnResults(Speech.heard("on the keyboard"))
        assertTrue(kb.await { kb.text.isNotBlank() })
        assertEquals("hello from the phone on the keyboard", kb.text)
        usageRecorded(kb)
    }

    @Test
    fun offlineModeDictatesWithWhisper() {
        // A longer phrase, so there is audio to feed past the elapsed check below.
        ShadowAudioRecord.setSource(Speech.source("hello world this is a test of offline dictation"))
        val kb = KeyboardHarness()
        kb.readyToDictate(accounts.url) { copy(offlineMode = true, engine = EngineType.WHISPER, language = "en") }
        kb.tapStrip("mic")
        speaking(kb)
        // Waits until the Listening state reports more than 4000 ms elapsed before stopping.
        assertTrue(kb.await { (kb.service.engine.state.value as? Listening)?.elapsedMs ?: 0 > 4_000 })
        kb.tapBadgeStop()
        assertTrue(kb.await { kb.text.isNotBlank() })
        // The engine reports which offline recognizer handled the turn.
        assertEquals("whisper", kb.service.engine.engineLabel)
        usageRecorded(kb)
    }
}
