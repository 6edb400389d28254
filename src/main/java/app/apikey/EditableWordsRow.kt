package app.apikey

import app.theme.AppColors
import app.theme.AppTypography
import app.theme.LocalAppTypography
import app.ui.withAlpha

/**
 * Draws one chip per word. Each chip has an edit click, an "Auto" label and a delete button.
 */
public class EditableWordsRow(
    val words: ArrayList<*>,
    val enabled: Boolean,
    val theme: AppColors,
    val editingWord: v0.w0_2,
    val onDelete: j8.c_2,
) : j8.f_2 {
    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as x.g0_2
        val composer = p2 as v0.r_2
        val changed = p3 as Int
        if (composer.N(changed and 1, changed and 0x11 != 16)) {
            val list = words
            val size = list.size
            var index = 0
            // The size is read once before the loop, so the loop covers the words present at its
            // start.
            while (index < size) {
                val element = list[index]
                index++
                val item = element as String
                // Disabled chips are drawn at 0.55 alpha, and enabled ones stay fully opaque.
                val alpha = if (enabled) 1.0f else 0.55f
                val base = h1.o_2.a
                val faded = withAlpha(base, alpha)
                // One radius is shared by the clip shape and the 1f border, so their corners line
                // up.
                val radius = 17f
                val rounded = l8.a_2.k(faded, c0.e_2.a(radius))
                val colors = theme
                val bgWithAlpha = androidx.compose.foundation.a_2.b(rounded, colors.chipBackground(), o1.m_2.a)
                val modifier = a.a_2.g(1f, colors.border, bgWithAlpha, c0.e_2.a(radius))
                val desc = "Edit " + item
                val desc2 = n2.g_2(0)
                val changed2 = composer.f(item)
                var value = composer.K()
                val emptyLambda = v0.n_2.a
                // The edit handler is rebuilt when the word changes, so each chip edits its own
                // word.
                if (changed2 || value == emptyLambda) {
                    value = a0.y0_2(22, item, editingWord)
                    composer.f0(value)
                }
                val clickable = androidx.compose.foundation.a_2.d(modifier, false, desc, desc2, value as j8.a_2, 9)
                val inset = 6f
                // The start padding is 13 and the other three sides are 6.
                val padding = androidx.compose.foundation.layout.b_2.h(clickable, 13f, inset, inset, inset)
                val rowPolicy = x.w0_2.a(x.h_2.a, h1.c_2.p, composer, 48)
                val i = composer.T.hashCode()
                val modifChain = composer.l()
                val modifChain2 = h1.a_2.c(padding, composer)
                val set = f2.j_2.b
                // Start the row's layout node.
                composer.Y()
                if (composer.S) {
                    composer.k(set)
                } else {
                    composer.i0()
                }
                val f6 = f2.j_2.f
                v0.b_2.v(f6, rowPolicy, composer)
                val e = f2.j_2.e
                v0.b_2.v(e, modifChain, composer)
                val f7 = f2.j_2.g
                // s runs with the hash i when S is true or the stored value differs from i.
                // Otherwise it is skipped.
                if (composer.S || composer.K() != i) {
                    a0.q_2.s(i, composer, i, f7)
                }
                val f5 = f2.j_2.d
                v0.b_2.v(f5, modifChain2, composer)
                val typography = LocalAppTypography
                val cell = (composer.j(typography) as AppTypography).label
                s0.c1_2.b(item, null, colors.textPrimary, 0L, 0L, null, 0L, 0, false, 0, 0, cell, composer, 0, 0, 65530)
                x.b_2.c(androidx.compose.foundation.layout.c_2.l(base, 8f), composer)
                val txtColorSecondary = (composer.j(typography) as AppTypography).labelSmall
                s0.c1_2.b("Auto", null, colors.textSecondary, 0L, 0L, null, 0L, 0, false, 0, 0, txtColorSecondary, composer, 6, 0, 65530)
                x.b_2.c(androidx.compose.foundation.layout.c_2.l(base, 2f), composer)
                // The delete target is 28 high and its icon is 14, leaving room around the icon.
                val fixedHeight = l8.a_2.k(androidx.compose.foundation.layout.c_2.h(base, 28f), c0.e_2.a)
                val rippleDesc = "Delete " + item
                val rippleContext = n2.g_2(0)
                val defaultColor = onDelete
                // The rebuild is keyed on both onDelete and the word, so a chip never deletes a
                // word that came before it.
                val changeComposer = composer.f(defaultColor) or composer.f(item)
                var stub1 = composer.K()
                if (changeComposer || stub1 == emptyLambda) {
                    stub1 = WordAction(defaultColor, item, 1)
                    composer.f0(stub1)
                }
                val inkClickable = androidx.compose.foundation.a_2.d(fixedHeight, false, rippleDesc, rippleContext, stub1 as j8.a_2, 9)
                val center = x.k_2.d(h1.c_2.j, false)
                val i2 = composer.T.hashCode()
                val modifChainPaddingB = composer.l()
                val modifChainPaddingB2 = h1.a_2.c(inkClickable, composer)
                // Start the delete button's layout node.
                composer.Y()
                if (composer.S) {
                    composer.k(set)
                } else {
                    composer.i0()
                }
                v0.b_2.v(f6, center, composer)
                v0.b_2.v(e, modifChainPaddingB, composer)
                if (composer.S || composer.K() != i2) {
                    a0.q_2.s(i2, composer, i2, f7)
                }
                v0.b_2.v(f5, modifChainPaddingB2, composer)
                val icon = t5.f_2.F()
                val iconDesc = "Delete " + item
                val tint = colors.iconTint
                s0.f0_2.b(icon, iconDesc, androidx.compose.foundation.layout.c_2.h(base, 14f), tint, composer, 384, 0)
                // The first p(true) closes the delete button and the second closes the chip row.
                // They must stay in this order.
                composer.p(true)
                composer.p(true)
            }
        } else {
            composer.Q()
        }
        return v7.y_2.a
    }
}
