package app.correction

/** Counts words in a piece of text. */
object WordCounter {
    fun countWords(text: String): Int = text.split(Regex("\\s+")).count { it.isNotBlank() }
}
