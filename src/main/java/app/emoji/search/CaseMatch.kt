package app.emoji.search

import java.util.Locale

/**
 * Carries the capitalisation of [source] over to [target], unless [target] already
 * starts with an upper-case letter.
 */
fun matchCase(source: String, target: String): String {
    val firstInAuto = target.firstOrNull()
    if (firstInAuto != null && firstInAuto.isUpperCase()) return target
    // Needs more than one character and a capital, so source "H" gives "Hello" but "HE" gives
    // "HELLO", and "12" changes nothing.
    if (source.length > 1 && source.any { it.isUpperCase() } && source.all { !it.isLetter() || it.isUpperCase() }) {
        return target.uppercase()
    }
    val src = source.firstOrNull()
    if (src != null && src.isUpperCase() && target.isNotEmpty()) {
        return target.first().titlecase(Locale.ROOT) + target.substring(1)
    }
    return target
}
