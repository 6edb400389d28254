package app.correction

/** Patterns the writing-style post-processing applies. */
object TextPatterns {
    /** Text that holds an email address keeps its final period. */
    val emailPattern = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+")

    /** Casual: the comma after an opening interjection goes ("Hi, John" → "Hi John"). */
    val replacementPattern = Regex(
        "(\\b(?:Hey|Hi|Hello|So|Well|Okay|OK|Ok|Oh|Yeah|Yes|No|Alright|Anyway|Sure)),(\\s)"
    )

    /** Very casual: commas and sentence periods go; ellipses and decimals stay. */
    val removalPattern = Regex("(?<!\\.)[.,](?=\\s|$)")

    /** Words kept upper case when a sentence start is lowercased: "I", "I'm", "NASA", "UK". */
    fun isKnownAcronym(word: String): Boolean =
        word == "I" || word.startsWith("I'") || word.startsWith("I’") ||
            (word.length >= 2 && word.all { it.isUpperCase() || it.isDigit() })
}
