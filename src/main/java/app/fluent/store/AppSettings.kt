package app.fluent.store

import app.correction.AppListRequest
import app.correction.EngineType
import app.correction.SessionMode
import app.correction.WritingStyle
import com.pelvora.fluent.core.LearnedState

/**
 * Everything the app keeps in the "fluent_settings" DataStore. Every field has a default, so a
 * fresh install reads usable settings.
 */
data class AppSettings(
    /** The terms version the user accepted; null until they accept any. */
    val acceptedTermsVersion: String? = null,
    val onboardingComplete: Boolean = false,
    val mode: SessionMode = SessionMode.SMART,
    val engine: EngineType = EngineType.PHONE,
    /** "auto" follows the device language. */
    val language: String = "auto",
    val vocabulary: List<String> = emptyList(),
    val model: String = "gemini-3.5-transcribe",
    val prompt: String = "",
    val silenceSeconds: Int = 3,
    val maxRecordingSeconds: Int = 300,
    val hapticFeedback: Boolean = true,
    val autoPunctuation: Boolean = true,
    val autoSend: Boolean = false,
    val keepScreenOn: Boolean = false,
    val aiCorrection: Boolean = false,
    val keyVerified: Boolean = false,
    val phononMode: Boolean = false,
    val offlineMode: Boolean = false,
    val learnFromWords: Boolean = false,
    val learnedWords: LearnedState = LearnedState(),
    val historyEnabled: Boolean = true,
    val excludedApps: Set<String> = emptySet(),
    /** Keyboard and app theme: "auto", "light" or "dark". */
    val themeId: String = "auto",
    /** The bubble's theme: "match" follows themeId. */
    val overlayTheme: String = "match",
    val styleEnabled: Boolean = false,
    val styles: Map<AppListRequest, WritingStyle> = emptyMap(),
    val bubbleEnabled: Boolean = false,
    val bubbleSize: Int = 56,
    val bubbleSnoozeMinutes: Int = 30,
    /** The bubble stays hidden until this time; 0 means not snoozed. */
    val bubbleSnoozeUntilMs: Long = 0L,
    val modelReady: Boolean = false,
    val profile: Int = 0,
    val noteCount: Int = 0,
) {
    // Other names the callers read for the same fields.
    val termsVersion: String? get() = acceptedTermsVersion
    val saveHistory: Boolean get() = historyEnabled
    val keepTranscriptHistory: Boolean get() = historyEnabled
    val hapticsEnabled: Boolean get() = hapticFeedback
    val learnFromEdits: Boolean get() = learnFromWords
    val learnFromCorrections: Boolean get() = learnFromWords
    val correctionsEnabled: Boolean get() = learnFromWords
    val languageCode: String get() = language
    val provider: SessionMode get() = mode
    val backgroundPreset: String get() = themeId
    val overlayBackgroundPreset: String get() = overlayTheme

    fun styleFor(category: AppListRequest): WritingStyle = styles[category] ?: category.default

    /** True while the bubble is snoozed. */
    fun isActive(): Boolean = bubbleSnoozeUntilMs > System.currentTimeMillis()
}

typealias Settings = AppSettings
