/*
 * Renders a single action button whose label depends on changeMode and which forwards onClick.
 */
package app.apikey

import app.layout.Components

/** "Choose"/"Change" action content of a settings row. */
class ChooseRow(
    @JvmField val changeMode: Boolean,
    @JvmField val onClick: () -> Unit,
    @JvmField val firstFlag: Boolean,
    @JvmField val secondFlag: Boolean,
) : (x.y0_2, v0.r_2, Int) -> Unit {
    override fun invoke(scope: x.y0_2, composer: v0.r_2, changed: Int) {
        // When composer.N returns false, nothing is drawn and composer.Q runs instead.
        if (composer.N(changed and 1, changed and 0x11 != 16)) {
            val label = if (changeMode) "Change" else "Choose"
            // The button is enabled only when both flags are true, so one false flag disables it.
            val enabled = firstFlag && secondFlag
            Components.actionButton(
                label, // label
                onClick, // onClick
                null,
                enabled, // enabled
                false,
                null,
                true,
                composer,
                1572864,
                52,
            )
        } else {
            composer.Q()
        }
    }
}
