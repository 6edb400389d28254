package app.speech

import app.correction.AppListRequest
import app.correction.EmailFormatter
import app.correction.SessionMode
import app.correction.SettingCategory
import app.correction.TextPatterns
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
        val writing = settings.styleFor(style)
        val formatted = EmailFormatter.draftFor(transcript, writing, style)
        // A blank formatting result never replaces the transcript.
        return formatted.ifBlank { transcript }
    }

    /**
     * The writing style's last touch: casual drops the comma after an opening interjection and a
     * single final period, very casual lowercases sentence starts (not acronyms) and drops commas
     * and periods, excited turns a final period into "!". Blank text is returned as given.
     */
    public fun applyStyle(style: SettingCategory, input: String): String {
        if (input.isBlank()) return input
        var text = input.trim()
        val emailPattern = TextPatterns.emailPattern
        when (style) {
            SettingCategory.FORMAL -> {}
            SettingCategory.CASUAL -> {
                text = TextPatterns.replacementPattern.replace(text) { m -> m.groupValues[1] + m.groupValues[2] }
                // An ellipsis keeps its dots, and so does text holding an email address.
                if (text.endsWith(".") && !text.endsWith("..") && !emailPattern.containsMatchIn(text)) {
                    text = text.dropLast(1).trimEnd()
                }
            }
            SettingCategory.VERY_CASUAL -> {
                val builder = StringBuilder(text)
                var i = 0
                // true while the scan is at the start of a sentence
                var sentenceStart = true
                while (i < builder.length) {
                    val char = builder[i]
                    if (sentenceStart && char.isLetter()) {
                        var wordEnd = i
                        while (wordEnd < builder.length &&
                            (builder[wordEnd].isLetterOrDigit() || builder[wordEnd] == '\'' || builder[wordEnd] == '’')
                        ) {
                            wordEnd++
                        }
                        if (!TextPatterns.isKnownAcronym(builder.substring(i, wordEnd))) {
                            builder.setCharAt(i, char.lowercaseChar())
                        }
                        i = wordEnd
                        sentenceStart = false
                        continue
                    }
                    if (char == '.' || char == '!' || char == '?') {
                        // Only a mark followed by whitespace (or the end) ends a sentence, so "3.5" does not.
                        sentenceStart = i + 1 >= builder.length || builder[i + 1].isWhitespace()
                    } else if (!char.isWhitespace() && !"\"'“‘(".contains(char)) {
                        sentenceStart = false
                    }
                    i++
                }
                val clean = TextPatterns.removalPattern.replace(builder.toString(), "")
                text = clean.replace(Regex(" {2,}"), " ").trim()
            }
            SettingCategory.EXCITED -> {
                if (text.endsWith(".") && !text.endsWith("..") && !emailPattern.containsMatchIn(text)) {
                    text = text.dropLast(1) + "!"
                }
            }
        }
        return text
    }
}
