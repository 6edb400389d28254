/*
 * Serves two roles chosen by kind: kind 0 tests a word for membership in the set, and any other
 * kind writes the set into preferences.
 */
package app.correction

import app.fluent.store.StoreKeys
import androidx.datastore.preferences.core.MutablePreferences

/** Checks a word against [words] (kind 0) or stores [words] in the preferences (other kinds). */
class WordSetFunction(val words: Set<String>, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                // The word is lowercased first, so "Hello" matches a stored "hello".
                words.contains((value as String).lowercase())
            }
            else -> {
                (value as MutablePreferences)[StoreKeys.stringSet] = words
                Unit
            }
        }
    }
}
