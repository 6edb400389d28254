package app.fluent.store

import app.emoji.search.SaveTranscriptCoroutine
import app.emoji.search.TranscriptionScheduleCoroutine
import app.voice.state.UsageStats
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import storage.ApplicationMeterPage

/** Usage totals (words, time, dictations), kept in the settings DataStore. */
class DataRepository(private val app: VoiceApp, private val settings: SettingsRepository) {
    val usage: Flow<UsageStats> = settings.dataStore.data.map { prefs ->
        UsageStats(
            words = prefs[SettingsKeys.TOTAL_AMOUNT] ?: 0L,
            durationMs = prefs[SettingsKeys.TOTAL_DURATION] ?: 0L,
            dictations = prefs[SettingsKeys.USE_COUNT] ?: 0L,
            firstSeenMs = prefs[SettingsKeys.FIRST_SEEN],
        )
    }

    /** Counts one dictation of [text] that ended at [now] after [durationMs]. */
    suspend fun recordUsage(text: String, durationMs: Long, now: Long) {
        TranscriptionScheduleCoroutine(app, text, now - durationMs, now)()
    }

    /** Saves [text], dictated into [appLabel] at [now] over [durationMs], to the history. */
    suspend fun addHistory(now: Long, text: String, appLabel: String, durationMs: Long, service: FluentKeyboardService) {
        SaveTranscriptCoroutine(app, now, text, appLabel, service, durationMs)()
    }

    /** Called when the keyboard starts. Usage and history are written when they happen, so nothing waits here. */
    suspend fun syncPending() = Unit

    suspend fun record(page: ApplicationMeterPage) {
        settings.editPrefs { prefs ->
            // FIRST_SEEN is written only when absent, so later calls keep the earliest value.
            if (prefs[SettingsKeys.FIRST_SEEN] == null) prefs[SettingsKeys.FIRST_SEEN] = page.startedAt
            prefs[SettingsKeys.TOTAL_AMOUNT] = (prefs[SettingsKeys.TOTAL_AMOUNT] ?: 0L) + page.words
            prefs[SettingsKeys.USE_COUNT] = (prefs[SettingsKeys.USE_COUNT] ?: 0L) + 1L
            // Missing counters start at 0L, and a negative duration adds nothing.
            prefs[SettingsKeys.TOTAL_DURATION] = (prefs[SettingsKeys.TOTAL_DURATION] ?: 0L) + (page.endedAt - page.startedAt).coerceAtLeast(0L)
        }
    }
}
