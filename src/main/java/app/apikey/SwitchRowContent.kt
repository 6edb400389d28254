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
        val p1 = p2 as ComposerHandle
        val intRef = p3 as Int
        if (p1.shouldExecute(intRef and 1, (intRef and 0x11) != 16)) {
            // changed is called on every run, so this slot keeps its position whether or not the
            // wrapper is rebuilt.
            val changed = p1.changed(onToggle)
            var remembered = p1.rememberedValue()
            // Wrap the callback once and keep it until the callback changes.
            if (changed || remembered === RememberSentinel.EMPTY) {
                remembered = CallbackAdapter(onToggle, 3)
                p1.updateRememberedValue(remembered)
            }
            val onChange = remembered as ActionCallback
            SettingsSwitch(checked, onChange, false, p1, 0, 4)
        } else {
            p1.skipToGroupEnd()
        }
        return Unit
    }
}
