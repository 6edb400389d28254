/*
 * Maps a Preferences DataStore to an AppSettings snapshot and back. The settings flow turns every
 * stored key into a full AppSettings on each store emission. updateSettings reads, transforms and
 * rewrites the whole snapshot inside one DataStore edit, so the transform always starts from the
 * committed state. readSettings supplies a default for each absent or unparseable value, while
 * writeSettings normalizes a few values on the way out. Per-category style choices live in keys
 * built by styleKey, which both directions share.
 */
package app.fluent.store

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.core.LearnedState

import java.util.Locale

import app.correction.AppListRequest
import app.correction.EngineType
import app.correction.Learning
import app.correction.SessionMode
import app.correction.WritingStyle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.jvm.internal.Ref

class SettingsRepository(app: VoiceApp) {
    /**
     * The delegate-backed Context extension yields one DataStore per process for this file name,
     * so all instances of this class read and edit the same store.
     */
    val dataStore = app.applicationContext.dataStore

    /**
     * readSettings runs again on every emission, so it should stay cheap and free of side effects.
     */
    val settings: Flow<AppSettings> = dataStore.data.map(::readSettings)

    /**
     * All writes go through here; DataStore.edit runs the transform as one atomic, serialized
     * edit, and if the transform throws, nothing is written.
     */
    suspend fun editPrefs(transform: (MutablePreferences) -> Unit) {
        dataStore.edit(transform)
    }

    /** Applies [transform] to the stored settings and writes every field back in one edit. */
    suspend fun updateSettings(transform: AppSettings.() -> AppSettings) {
        // Because readSettings fills defaults for missing keys, the first update after install
        // writes every default explicitly into the store.
        editPrefs { prefs -> writeSettings(prefs, readSettings(prefs).transform()) }
    }

    /**
     * Reads the current learned state inside the edit rather than from settings, so a
     * concurrent write between read and update cannot be overwritten.
     */
    suspend fun applyEntries(entries: List<Learning>, nowMillis: Long) {
        // A fresh BooleanRef is created for each call, so no flag value carries over from one call
        // to the next.
        editPrefs { LearnedStateUpdater(entries, nowMillis, Ref.BooleanRef())(it) }
    }

    /**
     * Every key has a fallback, so a fresh install or a cleared store still yields usable
     * settings. Vocabulary entries are sorted because the stored set has no fixed order.
     */
    private fun readSettings(prefs: Preferences): AppSettings = AppSettings(
        acceptedTermsVersion = prefs[SettingsKeys.TERMS_VERSION],
        onboardingComplete = prefs[SettingsKeys.ONBOARDING_DONE] ?: false,
        // Missing or unknown names fall back to the defaults.
        mode = runCatching { SessionMode.valueOf(prefs[SettingsKeys.MODE] ?: "SMART") }
            .getOrDefault(SessionMode.SMART),
        engine = runCatching { EngineType.valueOf(prefs[SettingsKeys.ENGINE] ?: "PHONE") }
            .getOrDefault(EngineType.PHONE),
        language = prefs[SettingsKeys.LANGUAGE] ?: "auto",
        vocabulary = prefs[SettingsKeys.SPOKEN_TERMS]?.toList()?.sorted().orEmpty(),
        model = prefs[SettingsKeys.MODEL] ?: "gemini-3.5-transcribe",
        prompt = prefs[SettingsKeys.PROMPT] ?: "",
        silenceSeconds = prefs[SettingsKeys.SILENCE_SECONDS] ?: 3,
        maxRecordingSeconds = prefs[SettingsKeys.MAX_RECORDING_SECONDS] ?: 300,
        hapticFeedback = prefs[SettingsKeys.VIBRATION_ENABLED] ?: true,
        autoPunctuation = prefs[SettingsKeys.AUTO_PUNCTUATION] ?: true,
        autoSend = prefs[SettingsKeys.AUTO_SEND] ?: false,
        keepScreenOn = prefs[SettingsKeys.KEEP_SCREEN_ON] ?: false,
        aiCorrection = prefs[SettingsKeys.AI_CORRECTION] ?: false,
        keyVerified = prefs[SettingsKeys.KEY_VERIFIED] ?: false,
        phononMode = prefs[SettingsKeys.PHONON_MODE] ?: false,
        offlineMode = prefs[SettingsKeys.OFFLINE_MODE] ?: false,
        learnFromWords = prefs[SettingsKeys.LEARNING_ENABLED] ?: false,
        learnedWords = LearnedState.parse(prefs[SettingsKeys.LEARNED_STATE]),
        historyEnabled = prefs[SettingsKeys.KEEP_HISTORY] ?: true,
        excludedApps = prefs[SettingsKeys.EXCLUDED_APPS].orEmpty(),
        themeId = prefs[SettingsKeys.THEME] ?: "auto",
        overlayTheme = prefs[SettingsKeys.OVERLAY_THEME] ?: "match",
        styleEnabled = prefs[SettingsKeys.STYLE_ENABLED] ?: false,
        styles = styleMap(prefs),
        bubbleEnabled = prefs[SettingsKeys.BUBBLE_ENABLED] ?: false,
        bubbleSize = prefs[SettingsKeys.SIZE] ?: 56,
        bubbleSnoozeMinutes = prefs[SettingsKeys.SNOOZE_MINUTES] ?: 30,
        bubbleSnoozeUntilMs = prefs[SettingsKeys.UNTIL_MILLIS] ?: 0L,
        modelReady = prefs[SettingsKeys.MODEL_READY] ?: false,
        profile = prefs[SettingsKeys.PROFILE] ?: 0,
        noteCount = prefs[SettingsKeys.NOTE_COUNT] ?: 0,
    )

    private fun writeSettings(prefs: MutablePreferences, s: AppSettings) {
        // A null version removes the key instead of storing a placeholder, so readSettings reads
        // it back as null.
        s.acceptedTermsVersion?.let { prefs[SettingsKeys.TERMS_VERSION] = it } ?: prefs.remove(SettingsKeys.TERMS_VERSION)
        prefs[SettingsKeys.ONBOARDING_DONE] = s.onboardingComplete
        // Enums are stored by constant name and read back with valueOf, so renaming a constant
        // makes the stored value fall back to its default.
        prefs[SettingsKeys.MODE] = s.mode.name
        prefs[SettingsKeys.ENGINE] = s.engine.name
        prefs[SettingsKeys.LANGUAGE] = s.language
        // Entries are trimmed, blanks are dropped and the set removes duplicates: ["  hi", "hi",
        // ""] is stored as {"hi"}.
        prefs[SettingsKeys.SPOKEN_TERMS] = s.vocabulary.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        prefs[SettingsKeys.MODEL] = s.model
        prefs[SettingsKeys.PROMPT] = s.prompt
        prefs[SettingsKeys.SILENCE_SECONDS] = s.silenceSeconds
        prefs[SettingsKeys.MAX_RECORDING_SECONDS] = s.maxRecordingSeconds
        prefs[SettingsKeys.VIBRATION_ENABLED] = s.hapticFeedback
        prefs[SettingsKeys.AUTO_PUNCTUATION] = s.autoPunctuation
        prefs[SettingsKeys.AUTO_SEND] = s.autoSend
        prefs[SettingsKeys.KEEP_SCREEN_ON] = s.keepScreenOn
        prefs[SettingsKeys.AI_CORRECTION] = s.aiCorrection
        prefs[SettingsKeys.KEY_VERIFIED] = s.keyVerified
        prefs[SettingsKeys.PHONON_MODE] = s.phononMode
        prefs[SettingsKeys.OFFLINE_MODE] = s.offlineMode
        prefs[SettingsKeys.LEARNING_ENABLED] = s.learnFromWords
        // readSettings passes this string back to LearnedState.parse, so the encoding and parsing
        // have to stay compatible.
        prefs[SettingsKeys.LEARNED_STATE] = LearnedState.json.encodeToString(LearnedState.serializer(), s.learnedWords)
        prefs[SettingsKeys.KEEP_HISTORY] = s.historyEnabled
        prefs[SettingsKeys.EXCLUDED_APPS] = s.excludedApps
        prefs[SettingsKeys.THEME] = s.themeId
        prefs[SettingsKeys.OVERLAY_THEME] = s.overlayTheme
        prefs[SettingsKeys.STYLE_ENABLED] = s.styleEnabled
        // Only categories present in the map are written, and keys of absent categories keep their
        // old value. Because styleMap fills every category, a read-transform-write cycle rewrites
        // all of them.
        s.styles.forEach { (category, style) -> prefs[styleKey(category)] = style.name }
        prefs[SettingsKeys.BUBBLE_ENABLED] = s.bubbleEnabled
        // Sizes are clamped only on save: 30 is stored as 44 and 90 as 76. Reading does not clamp,
        // so an unset key still yields 56.
        prefs[SettingsKeys.SIZE] = s.bubbleSize.coerceIn(44, 76)
        prefs[SettingsKeys.SNOOZE_MINUTES] = s.bubbleSnoozeMinutes
        prefs[SettingsKeys.UNTIL_MILLIS] = s.bubbleSnoozeUntilMs
        prefs[SettingsKeys.MODEL_READY] = s.modelReady
        prefs[SettingsKeys.PROFILE] = s.profile
        prefs[SettingsKeys.NOTE_COUNT] = s.noteCount
    }

    // Each app kind keeps its own style under "style_<kind>"; unknown values use the kind's default.
    private fun styleMap(prefs: Preferences): Map<AppListRequest, WritingStyle> = AppListRequest.entries.associateWith { category ->
        prefs[styleKey(category)]
            .let { value -> WritingStyle.entries.firstOrNull { it.name == value } ?: category.default }
    }

    /**
     * Locale.ROOT keeps the key independent of the device locale. Under some locales, lowercasing
     * "I" gives a different letter, which would change the key name.
     */
    private fun styleKey(category: AppListRequest) =
        stringPreferencesKey("style_" + category.name.lowercase(Locale.ROOT))
}
