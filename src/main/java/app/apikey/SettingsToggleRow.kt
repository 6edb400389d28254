/*
 * Draws a ToggleSwitch that is on only when settings.featureEnabled and enabled are both true. Its
 * change handler is a ToggleChangeHandler built from checked, onClick and onChange, and it is
 * rebuilt only when one of those changes or on the first pass.
 */
package app.apikey

import app.fluent.store.AppSettings
import app.ui.ToggleSwitch

class SettingsToggleRow(
    val settings: AppSettings,
    val enabled: Boolean,
    val checked: Boolean,
    val onClick: j8.a_2,
    val onChange: j8.c_2,
) : j8.f_2 {
    override fun a(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as x.y0_2
        val composer = p2 as v0.r_2
        val changed = p3 as Int
        var isOn = false
        if (composer.N(changed and 1, changed and 0x11 != 16)) {
            // checked does not affect isOn; it only feeds the handler. So the switch shows off
            // whenever the feature is disabled, whatever checked holds.
            if (settings.featureEnabled && enabled) {
                isOn = true
            }
            // Each or evaluates both sides, so all three inputs are checked on every pass.
            val changedChecked = composer.g(checked)
            val changedClick = changedChecked or composer.f(onClick)
            val changedAny = changedClick or composer.f(onChange)
            var value = composer.K()
            if (changedAny || value == v0.n_2.a) {
                value = ToggleChangeHandler(checked, onClick, onChange)
                composer.f0(value)
            }
            ToggleSwitch(isOn, value as j8.c_2, enabled, composer, 0, 0)
        } else {
            composer.Q()
        }
        return v7.y_2.a
    }
}
