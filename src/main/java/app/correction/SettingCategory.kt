package app.correction

/**
 * A writing style; the order matters to [app.speech.SmartTranscriptFormatter.applyStyle]
 * (ordinal 0 leaves text alone, 1 casual, 2 very casual, 3 excited).
 */
enum class SettingCategory(val value: String) {
    FORMAL("Formal"),
    CASUAL("Casual"),
    VERY_CASUAL("Very casual"),
    EXCITED("Excited"),
}

/** The name the style screens use for a writing style. */
typealias WritingStyle = SettingCategory
