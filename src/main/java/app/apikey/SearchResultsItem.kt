/*
 * One class serves three list items, picked by kind. Kind 0 draws a 24f gap and a full-width
 * "Delete all transcripts" button. Kind 1 draws a SearchField bound to the query text. Any other
 * kind draws a "No results" InfoCard that quotes the query. Every branch checks N before drawing,
 * runs only Q() otherwise, and returns v7.y_2.a. p1 is cast to z.c_2 but not used further.
 */
package app.apikey

import app.ui.ActionButton

class SearchResultsItem(
    val query: v0.w0_2,
    val kind: Int,
) : j8.f_2 {
    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? {
        val item = p1 as z.c_2
        // kind is fixed at construction, so an instance always takes the same branch.
        // TranscriptListContent passes 1 and 2 with the query state, and 0 with the result state.
        when (kind) {
            0 -> {
                val composer = p2 as v0.r_2
                val changed = p3 as Int
                if (composer.N(changed and 1, changed and 0x11 != 16)) {
                    val modifier = h1.o_2.a
                    x.b_2.c(androidx.compose.foundation.layout.c_2.d(modifier, 24f), composer)
                    val fillWidth = androidx.compose.foundation.layout.c_2.c(modifier, 1.0f)
                    // This handler is built once from query with a0.b0_2 and then reused, because
                    // only the marker check can trigger a rebuild.
                    var onDeleteAll = composer.K()
                    if (onDeleteAll == v0.n_2.a) {
                        onDeleteAll = a0.b0_2(query, 18)
                        composer.f0(onDeleteAll)
                    }
                    // The button spans the full width through c_2.c(modifier, 1.0f).
                    ActionButton("Delete all transcripts", onDeleteAll as j8.a_2, fillWidth, false, true, null, false, composer, 25014, 104)
                } else {
                    composer.Q()
                }
                return v7.y_2.a
            }
            1 -> {
                val composer = p2 as v0.r_2
                val changed = p3 as Int
                if (composer.N(changed and 1, changed and 0x11 != 16)) {
                    // text is read from query on every pass, so the field shows the current value.
                    val text = query.value as String
                    val queryChanged = composer.f(query)
                    var onQueryChange = composer.K()
                    // This handler is rebuilt whenever f(query) reports a change, and also on
                    // first use.
                    if (queryChanged || onQueryChange == v0.n_2.a) {
                        onQueryChange = d0.q_2(query, 11)
                        composer.f0(onQueryChange)
                    }
                    SearchField(text, onQueryChange as j8.c_2, composer, 0)
                } else {
                    composer.Q()
                }
                return v7.y_2.a
            }
            else -> {
                val composer = p2 as v0.r_2
                val changed = p3 as Int
                if (composer.N(changed and 1, changed and 0x11 != 16)) {
                    InfoCard(
                        "No results",
                        "Nothing matches \u201C" + r8.o_2.z0(query.value as String).toString() + "\u201D. Try another word, or search by app name.",
                        null,
                        composer,
                        390
                    )
                } else {
                    composer.Q()
                }
                return v7.y_2.a
            }
        }
    }
}
