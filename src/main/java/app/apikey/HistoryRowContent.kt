/*
 * Draws one of two settings-row parts, chosen by which constructor built the instance. Kind 0 lays
 * out the History title above a summary line. Kind 1 shows a check icon when enabled, or otherwise
 * an Allow button that forwards the stored action. payload holds the list for kind 0 and the
 * action for kind 1, and invoke casts it back according to kind.
 */
package app.apikey

import app.layout.Components
import app.settings.AppColors
import app.settings.AppTheme
import app.settings.AppTypography

/**
 * Content of the History settings row: kind 0 shows the title with the transcript count,
 * kind 1 shows the "Allow" action, or a check icon once allowed.
 */
class HistoryRowContent : (Any?, Any?, Any?) -> Any? {
    @JvmField val kind: Int
    @JvmField val colors: AppColors
    @JvmField val enabled: Boolean
    @JvmField val payload: Any // kind 0: transcript list; kind 1: allow action

    constructor(colors: AppColors, enabled: Boolean, entries: List<*>) {
        kind = 0
        this.colors = colors
        this.enabled = enabled
        payload = entries
    }

    /**
     * The two overloads are told apart by argument types: a List as the third argument selects
     * kind 0, and a function as the third argument selects kind 1.
     */
    constructor(enabled: Boolean, colors: AppColors, onAllow: () -> Unit) {
        kind = 1
        this.enabled = enabled
        this.colors = colors
        payload = onAllow
    }

    /**
     * Any kind other than 0 takes the kind 1 path below, so payload must then hold a function or
     * the cast fails.
     */
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        if (kind == 0) {
            val entries = payload as List<*>
            val composer = composerArg as v0.r_2
            val changed = changedArg as Int
            // When composer.N returns false, only composer.Q runs and nothing is laid out.
            if (composer.N(changed and 1, changed and 0x11 != 16)) {
                val modifier = androidx.compose.foundation.layout.b_2.i(h1.o_2.a, 4f, 0f, 0f, 14f, 6)
                val measurePolicy = x.o_2.a(x.h_2.c, h1.c_2.r, composer, 0)
                val compositeKeyHash = composer.T.hashCode()
                val localMap = composer.l()
                val materialized = h1.a_2.c(modifier, composer)
                val nodeFactory = f2.j_2.b
                // The node opened here holds both texts and is closed by composer.p(true) after
                // the summary.
                composer.Y()
                if (composer.S) {
                    composer.k(nodeFactory)
                } else {
                    composer.i0()
                }
                v0.b_2.v(f2.j_2.f, measurePolicy, composer)
                v0.b_2.v(f2.j_2.e, localMap, composer)
                val setCompositeKeyHash = f2.j_2.g
                if (composer.S || composer.K() != compositeKeyHash) {
                    a0.q_2.s(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                }
                v0.b_2.v(f2.j_2.d, materialized, composer)
                val typographyLocal = AppTheme.LocalTypography
                val titleStyle = (composer.j(typographyLocal) as AppTypography).title
                s0.c1_2.b(
                    "History", null, colors.textPrimary, 0L, 0L, null, 0L, 0, false, 0, 0,
                    titleStyle, composer, 6, 0, 65530,
                )
                // A disabled row reads Off whatever the count. Otherwise 1 entry gives 1
                // transcript, while 0 or 3 entries give 0 transcripts or 3 transcripts.
                val summary =
                    if (!enabled) "Off"
                    else if (entries.size == 1) "1 transcript"
                    else "${entries.size} transcripts"
                val captionStyle = (composer.j(typographyLocal) as AppTypography).caption
                s0.c1_2.b(
                    summary, null, colors.textSecondary, 0L, 0L, null, 0L, 0, false, 0, 0,
                    captionStyle, composer, 0, 0, 65530,
                )
                composer.p(true)
            } else {
                composer.Q()
            }
            return Unit
        }
        val onToggle = payload as () -> Unit
        val composer = composerArg as v0.r_2
        val changed = changedArg as Int
        if (composer.N(changed and 1, changed and 0x11 != 16)) {
            // Each branch starts with composer.V taking its own number and ends with
            // composer.p(false), so the two branches are bracketed differently.
            if (enabled) {
                composer.V(38089815)
                val icon = m6.a_2.p()
                val tint = colors.accent
                // The check icon carries the description Allowed and the accent tint.
                s0.f0_2.b(
                    icon,
                    "Allowed",
                    androidx.compose.foundation.layout.c_2.h(h1.o_2.a, 22f),
                    tint,
                    composer,
                    432,
                    0,
                )
                composer.p(false)
            } else {
                composer.V(38195649)
                Components.actionButton(
                    "Allow", // label
                    onToggle, // onClick
                    null,
                    false,
                    false,
                    null,
                    true,
                    composer,
                    1572870,
                    60,
                )
                composer.p(false)
            }
        } else {
            composer.Q()
        }
        return Unit
    }
}
