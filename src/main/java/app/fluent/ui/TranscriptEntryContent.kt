/*
 * Composes the detail view for one transcript. It keeps a remembered selected id, sets that id
 * from entry when one is given, and looks it up in entriesState. Only when a matching entry exists
 * does it build a full-size layout node holding TranscriptUi.TranscriptDetail. The edit, delete
 * and download callbacks handed to the detail are cached in composer slots and rebuilt only when
 * their inputs change. The final composer.p(false) closes whichever group composer.V opened in
 * either branch.
 */
package app.fluent.ui

import app.core.b0_2
import app.core.u0_2
import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.data.TranscriptEntry
import app.fluent.store.AppSettings
import transcript.TranscriptUi

class TranscriptEntryContent(
    val entry: TranscriptEntry?,
    val entriesState: v0.w0_2<*>,
    val padding: Float,
    val settings: AppSettings,
    val selectedEntryState: v0.w0_2<*>,
    val onEntryAction: j8.c_2,
    val activity: MainActivity,
    val contextState: v0.w0_2<*>
) : j8.f_2 {

    override fun a(p0: Any?, p1: Any?, p2: Any?): Any {
        val scope = p0 as p.x_2
        val composer = p1 as v0.r_2
        val flags = p2 as Int

        val empty = v0.n_2.a
        // The initializer b5.a_2(18) is stored in the slot once and reused on later compositions,
        // so e1.k_2.d always receives the same object.
        val init = composer.K().let {
            if (it == empty) {
                val init = b5.a_2(18)
                composer.f0(init)
                init
            } else {
                it
            }
        } as j8.a_2
        val selectedId = e1.k_2.d(arrayOf<Any>(), init, composer, 48)
        @Suppress("UNCHECKED_CAST")
        val selectedIdState = selectedId as v0.w0_2<Long?>

        // A null entry leaves the remembered id unchanged, so the id from an earlier composition
        // is still the one looked up.
        if (entry != null) {
            selectedIdState.value = entry.id
        }

        // Try and find the entry so we can render it
        @Suppress("UNCHECKED_CAST")
        val entriesList = entriesState.value as List<TranscriptEntry>
        // If the id is null or the list no longer holds it, currentEntry is null and only the
        // empty group is emitted.
        val currentEntry = entriesList.find { it.id == selectedIdState.value }

        if (currentEntry != null) {
            composer.V(1564059162)
            // Render the transcript inside a full-size box node
            val fillMaxSize = androidx.compose.foundation.layout.c_2.c
            val measurePolicy = x.k_2.d(h1.c_2.f, false)
            val compositeKey = composer.T.hashCode()
            val locals = composer.l()
            val materialized = h1.a_2.c(fillMaxSize, composer)
            val nodeFactory = f2.j_2.b
            composer.Y()
            if (composer.S) {
                composer.k(nodeFactory)
            } else {
                composer.i0()
            }
            v0.b_2.v(f2.j_2.f, measurePolicy, composer)
            v0.b_2.v(f2.j_2.e, locals, composer)
            val setCompositeKey = f2.j_2.g
            // The composite key is written only for a newly created node, or when the slot value
            // differs from compositeKey.
            if (composer.S || composer.K() != compositeKey) {
                a0.q_2.s(compositeKey, composer, compositeKey, setCompositeKey)
            }
            v0.b_2.v(f2.j_2.d, materialized, composer)
            l5.r_2.a(null, 0.0f, composer, 0, 3)

            val modifier = androidx.compose.foundation.layout.b_2.b(padding, 0f, 13)

            val editMode = settings.mode

            val changedSelected = composer.f(selectedEntryState)
            var dialogEditCallback = composer.K()
            if (changedSelected || dialogEditCallback == empty) {
                dialogEditCallback = b0_2(selectedEntryState, 11)
                composer.f0(dialogEditCallback)
            }

            // The delete callback depends on three inputs and is rebuilt if any of them changed;
            // `or` makes all three checks run every time.
            val changedDelete = composer.f(selectedEntryState) or composer.h(activity) or composer.f(contextState)
            var deleteCallback = composer.K()
            if (changedDelete || deleteCallback == empty) {
                deleteCallback = c.d_2(activity, selectedEntryState, contextState, 7)
                composer.f0(deleteCallback)
            }

            // Because composer.f(currentEntry) is checked, a different entry object under the same
            // id still rebuilds the download callback that captures it.
            val changedDownload = composer.h(activity) or composer.f(currentEntry)
            var downloadCallback = composer.K()
            if (changedDownload || downloadCallback == empty) {
                downloadCallback = u0_2(7, activity, currentEntry)
                composer.f0(downloadCallback)
            }

            // Pass that down into the UI
            TranscriptUi.TranscriptDetail(
                currentEntry,
                modifier,
                dialogEditCallback as j8.a_2,
                onEntryAction,
                deleteCallback as j8.c_2,
                downloadCallback as j8.c_2,
                editMode,
                composer, 0
            )
            composer.p(true)
        } else {
            // No transcript has been selected (yet)
            composer.V(1541904361)
        }
        composer.p(false)

        return Unit
    }
}
