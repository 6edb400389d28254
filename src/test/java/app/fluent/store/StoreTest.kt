/*
 * Tests the app's persistent stores under Robolectric: settings, the encrypted API key, the
 * transcript history and learned corrections. setUp installs the keystore provider and clears the
 * stored preferences and transcripts, so each test starts from an empty store. Several tests build
 * a fresh SettingsRepository, SecureKeyStore or TranscriptStore over the same preferences or file.
 * This shows that the data was written out and not only held in memory.
 */
package app.fluent.store

import androidx.test.core.app.ApplicationProvider
import app.correction.Change
import app.correction.SessionMode
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.core.LearnedState
import com.pelvora.fluent.data.TranscriptEntry
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()

    @Before
    fun setUp() = runBlocking {
        // Installed before any store touches encrypted storage.
        stubs.KeystoreProvider.install()
        app.settingsRepository().editPrefs { it.clear() }
        app.transcriptRepository().clear()
    }

    @Test
    fun settingsAreStoredAndReadBackAfterARestart() = runBlocking {
        // Nothing stored reads Smart mode, so dictations take the writing style.
        assertEquals(SessionMode.SMART, app.repository.settings.first().mode)
        // The blank vocabulary entry is expected to be dropped, leaving only Kotlin, as the next
        // asserts check.
        app.settingsStore().updateSettings { copy(language = "de", mode = SessionMode.VERBATIM, vocabulary = listOf("Kotlin", " ")) }
        val settings = app.repository.settings.first()
        assertEquals("de", settings.language)
        assertEquals(SessionMode.VERBATIM, settings.mode)
        assertEquals(listOf("Kotlin"), settings.vocabulary)
        // A restarted app makes a new repository over the stored preferences.
        assertEquals(settings, SettingsRepository(app).settings.first())
    }

    @Test
    fun apiKeyIsEncryptedMaskedAndCleared() {
        val keys = app.keyStore()
        assertNull(keys.apiKey())
        assertNull(keys.keyStatus())
        keys.saveApiKey("AIurZyXzgblqdKbq2606")
        // A new SecureKeyStore decrypts the saved key, so the key was stored, not only cached.
        assertEquals("AIurZyXzgblqdKbq2606", SecureKeyStore(app).apiKey())
        // The masked status keeps the first four and last four characters and shows dots in
        // between.
        assertEquals("AIza••••1234", keys.keyStatus())
        // Checks that no raw preference value contains the readable part of the key.
        assertFalse(keys.prefs.all.values.any { it.toString().contains("Example") })
        keys.clearApiKey()
        assertNull(SecureKeyStore(app).apiKey())
    }

    @Test
    fun transcriptsAreInsertedEditedDeletedAndCleared() = runBlocking {
        val store = app.transcriptStore
        store.insert(entry(1, 1_000, "first"))
        store.insert(entry(2, 2_000, "second"))
        // Entries come back newest first: id 2 at 2 000 ms comes before id 1 at 1 000 ms.
        assertEquals(listOf(2L, 1L), store.entries.value.map { it.id })
        store.edit(1, "first, fixed")
        store.delete(2)
        // Reading transcripts.json with a new store shows both the edit and the delete on disk.
        // The edit also set edited to true.
        val reread = TranscriptStore(File(app.filesDir, "transcripts.json"), app.settingsRepository())
        assertEquals(listOf(entry(1, 1_000, "first, fixed").copy(edited = true)), reread.entries.value)
        store.clear()
        assertTrue(store.entries.value.isEmpty())
    }

    @Test
    fun nothingIsStoredWhileHistoryIsOff() = runBlocking {
        app.settingsStore().updateSettings { copy(historyEnabled = false) }
        // With history off, the insert leaves the list empty rather than adding the entry.
        app.transcriptStore.insert(entry(3, 3_000, "private"))
        assertTrue(app.transcriptStore.entries.value.isEmpty())
    }

    @Test
    fun correctionsAreLearnedOnTheSecondSightingAndRemoved() = runBlocking {
        app.settingsStore().updateSettings { copy(learnFromWords = true) }
        val change = Change("ask cooper netties now", "ask Kubernetes now")
        // The first sighting only raises a pending count to 1. The same change seen a second time
        // becomes a learned word and a rule mapping the heard phrase to the term.
        app.learnCorrection(change, app, emptyList())
        var learned = app.settingsStore().settings.first().learnedWords
        assertTrue(learned.words.isEmpty())
        assertEquals(mapOf("kubernetes" to 1), learned.pending)
        app.learnCorrection(change, app, emptyList())
        learned = app.settingsStore().settings.first().learnedWords
        assertEquals(listOf("Kubernetes"), learned.wordTerms())
        assertEquals("cooper netties", learned.rules.single().heard)
        assertEquals("Kubernetes", learned.rules.single().term)
        // The term is removed by its lowercase form and still removes Kubernetes, leaving the
        // learned state with no pending counts.
        app.settingsStore().updateSettings { copy(learnedWords = learnedWords.withoutTerm("kubernetes")) }
        assertEquals(LearnedState(pending = emptyMap()), app.settingsStore().settings.first().learnedWords)
    }

    @Test
    fun malformedLearnedStateReadsAsEmptyAndLearningGoesOn() = runBlocking {
        app.settingsRepository().editPrefs {
            // Stored state that isn't valid JSON reads as an empty LearnedState instead of
            // failing. Learning still works and picks Jón from the vocabulary list passed in.
            it[SettingsKeys.LEARNED_STATE] = "{not json"
            it[SettingsKeys.LEARNING_ENABLED] = true
        }
        assertEquals(LearnedState(), app.settingsStore().settings.first().learnedWords)
        app.learnCorrection(Change("hi jon", "hi Jón"), app, listOf("Jón"))
        assertEquals(listOf("Jón"), app.settingsStore().settings.first().learnedWords.wordTerms())
    }

    /**
     * Every test entry uses the same app label, verbatim mode, 1 500 ms duration and false for the
     * last flag, so only the id, time and text differ.
     */
    private fun entry(id: Long, time: Long, text: String) =
        TranscriptEntry(id, time, text, "Notes", "VERBATIM", 1_500, false)
}
