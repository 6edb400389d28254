package app.correction

/**
 * How formally the user writes in one kind of app; the order matters to
 * [app.speech.SmartTranscriptFormatter.applyStyle].
 */
enum class WritingStyle { FORMAL, CASUAL, VERY_CASUAL, EXCITED }

typealias SettingCategory = WritingStyle
