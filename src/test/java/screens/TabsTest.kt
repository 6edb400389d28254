package screens

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.auth.SessionManager
import app.correction.AppListRequest
import app.correction.EngineType
import app.correction.WritingStyle
import app.fluent.store.AppSettings
import app.speech.ModelDownloader
import app.speech.PhononNotInstalled
import app.speech.SmartTranscriptFormatter
import app.update.UpdateChecker
import app.update.UpdateState
import app.voice.state.Success
import app.fluent.engine.GeminiApi
import android.content.Context
import app.voice.state.MainViewModel
import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.core.LearnedState
import com.pelvora.fluent.core.LearnedWord
import com.pelvora.fluent.data.TranscriptEntry
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AccountServer
import stubs.GeminiStandIn
import stubs.UpdateServer
import stubs.KeystoreProvider
import stubs.ModelFileServer

/**
 * The tabs as MainActivity shows them to a signed-in user who accepted the terms and finished
 * setup; transcripts and settings are stored through the app's own stores before it starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class TabsTest {
    /**
     * A getter, because the application instance can change from test to test and a stored field
     * would keep an old one.
     */
    private val app get() = ApplicationProvider.getApplicationContext<VoiceApp>()
    private val now = System.currentTimeMillis()
    /**
     * Timestamps are relative to construction: 3,000,000 ms (50 minutes), 120,000 ms (2 minutes)
     * and 10,000 ms (10 seconds) ago, so id 3 is newest and id 1 oldest.
     */
    private val entries = listOf(
        TranscriptEntry(1, now - 3_000_000, "oldest note about the garden", "Notes", "VERBATIM", 4_000, false),
        TranscriptEntry(2, now - 120_000, "middle message to Anna", "Messages", "SMART", 65_000, true, offline = true, engine = "whisper"),
        TranscriptEntry(3, now - 10_000, "newest mail draft", "Gmail", "SMART", 2_000, false),
    )
    private val server = AccountServer()
    private val gemini = GeminiStandIn("AIza-test-key")
    private val updates = UpdateServer()

    /** Signs in through the stand-ins and stores the test's data before MainActivity starts. */
    private val stored = object : ExternalResource() {
        // Filled in apply before before() runs, so before() can add settings for the current test.
        lateinit var name: String

        // JUnit hands the rule the test's Description before running it, which is the only place
        // the method name is available here.
        override fun apply(base: Statement, description: Description): Statement {
            name = description.methodName
            return super.apply(base, description)
        }

        override fun before() {
            // The default view-model factory is cached process-wide with the first test's
            // application; each test has a new one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // Installed before any key is saved or read during the test.
            KeystoreProvider.install()
            GeminiApi.baseUrl = gemini.baseUrl
            // The update state is process-wide; resetting it to Idle lets the updates test see it
            // change.
            UpdateChecker.state.value = UpdateState.Idle
            // The update checker reads its manifest URL from the "updates" preferences, pointed
            // here at this test's server.
            app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("manifest_url", updates.manifestUrl).commit()
            // The account server URL is set before sign-in uses it.
            SessionManager.prefs.edit().putString("server_url", server.url).commit()
            runBlocking {
                // Sign-in needs an activity, so a throwaway plain one is built.
                SessionManager.signInWithGoogle(Robolectric.buildActivity(Activity::class.java).setup().get())
                // Settings and history start from defaults whatever an earlier test stored.
                app.settingsStore().updateSettings { AppSettings(acceptedTermsVersion = "2026-09-24", onboardingComplete = true) }
                // Cleared first, so ids 1 to 3 are the only stored entries.
                app.transcriptRepository().clear()
                entries.forEach { app.transcriptRepository().insert(it) }
                // Names that match none of these cases keep the default settings written above.
                when (name) {
                    "historyOffShowsOffAndTurnsOn" -> app.settingsStore().updateSettings { copy(historyEnabled = false) }
                    "offlineEnginePickedAndModelDownloadFailureShown" -> app.settingsStore().updateSettings { copy(offlineMode = true) }
                    "learnedWordsEditAndDelete" -> app.settingsStore().updateSettings {
                        // Two learned words in this order, which the edit test later reads back as
                        // terms.
                        copy(learnedWords = LearnedState(listOf(LearnedWord("Anya", 1), LearnedWord("Kotlin", 2))))
                    }
                }
            }
        }

        // Runs after the activity rule finishes; the downloader source is static, so the offline
        // test's change is undone here.
        override fun after() {
            server.close()
            gemini.close()
            updates.close()
            ModelDownloader.source = ModelDownloader.DEFAULT_SOURCE
        }
    }
    /**
     * Launches MainActivity; it must run inside stored so the data is in place first.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With stored as the outer rule, its before runs before the activity launches and its after
     * runs once the activity rule is done.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stored).around(compose)

    /**
     * Blocks on the first emitted settings, which is the value currently stored.
     */
    private fun settings() = runBlocking { app.settingsStore().settings.first() }
    private fun stored() = app.transcriptRepository().entries.value

    /**
     * Waits up to 10 s for any node with this text and fails with a timeout otherwise.
     */
    private fun text(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // The screen composed last (the detail over the tabs) is the one shown.
        val nodes = compose.onAllNodesWithText(text)
        // Takes the last match: with a detail open over the list, the same text appears in both.
        return nodes[nodes.fetchSemanticsNodes().size - 1]
    }

    /**
     * Tabs are matched by label and click action, so plain text with the same word is skipped.
     */
    private fun tab(label: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // The first clickable match is the tab itself.
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    /** The text field composed last: the detail's editor or the word sheet's. */
    private fun field() = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }

    /**
     * Reads MainViewModel from the running activity's view-model store.
     */
    private fun viewModel() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** The switch on the settings row titled [title]. */
    private fun switchFor(title: String): SemanticsNodeInteraction {
        // The title is scrolled into view first, so its bounds and the switches' bounds are
        // comparable.
        val row = text(title).performScrollTo().fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        val nodes = switches.fetchSemanticsNodes()
        // Picks the switch whose vertical center is nearest the title's: with the title centered
        // at y 500 and switches at 480 and 620, the one at 480 (distance 20) wins.
        return switches[nodes.indices.minBy { kotlin.math.abs(nodes[it].boundsInRoot.center.y - row.center.y) }]
    }

    /** Waits for work the controls started on the main thread and in the stores to land. */
    private fun await(done: () -> Boolean) {
        // Fails with "not done in 10 s" instead of waiting forever.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not done in 10 s" }
            // Compose and the main looper are both idled, because a click's work can be posted to
            // either.
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Scrolls the label into view and runs its OnClick action, then waits for recomposition.
     */
    private fun click(label: String) =
        text(label).performScrollTo().performSemanticsAction(SemanticsActions.OnClick).also { compose.waitForIdle() }

    @Test
    fun historyListsNewestFirstAndOpensOne() {
        // Each history test starts from the three stored entries.
        tab("History")
        text("3 transcripts")
        // The latest card, then the day group newest first.
        val rows = compose.onAllNodes(hasClickAction() and entries.map { hasText(it.text) }.reduce { a, b -> a or b })
        val order = rows.fetchSemanticsNodes().map { node ->
            entries.first { e -> node.config[SemanticsProperties.Text].any { it.text == e.text } }.id
        }
        // The newest entry appears twice, once on the latest card and once in its day group, then
        // the older ones follow newest first.
        assertEquals(listOf(3L, 3L, 2L, 1L), order)
        text("oldest note about the garden").performClick()
        text("Verbatim")
        // The entry's 4,000 ms duration is shown as 4s.
        text("4s")
        compose.onNode(hasContentDescription("Back") and hasClickAction()).performClick()
        // Back returns to the list with all three still there.
        text("3 transcripts")
    }

    @Test
    fun historyOffShowsOffAndTurnsOn() {
        tab("History")
        // This test's settings turn history off.
        text("Off")
        click("Turn on history")
        // The tap has to land in the stored setting, not only on screen.
        await { settings().keepTranscriptHistory }
        text("3 transcripts")
    }

    @Test
    fun searchFiltersAndShowsNoResults() {
        tab("History")
        // The only text field on this tab is the search box.
        compose.onNode(hasSetTextAction()).performTextInput("Anna")
        text("middle message to Anna")
        // Entries that don't match are gone from the tree, not just hidden.
        assertTrue(compose.onAllNodesWithText("newest mail draft").fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction()).performTextReplacement("zebra")
        // A query matching nothing shows the empty-results text.
        text("No results")
    }

    @Test
    fun deleteAllEmptiesTheStore() {
        tab("History")
        // The first click opens a confirmation; the second one confirms it.
        click("Delete all transcripts")
        click("Delete all")
        // The repository is emptied before the empty state is checked.
        await { stored().isEmpty() }
        text("No transcripts yet")
    }

    @Test
    fun detailShowsChipsCopiesEditsAndDeletes() {
        tab("History")
        text("middle message to Anna").performClick()
        // The chips reflect the entry's fields: its four-word text, 65,000 ms as 1m 5s, and the
        // offline Whisper engine.
        for (chip in listOf("Smart", "4 words", "1m 5s", "Fallback model", "On device · Whisper")) text(chip)
        click("Copy")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Copy puts the entry's exact text on the clipboard.
        assertEquals("middle message to Anna", clipboard!!.primaryClip!!.getItemAt(0).text)
        // Cancel drops the draft; Save stores it and marks the entry edited.
        click("Edit")
        field().performTextReplacement("draft to drop")
        click("Cancel")
        // After Cancel the original text is shown again.
        text("middle message to Anna")
        click("Edit")
        field().performTextReplacement("message to Anna edited")
        click("Save")
        // Save writes the new text to the repository for the same id.
        await { stored().first { it.id == 2L }.text == "message to Anna edited" }
        assertTrue(stored().first { it.id == 2L }.edited)
        text("Edited")
        // The first Delete opens the confirmation, and the second confirms it.
        click("Delete")
        click("Delete")
        await { stored().none { it.id == 2L } }
        // The count drops from three to two.
        text("2 transcripts")
    }

    @Test
    fun apiKeyCardSavesTestsAndClears() {
        // No key is stored when the screen opens.
        text("Not set")
        click("API key")
        // The first text field on screen takes the key.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("AIza-test-key")
        click("Save key")
        await { app.keyStore().apiKey() == "AIza-test-key" }
        // Saving tests the key; the stand-in knows it, so the card shows it connected.
        await { viewModel().connectionTest.value is Success }
        // A connected marker with this content description is shown once the test succeeds.
        compose.onNode(hasContentDescription("Connected")).assertExists()
        click("Clear key")
        // Clearing removes the key, and the card returns to Not set.
        await { app.keyStore().apiKey() == null }
        text("Not set")
    }

    @Test
    fun switchesAreStored() {
        // Each settings row title is paired with the field its switch writes.
        val switches = listOf<Pair<String, (AppSettings) -> Boolean>>(
            "Keep transcript history" to { it.keepTranscriptHistory },
            "Match each app" to { it.styleEnabled },
            "Learn from corrections" to { it.learnFromCorrections },
            "Haptics" to { it.hapticsEnabled },
        )
        for ((title, field) in switches) {
            // The value is read before the click, so the check passes whichever way the default
            // points.
            val before = field(settings())
            switchFor(title).performClick()
            // Waits until the stored value has flipped.
            await { field(settings()) != before }
        }
    }

    @Test
    fun offlineEnginePickedAndModelDownloadFailureShown() {
        // Offline mode is offered once a key is stored.
        compose.runOnUiThread { viewModel().saveApiKey("AIza-test-key") }
        // The engine picker opens as a dialog or list from the row.
        click("Offline engine")
        click("Fluent built-in (Whisper)")
        // Picking Whisper is stored as the engine.
        await { settings().engine == EngineType.WHISPER }
        click("Offline engine")
        // The Phonon model is picked next, which offers a Download button.
        click("Fluent's free model (Phonon-2, English, fastest)")
        // A model host that keeps sending, so the download is under way when Cancel is tapped.
        val slow = ServerSocket(0)
        // Accepts one connection, announces 99,999,999 bytes, then sends 1 KiB every 50 ms without
        // end; runCatching ends the thread quietly once writing fails.
        thread { runCatching { slow.accept().use { it.getOutputStream().run {
            write("HTTP/1.1 200 OK\r\nContent-Length: 99999999\r\n\r\n".toByteArray())
            while (true) { write(ByteArray(1024)); flush(); Thread.sleep(50) }
        } } } }
        // Points the downloader at the slow host's ephemeral port, with the size the header
        // announces.
        ModelDownloader.source = "http://127.0.0.1:${slow.localPort}/m 99999999 ${"0".repeat(64)}"
        click("Download")
        // Cancelling mid-download shows Download again and leaves the model not installed.
        click("Cancel")
        text("Download")
        assertEquals(PhononNotInstalled, app.modelManager().state.value)
        slow.close()
        // A five-byte file, matching the size of 5 in the source line below.
        File(app.filesDir, "m").writeText("model")
        ModelFileServer(app.filesDir).use {
            ModelDownloader.source = "${it.baseUrl}/m 5 ${"0".repeat(64)}"
            // This download completes, but is reported as damaged.
            click("Download")
            text("The download was damaged. Try again.")
        }
    }

    @Test
    fun learnedWordsEditAndDelete() {
        // The learned-words section is shown with this test's two stored words.
        text("Keeps the words you correct in dictated text, listed here to edit")
        click("Anya")
        // Tapping a word opens the sheet for an auto-learned word.
        text("Auto-learned word")
        // Only the sheet's field holds the word's text, so matching on that text picks it out.
        compose.onNode(hasSetTextAction() and hasText("Anya")).performTextReplacement("Anja")
        // The sheet's Save, above the excluded apps' one.
        compose.onAllNodesWithText("Save")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The edited word keeps its place ahead of the other one.
        await { settings().learnedWords.wordTerms() == listOf("Anja", "Kotlin") }
        // Each word's delete button is labelled with that word.
        compose.onNode(hasContentDescription("Delete Kotlin")).performSemanticsAction(SemanticsActions.OnClick)
        await { settings().learnedWords.wordTerms() == listOf("Anja") }
    }

    @Test
    fun updatesSectionChecksThroughUpdateManager() {
        click("Check for updates")
        // Any state other than Idle shows the check ran; setUp reset it to Idle.
        await { UpdateChecker.state.value != UpdateState.Idle }
    }

    @Test
    fun signOutReturnsToSignIn() {
        click("Sign out")
        // Signing out clears both the logged-in flag and the current user at once.
        assertFalse(SessionManager.loggedInFlow.value)
        assertNull(SessionManager.currentUserFlow.value)
    }

    @Test
    fun styleTabStoresTheStyleForEachKindOfApp() {
        tab("Style")
        // The Style tab shows its email question.
        text("emails?")
        // The click turns per-app matching on, which the stored check below requires.
        switchFor("Match each app").performClick()
        // Emails come first; they start formal.
        compose.onAllNodesWithText("Very casual")[0].performSemanticsAction(SemanticsActions.OnClick)
        // Both the switch and the email style have to be stored; the formatter then lowercases the
        // mail-app text and drops its punctuation.
        await { settings().styleEnabled && settings().styleFor(AppListRequest.EMAIL) == WritingStyle.VERY_CASUAL }
        // A dictation into Gmail, formatted as the speech engine does with the stored settings.
        assertEquals("the report is ready see you at 5", SmartTranscriptFormatter.formatSmartTranscript(settings(), "com.google.android.gm", "The report is ready. See you at 5."))
    }
}
