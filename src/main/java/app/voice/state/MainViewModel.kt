/*
 * Drives the main screens by turning the app's settings store, model manager, key store and
 * transcript repository into StateFlows, and UI actions into coroutines on viewModelScope. Every
 * settings change is a copy transform passed to updateSettings, so each write replaces the whole
 * settings value. Permission and setup status are read once at construction and go stale until
 * reloadStatus runs. Key handling goes through saveKeyAndTest, which moves connectionTest from
 * Idle to Testing and then to Success or Failure. Model download and deletion go through
 * PhononInstaller and the model manager.
 */
package app.voice.state

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.correction.AppListRequest
import app.correction.Change
import app.correction.EngineType
import app.correction.Permissions
import app.correction.SetupStatus
import app.correction.VoiceEngine
import app.correction.WritingStyle
import app.fluent.engine.ConnectionResult
import app.fluent.engine.PhononInstaller
import app.fluent.engine.testConnection
import app.update.AppVersion
import app.fluent.store.AppSettings
import app.fluent.store.Settings
import com.pelvora.fluent.data.TranscriptEntry
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.overlay.BubbleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast is unchecked, so if the process Application is not a VoiceApp, construction throws
     * ClassCastException.
     */
    val app = application as VoiceApp

    /**
     * Holds Settings() until the store emits, and keeps collecting for 5 seconds after the last
     * subscriber leaves, so a brief gap does not restart the upstream.
     */
    val settings: StateFlow<Settings> = app.settingsStore().settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())

    /**
     * Unlike settings, this collects from creation and stays null until the first emission, so
     * null means not loaded yet rather than default values.
     */
    val loadedSettings = app.settingsStore().settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The raw model manager state, exposed unchanged; downloadProgress below maps the same flow.
     */
    val modelState = app.modelManager().state
    /**
     * Starts at zero progress and follows the same 5-second subscriber timeout as settings.
     */
    val downloadProgress = app.modelManager().state
        .map { DownloadProgress.from(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DownloadProgress(0f, 0))

    /**
     * Computed once here; only reloadStatus recomputes it.
     */
    private val _setupStatus = MutableStateFlow(SetupStatus.checkSetup(application))
    val status: StateFlow<SetupStatus> = _setupStatus.asStateFlow()

    /**
     * Idle until a key test starts; clearApiKey puts it back to Idle.
     */
    private val _connectionTest = MutableStateFlow<ConnectionTest>(Idle)
    val connectionTest: StateFlow<ConnectionTest> = _connectionTest.asStateFlow()

    /** The stored API key, masked; null when none is stored. */
    private val _apiKey = MutableStateFlow(app.keyStore().keyStatus())
    val apiKey = _apiKey.asStateFlow()

    /**
     * Empty until the background scan in init finishes.
     */
    private val _installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val installedApps: StateFlow<List<InstalledApp>> = _installedApps.asStateFlow()

    private val _permissions = MutableStateFlow(Permissions.read(application))
    val permissions: StateFlow<Permissions> = _permissions.asStateFlow()

    /** The transcript history, newest first. */
    val transcripts = app.transcriptRepository().entries

    init {
        viewModelScope.launch {
            // The package query runs on the IO dispatcher, and the result is assigned back in the
            // viewModelScope coroutine, which publishes it to collectors.
            _installedApps.value = withContext(Dispatchers.IO) {
                val pm = app.packageManager
                // Flag 0 lists installed packages; the filter keeps only those with a launch
                // intent. Sorting on the lowercased label puts "alpha" before "Beta" instead of
                // ordering by case.
                pm.getInstalledApplications(0)
                    .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
                    .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString()) }
                    .sortedBy { it.label.lowercase() }
            }
        }
    }

    /**
     * Version name followed by the version code in parentheses, built once when the view model is
     * created.
     */
    val appVersion = "${AppVersion.name(app)} (${AppVersion.code(app)})"

    /**
     * Re-reads both values from the system; otherwise both flows keep their construction-time
     * values.
     */
    fun reloadStatus() {
        _permissions.value = Permissions.read(getApplication())
        _setupStatus.value = SetupStatus.checkSetup(getApplication())
    }

    /**
     * Same as reloadStatus; startBubbleIfReady calls it before checking grants.
     */
    fun refreshPermissions() {
        reloadStatus()
    }

    /** Stores the terms version that MainActivity compares. */
    fun acceptTerms() {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(acceptedTermsVersion = "2026-09-24") } }
    }

    fun completeOnboarding() {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(onboardingComplete = true) } }
    }

    /**
     * The flag write is issued before the start or stop call in the same coroutine.
     */
    fun setBubbleEnabled(enabled: Boolean) {
        viewModelScope.launch {
            app.settingsStore().updateSettings { copy(bubbleEnabled = enabled) }
            if (enabled) startBubbleIfReady() else app.stopService(Intent(app, BubbleService::class.java))
        }
    }

    /** Starts the bubble when it is switched on and the microphone and overlay are granted. */
    fun startBubbleIfReady() {
        // Refreshed synchronously, so the grant check below uses current values rather than the
        // construction-time snapshot.
        refreshPermissions()
        val granted = _permissions.value.isComplete()
        viewModelScope.launch {
            // Reads the store directly, not the settings StateFlow, which may still hold
            // Settings() when nothing is collecting it.
            if (granted && app.settingsStore().settings.first().bubbleEnabled) {
                app.startService(Intent(app, BubbleService::class.java))
            }
        }
    }

    /**
     * Turning the flag off also clears the model manager on IO; turning it on only stores the flag
     * and downloads nothing.
     */
    fun updatePhononFlag(enabled: Boolean) {
        viewModelScope.launch {
            app.settingsStore().updateSettings { copy(phononMode = enabled) }
            if (!enabled) {
                withContext(Dispatchers.IO) { app.modelManager().clear() }
            }
        }
    }

    fun setVocabulary(value: List<String>) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(vocabulary = value) } }
    }

    fun setModel(value: String) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(model = value) } }
    }

    fun setLanguage(value: String) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(language = value) } }
    }

    fun setPrompt(value: String) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(prompt = value) } }
    }

    /**
     * Stored as given, with no range check here.
     */
    fun setSilenceSeconds(value: Int) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(silenceSeconds = value) } }
    }

    fun setMaxRecordingSeconds(value: Int) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(maxRecordingSeconds = value) } }
    }

    fun setHapticFeedback(enabled: Boolean) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(hapticFeedback = enabled) } }
    }

    fun setAutoPunctuation(enabled: Boolean) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(autoPunctuation = enabled) } }
    }

    fun setAutoSend(enabled: Boolean) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(autoSend = enabled) } }
    }

    fun setKeepScreenOn(enabled: Boolean) {
        viewModelScope.launch { app.settingsStore().updateSettings { copy(keepScreenOn = enabled) } }
    }

    fun setAiCorrection(enabled: Boolean) {
        viewModelScope.launch {
            val store = app.settingsStore()
            // Stays off while no API key is saved.
            val allowed = enabled && !app.keyStore().apiKey().isNullOrBlank()
            // Example: enabling with no saved key writes aiCorrection = false.
            store.updateSettings { copy(aiCorrection = allowed) }
            if (enabled && settings.value.engine == VoiceEngine.PHONON) {
                if (!PhononInstaller.isInstalled(app)) {
                    PhononInstaller.install(app)
                }
            }
        }
    }

    /**
     * A non-blank key is stored before testing; a blank one only retests the key already saved.
     */
    fun saveApiKey(key: String) = saveKeyAndTest(key)

    /** Tests the saved key again. */
    fun testConnection() = saveKeyAndTest("")

    /**
     * Clears on the calling thread, unlike saveApiKey, which writes on IO, and resets the test
     * state so an earlier Success is no longer shown.
     */
    fun clearApiKey() {
        app.keyStore().clearApiKey()
        _apiKey.value = null
        _connectionTest.value = Idle
    }

    /**
     * Testing is set before the coroutine starts, so observers see it at once. After that comes
     * Failure when no usable key exists, or the outcome of the connection test.
     */
    fun saveKeyAndTest(typed: String) {
        _connectionTest.value = Testing
        viewModelScope.launch {
            if (!typed.isBlank()) {
                withContext(Dispatchers.IO) { app.keyStore().saveApiKey(typed) }
                // The status is refreshed from the store after saving rather than derived from the
                // typed text.
                _apiKey.value = app.keyStore().keyStatus()
            }
            // Read back from the store, so a blank argument falls through to the previously saved
            // key.
            val apiKey = app.keyStore().apiKey()
            if (apiKey == null || apiKey.isBlank()) {
                _connectionTest.value = Failure("Add your Gemini API key first.")
                return@launch
            }
            // Resolves to the imported top-level testConnection taking a String, not this class's
            // no-argument method.
            val result = withContext(Dispatchers.IO) { testConnection(apiKey) }
            _connectionTest.value = when (result) {
                is ConnectionResult.Connected -> Success(result.model)
                is ConnectionResult.Failed -> Failure(result.error.message)
            }
        }
    }

    // What the tab controls do, through the view model's scope and the app's own stores.

    /** Stores a settings change. */
    fun update(transform: AppSettings.() -> AppSettings) {
        // Launched and not awaited, so reading settings right after may still show the old value.
        viewModelScope.launch { app.settingsStore().updateSettings(transform) }
    }

    fun deleteTranscript(id: Long) {
        // Runs on the IO dispatcher and is not awaited by the caller.
        viewModelScope.launch { withContext(Dispatchers.IO) { app.transcriptRepository().delete(id) } }
    }

    fun clearTranscripts() {
        viewModelScope.launch { withContext(Dispatchers.IO) { app.transcriptRepository().clear() } }
    }

    /**
     * Saves an edited transcript: the trimmed text replaces the stored one (unless empty or
     * unchanged), then, with learning from corrections on, the change is learned as a correction.
     */
    fun editTranscript(entry: TranscriptEntry, edited: String) {
        val text = edited.trim()
        // Example: editing "hello" to " hello " trims to the stored text and returns without a
        // write.
        if (text.isEmpty() || text == entry.text) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { app.transcriptRepository().edit(entry.id, text) }
            // Read after the edit completes, so the flag and word lists reflect the store at that
            // moment.
            val settings = app.settingsStore().settings.first()
            if (!settings.learnFromCorrections) return@launch
            // The change pairs the previous stored text with the new text. The term list is the
            // user's vocabulary followed by the learned word terms.
            app.learnCorrection(Change(entry.text, text), getApplication(), settings.vocabulary + settings.learnedWords.wordTerms())
        }
    }

    /** The running Phonon model download, so that Cancel can stop it. */
    private var offlineDownload: Job? = null

    fun downloadOfflineModel() {
        // Each call overwrites the stored Job, so cancelModelDownload reaches only the most recent
        // download.
        offlineDownload = viewModelScope.launch { PhononInstaller.install(app) }
    }

    fun cancelModelDownload() {
        // Does nothing when no download was started. Cancellation takes effect at the installer's
        // next suspension point.
        offlineDownload?.cancel()
    }

    /**
     * Deleting turns phononMode off, which clears the model manager through updatePhononFlag.
     */
    fun deleteOfflineModel() = updatePhononFlag(false)

    fun setStyleEnabled(enabled: Boolean) = update { copy(styleEnabled = enabled) }

    fun setStyle(category: AppListRequest, style: WritingStyle) =
        update { copy(styles = styles + (category to style)) }

    fun setLearnFromCorrections(enabled: Boolean) = update { copy(learnFromWords = enabled) }

    fun setOfflineMode(enabled: Boolean) = update { copy(offlineMode = enabled) }

    fun setOfflineEngine(engine: EngineType) = update { copy(engine = engine) }

    fun removeLearnedWord(term: String) = update { copy(learnedWords = learnedWords.withoutTerm(term)) }

    /** Replaces a learned word's spelling, keeping its place and when it was learned. */
    fun renameLearnedWord(term: String, renamed: String) = update {
        // Matching is exact and case-sensitive. Every matching entry is renamed, and renaming to a
        // term already present leaves two entries with that term.
        copy(learnedWords = learnedWords.copy(words = learnedWords.words.map { if (it.term == term) it.copy(term = renamed) else it }))
    }

    companion object {
        /**
         * JvmStatic also exposes yesNo as a static method to Java callers.
         */
        @JvmStatic
        fun yesNo(value: Boolean): String = if (value) "Yes" else "No"
    }
}
