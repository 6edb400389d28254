package app.speech

import app.correction.AppListRequest
import app.correction.EmailFormatter
import app.correction.SessionMode
import app.fluent.store.AppSettings

/** Formats transcripts according to the user's style settings. */
public object SmartTranscriptFormatter {
    /**
     * When styling is enabled in Smart mode, formats the transcript for the style of the
     * app given by [packageName]; otherwise, or when the result is blank, returns the
     * transcript unchanged.
     */
    public fun formatSmartTranscript(settings: AppSettings, packageName: String?, transcript: String): String {
        // !== compares enum constants by identity, which is enough because each constant is a
        // single instance.
        if (!settings.styleEnabled || settings.mode !== SessionMode.SMART) return transcript
        val style = if (!packageName.isNullOrEmpty()) {
            // The first style whose list contains the package wins, and unknown packages fall back
            // to OTHER.
            AppListRequest.entries.firstOrNull { it.packageNames.contains(packageName) } ?: AppListRequest.OTHER
        } else {
            AppListRequest.OTHER
        }
        val formatted = EmailFormatter.formatForStyle(
            transcript,
            settings.styleFor(style),
            style,
        )
        // A blank formatting result never replaces the transcript.
        return formatted.ifBlank { transcript }
    }
}
