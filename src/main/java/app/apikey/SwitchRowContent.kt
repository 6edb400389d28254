/*
 * Draws row trailing content that shows a SettingsSwitch for checked. It adapts the plain onToggle
 * callback into the ActionCallback the switch expects. The adapter is stored in the composer's
 * remembered slot and rebuilt only on first composition or when the composer reports that onToggle
 * changed.
 */
package app.apikey

import adapters.CallbackAdapter
import functions.ActionCallback
import functions.Callback
import functions.Content3
import runtime.ComposerHandle
import runtime.RememberSentinel
import ui.components.SettingsSwitch
import ui.layout.RowReceiver

class SwitchRowContent(val checked: Boolean, val onToggle: Callback) :
    Content3 {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        p1 as RowReceiver
        val composer = p2 as ComposerHandle
        val changed = p3 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            val toggleChanged = composer.changed(onToggle)
            var remembered = composer.rememberedValue()
            // Wrap the callback once and keep it until the callback changes.
            if (toggleChanged || remembered === RememberSentinel.EMPTY) {
                remembered = CallbackAdapter(onToggle, 3)
                composer.updateRememberedValue(remembered)
            }
            val onChange = remembered as ActionCallback
            SettingsSwitch(checked, onChange, false, composer, 0, 4)
        } else {
            // On a skip the previously drawn switch stays, along with the adapter it received.
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
