/*
 * Applies text by mode: modes 0 to 2 pass it under LANGUAGE, VOICE or MODEL, mode 3 returns the
 * LearnedState without that term, and mode 4 tests whether text is absent from a pair's second
 * string.
 */
package app.fluent.store

import com.pelvora.fluent.core.LearnedState
import k4.b_2
import n2.j_2
import n2.s_2
import n2.u_2

class StringPrefWriter(private val text: String, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = when (mode) {
        0 -> (p as b_2).let { it.e(AppStore.LANGUAGE, text); Unit }
        1 -> (p as b_2).let { it.e(AppStore.VOICE, text); Unit }
        2 -> (p as b_2).let { it.e(AppStore.MODEL, text); Unit }
        3 -> (p as LearnedState).withoutTerm(text)
        4 -> text !in ((p as Pair<*, *>).second as String)
        else -> (p as j_2).let { it.g(s_2.a, listOf(text)); u_2.b(it, 5); Unit }
    }
}
