/*
 * Draws transcript entries as a composable lambda with two roles, chosen by `variant`. Variant 0
 * draws a full-width glass card. Its content is a new instance of this class built with variant 1,
 * and any value other than 0 draws one TranscriptRow per entry. Both roles share the same entries
 * list and onEntryAction callback, which pass unchanged from the card to its content.
 */
package app.apikey

import com.pelvora.fluent.data.TranscriptEntry
import components.GlassComponents

/**
 * Transcript list shown as rows inside a full-width glass card.
 */
class EntryListLambda : Function3<Any?, Any?, Any?, Any> {

    /**
     * Selects the branch in invoke: 0 draws the card, and every other value draws the rows.
     */
    @JvmField val variant: Int
    /**
     * Each element is cast to TranscriptEntry when its row is drawn, so any other element type
     * fails with a ClassCastException.
     */
    @JvmField val entries: List<Any>
    @JvmField val onEntryAction: (TranscriptEntry) -> Unit

    constructor(entries: List<Any>, onEntryAction: (TranscriptEntry) -> Unit, variant: Int) {
        this.variant = variant
        this.entries = entries
        this.onEntryAction = onEntryAction
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        when (variant) {
            // List item: the glass card holding the rows
            0 -> {
                val composer = p2 as v0.r_2
                val changed = p3 as Int
                if (composer.N(changed and 1, (changed and 17) != 16)) {
                    // The content lambda is built with variant 1, so it takes the row branch of
                    // invoke with the same entries and callback.
                    GlassComponents.GlassCard(
                        androidx.compose.foundation.layout.c_2.c(h1.o_2.a, 1.0f),
                        null,
                        false,
                        d1.j_2.d(-634139454, EntryListLambda(entries, onEntryAction, 1), composer),
                        composer,
                        3078,
                        6,
                    )
                } else {
                    composer.Q()
                }
                return Unit
            }
            // Card content: one row per entry, divided after the first
            else -> {
                val composer = p2 as v0.r_2
                val changed = p3 as Int
                if (composer.N(changed and 1, (changed and 17) != 16)) {
                    entries.forEachIndexed { index, item ->
                        val entry = item as TranscriptEntry
                        // The first row gets no divider. With three entries, the rows at index 1
                        // and 2 each get one.
                        val showDivider = index > 0
                        val onEntryAction = this.onEntryAction
                        val actionChanged = composer.f(onEntryAction) or composer.f(entry)
                        var onClick = composer.K()
                        // The click handler is an ActionCallbackLambda with variant 3 bound to
                        // this row's entry. A new one is built and passed to composer.f0 only when
                        // the callback or the entry compares changed, or when the value from
                        // composer.K() is the empty marker.
                        if (actionChanged || onClick === v0.n_2.a) {
                            onClick = ActionCallbackLambda(onEntryAction, entry, 3)
                            composer.f0(onClick)
                        }
                        TranscriptHistory.TranscriptRow(entry, showDivider, onClick as () -> Unit, composer, 0)
                    }
                } else {
                    composer.Q()
                }
                return Unit
            }
        }
    }
}
