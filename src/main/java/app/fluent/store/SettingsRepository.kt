package app.fluent.store

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.core.LearnedState

import java.util.Locale

import app.correction.EngineType
import app.correction.Lifetime
import app.correction.SettingCategory
import app.fluent.model.StylePreset
import app.correction.ThemeResolver
import app.fluent.model.VisionProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads and writes app settings through the process-wide "fluent_settings" DataStore.
 */
class SettingsRepository(app: VoiceApp) {
    val dataStore = app.applicationContext.dataStore

    /**
     * Every stored change emits a fully rebuilt AppSettings, so missing keys always surface as
     * defaults rather than nulls.
     */
    val settingsFlow: Flow<AppSettings> = dataStore.data.map(::readSettings)

    /**
     * DataStore runs edits one at a time, and each transform sees the latest stored values.
     */
    suspend fun updateSettings(transform: (MutablePreferences) -> Unit) {
        dataStore.edit(transform)
    }

    /**
     * Reads the current learned state inside the edit rather than from settingsFlow, so a
     * concurrent write between read and update cannot be overwritten.
     */
    suspend fun applyEntries(entries: List<LearnedMemory>, nowMillis: Long): LearnedState? {
        var updated: LearnedState? = null
        updateSettings { prefs ->
            val next = LearnedStateUpdater.update(
                current = LearnedState.from(prefs[SettingsKeys.learnedToggle]),
                entries = entries,
                now = nowMillis,
            )
            // Captured so the caller gets exactly the state that was written, without re-reading
            // the flow.
            updated = next
            prefs.withLearnedState(next, nowMillis)
        }
        return updated
    }

    /**
     * Every key has a fallback, so a fresh install or a cleared store still yields usable
     * settings. Memory entries are sorted because the stored set has no fixed order.
     */
    private fun readSettings(prefs: Preferences): AppSettings = AppSettings(
        pushToTalk = prefs[SettingsKeys.pushToTalk] ?: false,
        emailSurfaceMode = prefs[SettingsKeys.emailSurfaceMode] ?: false,
        // Missing or unknown engine names fall back to SMART.
        engineType = runCatching { EngineType.valueOf(prefs[SettingsKeys.engineType] ?: "SMART") }
            .getOrDefault(EngineType.SMART),
        aiProvider = prefs[SettingsKeys.aiProvider] ?: "auto",
        memory = prefs[SettingsKeys.memory]?.toList()?.sorted().orEmpty(),
        learnedEnabled = prefs[SettingsKeys.learnedEnabled] ?: false,
        learnedToggle = LearnedState.from(prefs[SettingsKeys.learnedToggle]),
        smartLook = prefs[SettingsKeys.smartLook] ?: false,
        visionProvider = prefs[SettingsKeys.visionProvider].let { id ->
            VisionProvider.entries.firstOrNull { it.id == id } ?: VisionProvider.DEFAULT
        },
        visionReasoning = prefs[SettingsKeys.visionReasoning] ?: true,
        lookMaxPx = prefs[SettingsKeys.lookMaxPx] ?: 56,
        visionTemp = prefs[SettingsKeys.visionTemp] ?: 0.95f,
        fluentOnEmailSend = prefs[SettingsKeys.fluentOnEmailSend] ?: true,
        resendHours = prefs[SettingsKeys.resendHours] ?: 30,
        resendCountedAt = prefs[SettingsKeys.resendCountedAt] ?: 0L,
        resendFlaggedThreads = prefs[SettingsKeys.resendFlaggedThreads].orEmpty(),
        autostartVoice = prefs[SettingsKeys.autostartVoice] ?: false,
        bluetoothRoute = prefs[SettingsKeys.bluetoothRoute] ?: false,
        bluetoothUid = prefs[SettingsKeys.bluetoothUid] ?: -1,
        bluetoothDid = prefs[SettingsKeys.bluetoothDid] ?: -1,
        confirmSends = prefs[SettingsKeys.confirmSends] ?: true,
        palette = ThemeResolver.normalizePalette(prefs[SettingsKeys.palette]),
        theme = ThemeResolver.normalizeTheme(prefs[SettingsKeys.theme]),
        safetyNets = prefs[SettingsKeys.safetyNets] ?: true,
        styles = styleMap(prefs),
        onboardingProfile = prefs[SettingsKeys.onboardingProfile],
        lastCheckIn = prefs[SettingsKeys.lastCheckIn] ?: 0L,
        lifetime = Lifetime(
            streakLongest = prefs[SettingsKeys.streakLongest] ?: 0L,
            famousTier = prefs[SettingsKeys.famousTier] ?: 0L,
            resurrections = prefs[SettingsKeys.resurrections] ?: 0L,
        ),
    )

    // Each category keeps its own style under "style_<category>"; unknown values use the category default.
    private fun styleMap(prefs: Preferences): Map<SettingCategory, StylePreset> = SettingCategory.entries.associateWith { category ->
        prefs[stringPreferencesKey("style_" + category.name.lowercase(Locale.ROOT))]
            .let { value -> StylePreset.entries.firstOrNull { it.name == value } ?: category.default }
    }
}
