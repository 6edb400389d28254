/*
 * Builds the splash layout: an outer box filled with the theme background, holding the logo and a
 * column with a waveform, the title and the subtitle. Seven animated values, one of them the
 * four-entry bar list, are created once and read back on each pass. An IntroSequence receives all
 * of them plus onFinished, while render only reads them to size the waveform and feed the
 * AnimatedLayer blocks. Every slot is read with composer.K in a fixed sequence, so the order of
 * these reads must stay the same across passes.
 */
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

    /**
     * changed carries the caller's bits. It is combined into dirty for the checks below, but the
     * restart at the end stores the unmodified changed.
     */
    @JvmStatic
    fun render(
        onFinished: () -> Unit,
        composer: v0.r_2,
        changed: Int,
    ) {
        composer.W(-451450497)
        // Bit value 4 is set when composer.h(onFinished) is true, otherwise 2. Either is ORed into
        // the caller's changed bits.
        val dirty = changed or (if (composer.h(onFinished)) 4 else 2)
        // With changed 0, dirty is 4 when composer.h(onFinished) is true, which makes dirty and 3
        // equal 0 and the second argument true. Otherwise dirty is 2, which makes that argument
        // false.
        if (composer.N(dirty and 1, dirty and 3 != 2)) {
            val colors = composer.j(AppTheme.LocalColors) as AppColors
            val empty = v0.n_2.a

            // Each slot below reuses what composer.K returns. A new value is built and stored
            // through composer.f0 only when K returns the sentinel empty. The logo, level, title,
            // subtitle and exit values start at 0f and the offset at 0.4f.
            var rememberedLogo = composer.K()
            if (rememberedLogo === empty) {
                rememberedLogo = q.d_2.a(0f)
                composer.f0(rememberedLogo)
            }
            val logoAlpha = rememberedLogo as q.c_2

            var rememberedOffset = composer.K()
            if (rememberedOffset === empty) {
                rememberedOffset = q.d_2.a(0.4f)
                composer.f0(rememberedOffset)
            }
            val offsetY = rememberedOffset as q.c_2

            var rememberedLevel = composer.K()
            if (rememberedLevel === empty) {
                rememberedLevel = q.d_2.a(0f)
                composer.f0(rememberedLevel)
            }
            val level = rememberedLevel as q.c_2

            // The bar list is filled with four values at 0f on the first pass only, so Waveform
            // gets four levels in index order.
            var rememberedBars = composer.K()
            if (rememberedBars === empty) {
                val created = ArrayList<Any?>(4)
                rememberedBars = created
                for (index in 0 until 4) {
                    created.add(q.d_2.a(0f))
                }
                composer.f0(rememberedBars)
            }
            val bars = rememberedBars as List<*>

            var rememberedTitle = composer.K()
            if (rememberedTitle === empty) {
                rememberedTitle = q.d_2.a(0f)
                composer.f0(rememberedTitle)
            }
            val titleAlpha = rememberedTitle as q.c_2

            var rememberedSubtitle = composer.K()
            if (rememberedSubtitle === empty) {
                rememberedSubtitle = q.d_2.a(0f)
                composer.f0(rememberedSubtitle)
            }
            val subtitleAlpha = rememberedSubtitle as q.c_2

            var rememberedExit = composer.K()
            if (rememberedExit === empty) {
                rememberedExit = q.d_2.a(0f)
                composer.f0(rememberedExit)
            }
            val exit = rememberedExit as q.c_2

            // All changed() calls must run, so the checks are not short-circuited.
            val invalid =
                ((dirty and 0xe) == 4) or
                    (
                        composer.h(logoAlpha) or
                            composer.h(offsetY) or
                            composer.h(level) or
                            composer.h(bars) or
                            composer.h(titleAlpha) or
                            composer.h(subtitleAlpha) or
                            composer.h(exit)
                    )
            // The sequence is rebuilt when invalid is true or no sequence is stored yet. (dirty
            // and 0xe) == 4 holds only with bit value 4 set and bit values 2 and 8 clear. For
            // example, changed 0 with composer.h(onFinished) true gives dirty 4.
            var sequence = composer.K()
            if (invalid || sequence === empty) {
                sequence =
                    IntroSequence(bars, exit, onFinished, logoAlpha, offsetY, level, titleAlpha, subtitleAlpha, null)
                composer.f0(sequence)
            }
            // The stored sequence, whether rebuilt above or not, is handed to v0.b_2.f together
            // with Unit on every pass that gets this far.
            v0.b_2.f(sequence as Function2<Any?, Any?, Any?>, Unit, composer)

            val background =
                androidx.compose.foundation.a_2.b(androidx.compose.foundation.layout.c_2.c, colors.background, o1.m_2.a)
            // Each AnimatedLayer is reused unless composer.h reports its value changed. The kinds
            // are exit 0, logo 1, title 2, subtitle 3.
            val exitChanged = composer.h(exit)
            var exitLayer = composer.K()
            if (exitChanged || exitLayer === empty) {
                exitLayer = AnimatedLayer(exit, 0)
                composer.f0(exitLayer)
            }
            // The exit block goes on the outermost box modifier, so its kind 0 values reach the
            // box that holds the logo, the waveform and the texts.
            val boxModifier = androidx.compose.ui.graphics.a_2.a(background, exitLayer as (o1.e0_2) -> Unit)

            // Outer box
            val contentAlignment = h1.c_2.j
            val boxPolicy = x.k_2.d(contentAlignment, false)
            val boxHash = composer.T.hashCode()
            val boxLocals = composer.l()
            val boxMaterialized = h1.a_2.c(boxModifier, composer)
            val nodeFactory = f2.j_2.b
            // Each node is opened with composer.Y. It is created from nodeFactory when composer.S
            // is true and reused through composer.i0 otherwise, then given policy, locals, key
            // hash and modifier in that order. The matching composer.p(true) calls come later.
            composer.Y()
            if (composer.S) {
                composer.k(nodeFactory)
            } else {
                composer.i0()
            }
            val setMeasurePolicy = f2.j_2.f
            v0.b_2.v(setMeasurePolicy, boxPolicy, composer)
            val setLocals = f2.j_2.e
            v0.b_2.v(setLocals, boxLocals, composer)
            val setCompositeKeyHash = f2.j_2.g
            // The key hash is written when the node is created or when the stored value differs
            // from boxHash, and is skipped otherwise.
            if (composer.S || composer.K() != boxHash) {
                a0.q_2.s(boxHash, composer, boxHash, setCompositeKeyHash)
            }
            val setModifier = f2.j_2.d
            v0.b_2.v(setModifier, boxMaterialized, composer)

            val logoChanged = composer.h(logoAlpha)
            var logoLayer = composer.K()
            if (logoChanged || logoLayer === empty) {
                logoLayer = AnimatedLayer(logoAlpha, 1)
                composer.f0(logoLayer)
            }
            val logoBlock = logoLayer as (o1.e0_2) -> Unit
            val base = h1.o_2.a
            // The logo sits in the outer box before the column, with 0.8f as its second argument
            // and the kind 1 block reading logoAlpha.
            Components.logo(androidx.compose.ui.graphics.a_2.a(base, logoBlock), 0.8f, composer, 48, 0)

            // Column with waveform and texts
            val horizontalAlignment = h1.c_2.s
            val columnPolicy = x.o_2.a(x.h_2.d, horizontalAlignment, composer, 54)
            val columnHash = composer.T.hashCode()
            val columnLocals = composer.l()
            val columnMaterialized = h1.a_2.c(base, composer)
            composer.Y()
            if (composer.S) {
                composer.k(nodeFactory)
            } else {
                composer.i0()
            }
            v0.b_2.v(setMeasurePolicy, columnPolicy, composer)
            v0.b_2.v(setLocals, columnLocals, composer)
            if (composer.S || composer.K() != columnHash) {
                a0.q_2.s(columnHash, composer, columnHash, setCompositeKeyHash)
            }
            v0.b_2.v(setModifier, columnMaterialized, composer)

            // Waveform box
            val waveBoxPolicy = x.k_2.d(contentAlignment, false)
            val waveBoxHash = composer.T.hashCode()
            val waveBoxLocals = composer.l()
            val waveBoxMaterialized = h1.a_2.c(base, composer)
            composer.Y()
            if (composer.S) {
                composer.k(nodeFactory)
            } else {
                composer.i0()
            }
            v0.b_2.v(setMeasurePolicy, waveBoxPolicy, composer)
            v0.b_2.v(setLocals, waveBoxLocals, composer)
            if (composer.S || composer.K() != waveBoxHash) {
                a0.q_2.s(waveBoxHash, composer, waveBoxHash, setCompositeKeyHash)
            }
            v0.b_2.v(setModifier, waveBoxMaterialized, composer)
            val waveModifier = androidx.compose.foundation.layout.c_2.h(base, 132f)
            // offsetY gets no layer here. Only level and the bar values reach drawing; they are
            // read into floats on each pass, and the bar values keep their list order.
            val levelValue = (level.d() as Number).toFloat()
            val barLevels = bars.map { ((it as q.c_2).d() as Number).toFloat() }
            Waveform.draw(waveModifier, levelValue, barLevels, null, null, composer, 6, 24)
            // Closes the waveform box opened just above. The two p(true) calls at the end close
            // the column and then the outer box.
            composer.p(true)

            x.b_2.c(androidx.compose.foundation.layout.c_2.d(base, 18f), composer)
            val typographyLocal = AppTheme.LocalTypography
            val titleBase = (composer.j(typographyLocal) as AppTypography).title
            val titleFontSize = m6.a_2.w(44)
            val titleLineHeight = m6.a_2.w(48)
            // The font size 44 and line height 48 go through m6.a_2.w, and -1.2 goes through
            // m6.a_2.v, all layered over the theme title style.
            val titleStyle =
                q2.m0_2.a(titleBase, 0L, titleFontSize, null, null, m6.a_2.v(-1.2), titleLineHeight, null, 16646013)
            val titleColor = colors.textPrimary
            val titleChanged = composer.h(titleAlpha)
            var titleLayer = composer.K()
            if (titleChanged || titleLayer === empty) {
                titleLayer = AnimatedLayer(titleAlpha, 2)
                composer.f0(titleLayer)
            }
            s0.c1_2.b(
                "Fluent", androidx.compose.ui.graphics.a_2.a(base, titleLayer as (o1.e0_2) -> Unit), titleColor,
                0L, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 6, 0, 65528,
            )
            x.b_2.c(androidx.compose.foundation.layout.c_2.d(base, 6f), composer)
            val bodyStyle = (composer.j(typographyLocal) as AppTypography).body
            val subtitleColor = colors.textSecondary
            val subtitleChanged = composer.h(subtitleAlpha)
            var subtitleLayer = composer.K()
            if (subtitleChanged || subtitleLayer === empty) {
                subtitleLayer = AnimatedLayer(subtitleAlpha, 3)
                composer.f0(subtitleLayer)
            }
            // The subtitle uses the body style and the kind 3 block, which passes (1 - alpha) * 20
            // to s where the title's kind 2 block uses 28.
            s0.c1_2.b(
                "Speak. It\u2019s written.", androidx.compose.ui.graphics.a_2.a(base, subtitleLayer as (o1.e0_2) -> Unit),
                subtitleColor, 0L, 0L, null, 0L, 0, false, 0, 0, bodyStyle, composer, 6, 0, 65528,
            )
            composer.p(true)
            composer.p(true)
        } else {
            composer.Q()
        }
        val scope = composer.r()
        if (scope != null) {
            // When composer.r returns a scope, its d is set to an a0.z0_2 built from the original
            // changed and onFinished, not from dirty.
            scope.d = a0.z0_2(changed, 12, onFinished)
        }
    }
}
