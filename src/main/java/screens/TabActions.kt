package screens

import androidx.lifecycle.viewModelScope
import app.correction.AppListRequest
import app.correction.Change
import app.correction.EngineType
import app.correction.WritingStyle
import app.fluent.engine.PhononInstaller
import app.fluent.store.AppSettings
import app.voice.state.MainViewModel
import com.pelvora.fluent.data.TranscriptEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// What the tab controls do, through the view model's scope and the app's own stores.

/** Stores a settings change. */
internal fun MainViewModel.update(transform: AppSettings.() -> AppSettings) {
    viewModelScope.launch { app.settingsStore().updateSettings(transform) }
}

internal fun MainViewModel.deleteTranscript(id: Long) {
    viewModelScope.launch { withContext(Dispatchers.IO) { app.transcriptRepository().delete(id) } }
}

internal fun MainViewModel.clearTranscripts() {
    viewModelScope.launch { withContext(Dispatchers.IO) { app.transcriptRepository().clear() } }
}

/**
 * Saves an edited transcript: the trimmed text replaces the stored one (unless empty or
 * unchanged), then, with learning from corrections on, the change is learned as a correction.
 */
internal fun MainViewModel.editTranscript(entry: TranscriptEntry, edited: String) {
    val text = edited.trim()
    if (text.isEmpty() || text == entry.text) return
    viewModelScope.launch {
        withContext(Dispatchers.IO) { app.transcriptRepository().edit(entry.id, text) }
        val settings = app.settingsStore().settings.first()
        if (!settings.learnFromCorrections) return@launch
        app.learnCorrection(Change(entry.text, text), getApplication(), settings.vocabulary + settings.learnedWords.wordTerms())
    }
}

/** The running Phonon model download, so that Cancel can stop it. */
private var offlineDownload: Job? = null

internal fun MainViewModel.downloadOfflineModel() {
    offlineDownload = viewModelScope.launch { PhononInstaller.install(app) }
}

internal fun cancelModelDownload() {
    offlineDownload?.cancel()
}

internal fun MainViewModel.deleteOfflineModel() {
    viewModelScope.launch { withContext(Dispatchers.IO) { app.modelManager().clear() } }
}

internal fun MainViewModel.setStyleEnabled(enabled: Boolean) = update { copy(styleEnabled = enabled) }

internal fun MainViewModel.setStyle(category: AppListRequest, style: WritingStyle) =
    update { copy(styles = styles + (category to style)) }

internal fun MainViewModel.setLearnFromCorrections(enabled: Boolean) = update { copy(learnFromWords = enabled) }

internal fun MainViewModel.setOfflineMode(enabled: Boolean) = update { copy(offlineMode = enabled) }

internal fun MainViewModel.setOfflineEngine(engine: EngineType) = update { copy(engine = engine) }

internal fun MainViewModel.removeLearnedWord(term: String) = update { copy(learnedWords = learnedWords.withoutTerm(term)) }

/** Replaces a learned word's spelling, keeping its place and when it was learned. */
internal fun MainViewModel.renameLearnedWord(term: String, renamed: String) = update {
    copy(learnedWords = learnedWords.copy(words = learnedWords.words.map { if (it.term == term) it.copy(term = renamed) else it }))
}
