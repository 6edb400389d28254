package app.apikey

import app.intro.IntroSequence
import app.layout.Components
import app.render.Waveform
import app.settings.AppColors
import app.settings.AppTheme
import app.settings.AppTypography

/** Animated splash screen; [render]'s onFinished is handed to the entrance sequence. */
object FluentScreen {
    // Easing used by the entrance tweens.
    @JvmField
    val bounceEasing = q.q_2(0.20f, 0.90f, 0.25f)

    @JvmStatic
    fun render(
        onFinished: () -> Unit,
        t: v0.r_2,
        changed: Int,
    ) {
        t.W(-451450497)
        // Bit value 4 is set when t.h(onFinished) is true, otherwise 2. Either is ORed into the
        // caller's changed bits.
        val dirty = changed or (if (t.h(onFinished)) 4 else 2)
        // This is (dirty and 3) != 2, because infix and binds tighter than !=.
        if (t.N(dirty and 1, dirty and 3 != 2)) {
            val c = t.j(AppTheme.LocalColors) as AppColors
            val empty = v0.n_2.a

            var rememberedLogo = t.K()
            if (rememberedLogo === empty) {
                // A new value is made and passed to f0 only when K() returns the v0.n_2.a marker.
                // offsetY starts at 0.4, and every other value starts at 0.
                rememberedLogo = q.d_2.a(0f)
                t.f0(rememberedLogo)
            }
            val logoAlpha = rememberedLogo as q.c_2

            var rememberedOffset = t.K()
            if (rememberedOffset === empty) {
                rememberedOffset = q.d_2.a(0.4f)
                t.f0(rememberedOffset)
            }
            val offsetY = rememberedOffset as q.c_2

            var rememberedLevel = t.K()
            if (rememberedLevel === empty) {
                rememberedLevel = q.d_2.a(0f)
                t.f0(rememberedLevel)
            }
            val level = rememberedLevel as q.c_2

            var rememberedBars = t.K()
            if (rememberedBars === empty) {
                // There are always exactly four bar values, so Waveform.draw receives four floats.
                val created = ArrayList<Any?>(4)
                rememberedBars = created
                for (index in 0 until 4) {
                    created.add(q.d_2.a(0f))
                }
                t.f0(rememberedBars)
            }
            val bars = rememberedBars as List<*>

            var rememberedTitle = t.K()
            if (rememberedTitle === empty) {
                rememberedTitle = q.d_2.a(0f)
                t.f0(rememberedTitle)
            }
            val titleAlpha = rememberedTitle as q.c_2

            var rememberedSubtitle = t.K()
            if (rememberedSubtitle === empty) {
                rememberedSubtitle = q.d_2.a(0f)
                t.f0(rememberedSubtitle)
            }
            val subtitleAlpha = rememberedSubtitle as q.c_2

            var rememberedExit = t.K()
            if (rememberedExit === empty) {
                rememberedExit = q.d_2.a(0f)
                t.f0(rememberedExit)
            }
            val exit = rememberedExit as q.c_2

            // All changed() calls must run, so the checks are not short-circuited.
            val invalid =
                ((dirty and 0xe) == 4) or
                    (
                        t.h(logoAlpha) or
                            t.h(offsetY) or
                            t.h(level) or
                            t.h(bars) or
                            t.h(titleAlpha) or
                            t.h(subtitleAlpha) or
                            t.h(exit)
                    )
            var sequence = t.K()
            if (invalid || sequence === empty) {
                sequence =
                    IntroSequence(bars, exit, onFinished, logoAlpha, offsetY, level, titleAlpha, subtitleAlpha, null)
                t.f0(sequence)
            }
            // Unit is passed as the key alongside the sequence.
            v0.b_2.f(sequence as Function2<Any?, Any?, Any?>, Unit, t)

            val background =
                androidx.compose.foundation.a_2.b(androidx.compose.foundation.layout.c_2.c, c.background, o1.m_2.a)
            // Each AnimatedLayer is reused unless t.h reports its value changed. The kinds are
            // exit 0, logo 1, title 2, subtitle 3.
            val exitChanged = t.h(exit)
            var exitLayer = t.K()
            if (exitChanged || exitLayer === empty) {
                // At exit progress 1, a gets 0 and f/g get 1.06.
                exitLayer = AnimatedLayer(exit, 0)
                t.f0(exitLayer)
            }
            val boxModifier = androidx.compose.ui.graphics.a_2.a(background, exitLayer as (o1.e0_2) -> Unit)

            // Outer box
            val contentAlignment = h1.c_2.j
            val boxPolicy = x.k_2.d(contentAlignment, false)
            val boxHash = t.T.hashCode()
            val boxLocals = t.l()
            val boxMaterialized = h1.a_2.c(boxModifier, t)
            val nodeFactory = f2.j_2.b
            // The same Y / k-or-i0 / v sequence is repeated below for the column and the wave box,
            // reusing nodeFactory and the f2.j_2 setters.
            t.Y()
            if (t.S) {
                t.k(nodeFactory)
            } else {
                t.i0()
            }
            val setMeasurePolicy = f2.j_2.f
            v0.b_2.v(setMeasurePolicy, boxPolicy, t)
            val setLocals = f2.j_2.e
            v0.b_2.v(setLocals, boxLocals, t)
            val setCompositeKeyHash = f2.j_2.g
            if (t.S || t.K() != boxHash) {
                a0.q_2.s(boxHash, t, boxHash, setCompositeKeyHash)
            }
            val setModifier = f2.j_2.d
            v0.b_2.v(setModifier, boxMaterialized, t)

            val logoChanged = t.h(logoAlpha)
            var logoLayer = t.K()
            if (logoChanged || logoLayer === empty) {
                logoLayer = AnimatedLayer(logoAlpha, 1)
                t.f0(logoLayer)
            }
            val logoBlock = logoLayer as (o1.e0_2) -> Unit
            val base = h1.o_2.a
            Components.logo(androidx.compose.ui.graphics.a_2.a(base, logoBlock), 0.8f, t, 48, 0)

            // Column with waveform and texts
            val horizontalAlignment = h1.c_2.s
            // The column passes 54 where the History row passes 0.
            val columnPolicy = x.o_2.a(x.h_2.d, horizontalAlignment, t, 54)
            val columnHash = t.T.hashCode()
            val columnLocals = t.l()
            val columnMaterialized = h1.a_2.c(base, t)
            t.Y()
            if (t.S) {
                t.k(nodeFactory)
            } else {
                t.i0()
            }
            v0.b_2.v(setMeasurePolicy, columnPolicy, t)
            v0.b_2.v(setLocals, columnLocals, t)
            if (t.S || t.K() != columnHash) {
                a0.q_2.s(columnHash, t, columnHash, setCompositeKeyHash)
            }
            v0.b_2.v(setModifier, columnMaterialized, t)

            // Waveform box
            val waveBoxPolicy = x.k_2.d(contentAlignment, false)
            val waveBoxHash = t.T.hashCode()
            val waveBoxLocals = t.l()
            val waveBoxMaterialized = h1.a_2.c(base, t)
            t.Y()
            if (t.S) {
                t.k(nodeFactory)
            } else {
                t.i0()
            }
            v0.b_2.v(setMeasurePolicy, waveBoxPolicy, t)
            v0.b_2.v(setLocals, waveBoxLocals, t)
            if (t.S || t.K() != waveBoxHash) {
                a0.q_2.s(waveBoxHash, t, waveBoxHash, setCompositeKeyHash)
            }
            v0.b_2.v(setModifier, waveBoxMaterialized, t)
            val waveModifier = androidx.compose.foundation.layout.c_2.h(base, 132f)
            // level and the bar values are read on every pass, so Waveform.draw always gets their
            // current numbers.
            val levelValue = (level.d() as Number).toFloat()
            val barLevels = bars.map { ((it as q.c_2).d() as Number).toFloat() }
            Waveform.draw(waveModifier, levelValue, barLevels, null, null, t, 6, 24)
            // Each p(true) pairs with one earlier Y(): this one with the wave box, then 424 with
            // the column and 425 with the outer box.
            t.p(true)

            x.b_2.c(androidx.compose.foundation.layout.c_2.d(base, 18f), t)
            val typographyLocal = AppTheme.LocalTypography
            val titleBase = (t.j(typographyLocal) as AppTypography).title
            val titleFontSize = m6.a_2.w(44)
            val titleLineHeight = m6.a_2.w(48)
            val titleStyle =
                q2.m0_2.a(titleBase, 0L, titleFontSize, null, null, m6.a_2.v(-1.2), titleLineHeight, null, 16646013)
            val titleColor = c.textPrimary
            val titleChanged = t.h(titleAlpha)
            var titleLayer = t.K()
            if (titleChanged || titleLayer === empty) {
                titleLayer = AnimatedLayer(titleAlpha, 2)
                t.f0(titleLayer)
            }
            s0.c1_2.b(
                "Fluent", androidx.compose.ui.graphics.a_2.a(base, titleLayer as (o1.e0_2) -> Unit), titleColor,
                0L, 0L, null, 0L, 0, false, 0, 0, titleStyle, t, 6, 0, 65528,
            )
            x.b_2.c(androidx.compose.foundation.layout.c_2.d(base, 6f), t)
            val bodyStyle = (t.j(typographyLocal) as AppTypography).body
            val subtitleColor = c.textSecondary
            val subtitleChanged = t.h(subtitleAlpha)
            var subtitleLayer = t.K()
            if (subtitleChanged || subtitleLayer === empty) {
                subtitleLayer = AnimatedLayer(subtitleAlpha, 3)
                t.f0(subtitleLayer)
            }
            s0.c1_2.b(
                "Speak. It\u2019s written.", androidx.compose.ui.graphics.a_2.a(base, subtitleLayer as (o1.e0_2) -> Unit),
                subtitleColor, 0L, 0L, null, 0L, 0, false, 0, 0, bodyStyle, t, 6, 0, 65528,
            )
            t.p(true)
            t.p(true)
        } else {
            t.Q()
        }
        val scope = t.r()
        if (scope != null) {
            // This passes the caller's changed, not dirty, together with the same onFinished.
            scope.d = a0.z0_2(changed, 12, onFinished)
        }
    }
}
