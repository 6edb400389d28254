package app.correction

/**
 * Joins streamed speech fragments, dropping words that repeat across the seam.
 */
object TextJoiner {
    /** Joins two texts with correct spacing and no doubled border words. */
    fun joinTexts(committedText: String, newText: String): String {
        val committed = committedText.trim()
        val incoming = newText.trim()
        if (committed.isEmpty()) return incoming
        if (incoming.isEmpty()) return committed
        return "$committed ${joinWithOverlap(committed, incoming)}"
    }

    /** Returns the words of [text] without the longest leading run that repeats the end of [before]. */
    fun joinWithOverlap(before: String, text: String): String {
        val committedWords = tokenize(before)
        val newWords = tokenize(text)
        val maxOverlap = minOf(MAX_OVERLAP_WORDS, committedWords.size, newWords.size)
        for (overlap in maxOverlap downTo MIN_OVERLAP_WORDS) {
            val committedSuffix = committedWords.takeLast(overlap).map(::normalizeForMatch)
            val newPrefix = newWords.take(overlap).map(::normalizeForMatch)
            if (committedSuffix == newPrefix && newPrefix.toSet().size > 1) {
                return newWords.drop(overlap).joinToString(" ")
            }
        }
        return newWords.joinToString(" ")
    }

    internal fun normalizeForMatch(word: String): String =
        word.lowercase().filter { it.isLetterOrDigit() }

    internal fun tokenize(text: String): List<String> =
        text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    private const val MAX_OVERLAP_WORDS = 6
    private const val MIN_OVERLAP_WORDS = 2
}
