/*
 * Lays out dictated text for a writing style. Text that is not a one-line email, or is in the very
 * casual style, only gets per-line cleanup. Otherwise the text is split into greeting, body and
 * closing. The casual style keeps the greeting inline with the body and puts the sign-off on one
 * line. Other styles give the greeting, body and closing their own paragraphs, with the name under
 * the closing. draftFor passes this result on to applyStyle.
 */
package app.correction

/** Formats text for a writing style, laying out emails as greeting, body and closing. */
object EmailFormatter {
    fun formatForStyle(text: String, style: SettingCategory, category: AppListRequest): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return trimmed
        // Any existing newline means the layout is kept as given, so only single-line email
        // dictation gets split.
        if (category != AppListRequest.EMAIL || style == SettingCategory.VERY_CASUAL || trimmed.contains('\n')) {
            return formatLines(trimmed, style)
        }
        val parts = splitEmailParts(trimmed) ?: return formatLines(trimmed, style)
        val body = formatLines(parts.body, style)
        if (style == SettingCategory.CASUAL) {
            var mainText = body
            if (parts.greeting != null) {
                mainText = if (body.isNotEmpty()) {
                    // Lowercases the body's first letter after an inline greeting, unless its
                    // first word looks like a name or acronym. For example, "Hi team" with "Thanks
                    // for this" gives "Hi team, thanks for this", while "NASA called" keeps its
                    // capital.
                    val firstWord = body.takeWhile { !it.isWhitespace() }
                    val lead = if (hasMultipleCapitals(firstWord.trimEnd(',', '.', '!', '?'))) body
                    else body[0].lowercaseChar() + body.substring(1)
                    "${parts.greeting}, $lead"
                } else {
                    "${parts.greeting},"
                }
            }
            // The closing pattern captures the name whenever it captures a closing, so the name is
            // present here.
            val signOffText = parts.closing?.let { "$it, ${parts.name}" }
            return listOfNotNull(mainText.takeIf { it.isNotEmpty() }, signOffText).joinToString("\n\n")
        }
        return listOfNotNull(
            parts.greeting?.let { "$it," },
            capitalizeFirst(body).takeIf { it.isNotEmpty() },
            parts.closing?.let { "$it,\n${parts.name}" },
        ).joinToString("\n\n")
    }

    /** The draft the style screens show for [sample] in [style]. */
    fun draftFor(sample: String, style: SettingCategory, category: AppListRequest): String =
        app.speech.SmartTranscriptFormatter.applyStyle(style, formatForStyle(sample, style, category))

    /**
     * On each line, spaces before punctuation are removed and runs of two or more spaces or tabs
     * are collapsed. For example, "hi  there ," becomes "Hi there,".
     */
    private fun formatLines(text: String, style: SettingCategory): String =
        text.split('\n').joinToString("\n") { line ->
            var cleaned = lineSpacingPattern.replace(lineCleanupPattern.replace(line.trim(), ""), " ")
            if (style == SettingCategory.VERY_CASUAL) {
                // Drops the comma after an interjection at a sentence start, so "Hey, so" becomes
                // "Hey so".
                cleaned = interjectionCommaPattern.replace(cleaned, "$1$2")
            }
            capitalizeFirst(cleaned.trim())
        }

    /** Returns null when neither a greeting nor a closing is found. */
    private fun splitEmailParts(text: String): EmailParts? {
        val greetingMatch = greetingPattern.find(text)
        // The greeting match is anchored at the start and includes its punctuation and following
        // whitespace, so the remainder begins at the body.
        val openingRemoved = if (greetingMatch != null) text.substring(greetingMatch.range.last + 1) else text
        val closingMatch = closingPattern.find(openingRemoved)
        // The closing match runs to the end of the text, so cutting at its start leaves only the
        // body.
        val closingRemoved = if (closingMatch == null) openingRemoved
        else openingRemoved.substring(0, closingMatch.range.first)
        if (greetingMatch == null && closingMatch == null) return null
        return EmailParts(
            greeting = greetingMatch?.groupValues?.get(1)?.trimEnd('.'),
            body = closingRemoved.trim(),
            closing = closingMatch?.groupValues?.get(1),
            name = closingMatch?.groupValues?.get(2)?.trimEnd('.'),
        )
    }

    private fun capitalizeFirst(text: String): String =
        if (text.isEmpty()) text else text[0].uppercaseChar() + text.substring(1)

    /**
     * Whether [text] has more than one capital letter or is one of the special
     * cases checked below - used to decide whether to keep the first letter of
     * the body capitalized after the greeting.
     */
    private fun hasMultipleCapitals(text: String): Boolean {
        // The pronoun "I" and its contractions count as capitalized, so they keep their capital.
        if (text == "I" ||
            text.startsWith("I'") ||
            text.startsWith("I’")
        ) {
            return true
        }
        var capitalCount = 0
        for (c in text) {
            if (c.isUpperCase()) {
                capitalCount++
            }
        }
        // At least two capitals, as in "NASA" or "McKay", keeps the capital.
        return capitalCount >= 2
    }

    private val interjectionCommaPattern = Regex(
        "(^|[.!?]\\s+)(Hey|Hi|Hello|So|Well|Okay|OK|Ok|Oh|Yeah|Yes|No|Alright|Anyway|Also|Honestly|Actually|Basically|Plus|Um|Uh|Right|Sure),(?=\\s)"
    )
    private val lineCleanupPattern = Regex("[ \\t]+(?=[,.!?])")
    private val lineSpacingPattern = Regex("[ \\t]{2,}")
    /**
     * Matches a greeting word plus up to three following words, such as "all", "team" or a
     * capitalized name other than "I". The greeting must be followed by a comma, period, "!" or
     * ":" and then whitespace.
     */
    private val greetingPattern = Regex(
        """^((?:Hi|Hello|Hey|Dear|Hiya|Greetings|Good (?:morning|afternoon|evening))""" +
        """(?:\s+(?:there|all|everyone|team|folks|guys|(?!I\b)[A-Z][\w'’-]*\.?)){0,3})""" +
        """\s*[,.!:]\s+"""
    )
    /**
     * A closing must follow sentence-ending punctuation and be followed by one to three
     * capitalized words running to the end. For example, "See you. Best regards, Support Team."
     * gives the closing "Best regards" and the name "Support Team".
     */
    private val closingPattern = Regex(
        """(?<=[.!?])\s+(Best regards|Best wishes|Kind regards|Warm regards|Regards|""" +
        """Many thanks|Thanks again|Thank you|Thanks|All the best|Yours sincerely|""" +
        """Yours truly|Yours faithfully|Sincerely|Cheers|Talk soon|Take care|Warmly|Best)""" +
        """\s*[,.!]?\s+((?!I\b)[A-Z][\w'’-]*\.?(?:\s+(?!I\b)[A-Z][\w'’-]*\.?){0,2})\s*[.!]?$"""
    )
}
