package app.fluent.store

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/** The keys of the "fluent_settings" DataStore, one per stored value. */
object SettingsKeys {
    val TERMS_VERSION = stringPreferencesKey("terms_version")
    val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
    val MODE = stringPreferencesKey("mode")
    val ENGINE = stringPreferencesKey("engine")
    val LANGUAGE = stringPreferencesKey("language")
    /** The user's own vocabulary; the learner counts these terms as already known. */
    val SPOKEN_TERMS = stringSetPreferencesKey("spoken_terms")
    val MODEL = stringPreferencesKey("model")
    val PROMPT = stringPreferencesKey("prompt")
    val SILENCE_SECONDS = intPreferencesKey("silence_seconds")
    val MAX_RECORDING_SECONDS = intPreferencesKey("max_recording_seconds")
    val VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
    val AUTO_PUNCTUATION = booleanPreferencesKey("auto_punctuation")
    val AUTO_SEND = booleanPreferencesKey("auto_send")
    val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
    val AI_CORRECTION = booleanPreferencesKey("ai_correction")
    val KEY_VERIFIED = booleanPreferencesKey("key_verified")
    val PHONON_MODE = booleanPreferencesKey("phonon_mode")
    val OFFLINE_MODE = booleanPreferencesKey("offline_mode")
    val LEARNING_ENABLED = booleanPreferencesKey("learning_enabled")
    val LEARNED_STATE = stringPreferencesKey("learned_state")
    val KEEP_HISTORY = booleanPreferencesKey("keep_history")
    val EXCLUDED_APPS = stringSetPreferencesKey("excluded_apps")
    val THEME = stringPreferencesKey("theme")
    val OVERLAY_THEME = stringPreferencesKey("overlay_theme")
    val STYLE_ENABLED = booleanPreferencesKey("style_enabled")
    val BUBBLE_ENABLED = booleanPreferencesKey("bubble_enabled")
    val SIZE = intPreferencesKey("bubble_size")
    val SNOOZE_MINUTES = intPreferencesKey("snooze_minutes")
    val UNTIL_MILLIS = longPreferencesKey("snooze_until")
    val MODEL_READY = booleanPreferencesKey("model_ready")
    val PROFILE = intPreferencesKey("profile")
    val NOTE_COUNT = intPreferencesKey("note_count")

    // Usage totals.
    val FIRST_SEEN = longPreferencesKey("first_seen")
    val TOTAL_AMOUNT = longPreferencesKey("total_words")
    val USE_COUNT = longPreferencesKey("use_count")
    val TOTAL_DURATION = longPreferencesKey("total_duration_ms")

    /** The word set that WordSetFunction stores. */
    val stringSet = SPOKEN_TERMS
}

typealias AppStore = SettingsKeys
typealias StoreKeys = SettingsKeys
