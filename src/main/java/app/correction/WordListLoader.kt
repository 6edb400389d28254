/*
 * Parses the bundled word list at most once per process and hands out kind-0 matchers that share
 * that one set.
 */
package app.correction

import android.content.Context

/**
 * Loads the bundled English word list once and exposes it as a [WordSetFunction]
 * matcher.
 */
object WordListLoader {

    /**
     * Volatile, so a set assigned inside the synchronized block is visible to threads that read it
     * outside the lock.
     */
    @Volatile
    private var cachedWords: Set<String>? = null

    /**
     * Returns a [WordSetFunction] over the cached word set. Parses the word list only
     * the first time it is called.
     */
    fun wordFilter(context: Context): WordSetFunction {
        val set = cachedWords ?: synchronized(this) {
            // This second read inside the lock stops two threads that both saw null from parsing
            // the file twice.
            cachedWords ?: loadWords(context).also { cachedWords = it }
        }
        return WordSetFunction(set, 0)
    }

    /**
     * Reads at most 5000 words of the bundled word list from assets ("word count" lines, the
     * format SpellCorrector reads too); only the word before the space is kept.
     * On any error returns an empty set.
     */
    private fun loadWords(context: Context): Set<String> {
        return try {
            // The 5000 cap applies after blank lines are dropped. Words that collapse to the same
            // form after trim and lowercase shrink the set below 5000.
            context.applicationContext.assets
                .open("keyboard/en_words.txt")
                .bufferedReader()
                .useLines { lines ->
                    lines.filter { it.isNotBlank() }
                        .take(5000)
                        .map { it.trim().substringBefore(' ').lowercase() }
                        .toHashSet()
                }
        } catch (_: Throwable) {
            // An empty set returned on failure is cached like any other, so later calls never
            // retry the read.
            emptySet()
        }
    }
}
