/*
 * Lays out one chip per entry of words, each holding the word, an "Auto" tag and a small delete
 * box. For every word, a modifier is built that is faded by enabled, rounded with a 17f radius,
 * filled with colors.chipBackground() and bordered with colors.border. That modifier gets an edit
 * handler from a0.y0_2 tied to editingWord, and the delete box gets a WordAction built from
 * onDelete. A handler is rebuilt only when its inputs change or when K() returns the marker
 * v0.n_2.a, and each new handler is passed to f0. Each chip opens two nested nodes, the row and
 * then the delete box, and closes both with p(true) at the end of the loop body.
 */
package app.apikey

import app.theme.AppColors
import app.theme.AppTypography
import app.theme.LocalAppTypography
import app.ui.withAlpha

public class EditableWordsRow(
    val words: ArrayList<*>,
    val enabled: Boolean,
    val colors: AppColors,
    val editingWord: v0.w0_2,
    val onDelete: j8.c_2,
) : j8.f_2 {
    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as x.g0_2
        val composer = p2 as v0.r_2
        val changed = p3 as Int
        if (composer.N(changed and 1, changed and 0x11 != 16)) {
            // An empty list runs the loop zero times and emits no chips.
            val size = words.size
            var index = 0
            while (index < size) {
                val element = words[index]
                index++
                val item = element as String
                // enabled changes only this alpha, 1.0 when true and 0.55 when false. The handlers
                // are built the same way either way.
                val alpha = if (enabled) 1.0f else 0.55f
                val base = h1.o_2.a
                val faded = withAlpha(base, alpha)
                // The same radius goes through c0.e_2.a to the shaping call and to the border, so
                // both use one corner size.
                val radius = 17f
                val rounded = l8.a_2.k(faded, c0.e_2.a(radius))
                val filled = androidx.compose.foundation.a_2.b(rounded, colors.chipBackground(), o1.m_2.a)
                val modifier = a.a_2.g(1f, colors.border, filled, c0.e_2.a(radius))
                val editLabel = "Edit " + item
                val editRole = n2.g_2(0)
                // A true wordChanged forces a new edit handler, so the handler always carries the
                // current word and not a stale one.
                val wordChanged = composer.f(item)
                var value = composer.K()
                val emptyLambda = v0.n_2.a
                if (wordChanged || value == emptyLambda) {
                    value = a0.y0_2(22, item, editingWord)
                    composer.f0(value)
                }
                // The label is "Edit " plus the word; for the word hello it reads "Edit hello".
                val clickable = androidx.compose.foundation.a_2.d(modifier, false, editLabel, editRole, value as j8.a_2, 9)
                val inset = 6f
                // 13f is passed first and the 6f inset for the remaining three values.
                val padding = androidx.compose.foundation.layout.b_2.h(clickable, 13f, inset, inset, inset)
                val rowPolicy = x.w0_2.a(x.h_2.a, h1.c_2.p, composer, 48)
                val rowHash = composer.T.hashCode()
                val rowLocals = composer.l()
                val rowModifier = h1.a_2.c(padding, composer)
                val nodeFactory = f2.j_2.b
                // Start the row's layout node.
                composer.Y()
                if (composer.S) {
                    composer.k(nodeFactory)
                } else {
                    composer.i0()
                }
                val setMeasurePolicy = f2.j_2.f
                // The measure policy, locals, key hash and modifier are applied in this order. The
                // delete box repeats the same sequence with its own values.
                v0.b_2.v(setMeasurePolicy, rowPolicy, composer)
                val setLocals = f2.j_2.e
                v0.b_2.v(setLocals, rowLocals, composer)
                val setCompositeKeyHash = f2.j_2.g
                // s runs with the row hash when S is true or the stored value differs from it.
                // Otherwise it is skipped.
                if (composer.S || composer.K() != rowHash) {
                    a0.q_2.s(rowHash, composer, rowHash, setCompositeKeyHash)
                }
                val setModifier = f2.j_2.d
                v0.b_2.v(setModifier, rowModifier, composer)
                val typography = LocalAppTypography
                val labelStyle = (composer.j(typography) as AppTypography).label
                s0.c1_2.b(item, null, colors.textPrimary, 0L, 0L, null, 0L, 0, false, 0, 0, labelStyle, composer, 0, 0, 65530)
                // A size of 8f from c_2.l separates the word from the "Auto" tag, and a 2f one
                // follows the tag.
                x.b_2.c(androidx.compose.foundation.layout.c_2.l(base, 8f), composer)
                val labelSmallStyle = (composer.j(typography) as AppTypography).labelSmall
                s0.c1_2.b("Auto", null, colors.textSecondary, 0L, 0L, null, 0L, 0, false, 0, 0, labelSmallStyle, composer, 6, 0, 65530)
                x.b_2.c(androidx.compose.foundation.layout.c_2.l(base, 2f), composer)
                // The delete target is a 28f box shaped with c0.e_2.a; the icon inside it is 14f.
                val deleteTarget = l8.a_2.k(androidx.compose.foundation.layout.c_2.h(base, 28f), c0.e_2.a)
                val deleteLabel = "Delete " + item
                val deleteRole = n2.g_2(0)
                // Boolean or does not short-circuit, so f runs for both onDelete and the item on
                // every pass.
                val deleteChanged = composer.f(onDelete) or composer.f(item)
                var onDeleteClick = composer.K()
                if (deleteChanged || onDeleteClick == emptyLambda) {
                    onDeleteClick = WordAction(onDelete, item, 1)
                    composer.f0(onDeleteClick)
                }
                val deleteClickable = androidx.compose.foundation.a_2.d(deleteTarget, false, deleteLabel, deleteRole, onDeleteClick as j8.a_2, 9)
                val center = x.k_2.d(h1.c_2.j, false)
                val deleteHash = composer.T.hashCode()
                val deleteLocals = composer.l()
                val deleteModifier = h1.a_2.c(deleteClickable, composer)
                // Start the delete button's layout node.
                composer.Y()
                if (composer.S) {
                    composer.k(nodeFactory)
                } else {
                    composer.i0()
                }
                v0.b_2.v(setMeasurePolicy, center, composer)
                v0.b_2.v(setLocals, deleteLocals, composer)
                if (composer.S || composer.K() != deleteHash) {
                    a0.q_2.s(deleteHash, composer, deleteHash, setCompositeKeyHash)
                }
                v0.b_2.v(setModifier, deleteModifier, composer)
                val icon = t5.f_2.F()
                val iconDesc = "Delete " + item
                val tint = colors.iconTint
                s0.f0_2.b(icon, iconDesc, androidx.compose.foundation.layout.c_2.h(base, 14f), tint, composer, 384, 0)
                // These two p(true) calls close the delete box and then the row, matching the two
                // Y() calls above.
                composer.p(true)
                composer.p(true)
            }
        } else {
            composer.Q()
        }
        return v7.y_2.a
    }
}
