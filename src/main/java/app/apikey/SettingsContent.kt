/*
 * Draws the pieces of the switch settings as one composable lambda class that dispatches on kind.
 * All instances share one AppSettings snapshot and one onChange callback. The row kinds build a
 * child instance with a switch kind and hand it to rememberContent as the row's trailing content,
 * so the nested switch inherits the parent's settings and callback. Each switch kind reads a
 * single Boolean from AppSettings and passes it together with the shared onChange to
 * SettingsSwitch.
 */
package app.apikey

import app.fluent.store.AppSettings
import composition.rememberContent
import functions.ActionCallback
import functions.Content3
import icons.apps.appsIcon
import icons.history.historyIcon
import runtime.ComposerHandle
import ui.components.SettingsRow
import ui.components.SettingsSwitch
import ui.layout.ColumnReceiver
import ui.layout.RowReceiver

/**
 * Content of the switch settings. Kinds 0-2 and the default are switch rows bound to one setting each,
 * kinds 3 and 4 are the card rows that hold the switches of kinds 2 and 5.
 */
class SettingsContent(val settings: AppSettings, val onChange: ActionCallback, val kind: Int) :
    Content3 {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> {
            p1 as RowReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            // The body may be skipped only when changed and 0x11 equals 16 (bit 4 set, bit 0
            // clear). For example, 16 allows a skip, while 17 or 0 always runs the body.
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                // Kind 0 reflects hapticsEnabled.
                SettingsSwitch(settings.hapticsEnabled, onChange, false, composer, 0, 4)
            } else {
                composer.skipToGroupEnd()
            }
        }
        1 -> {
            p1 as RowReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                // Kind 1 reflects learnFromCorrections.
                SettingsSwitch(settings.learnFromCorrections, onChange, false, composer, 0, 4)
            } else {
                composer.skipToGroupEnd()
            }
        }
        2 -> {
            p1 as RowReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                // Kind 2 reflects keepTranscriptHistory and is the switch nested inside kind 3's
                // row.
                SettingsSwitch(settings.keepTranscriptHistory, onChange, false, composer, 0, 4)
            } else {
                composer.skipToGroupEnd()
            }
        }
        3 -> {
            p1 as ColumnReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                // Each row passes its own constant key to rememberContent, so the child content of
                // the two rows is kept in separate slots.
                SettingsRow(
                    "Keep transcript history", null, "Stored only on this phone", historyIcon(), null, false,
                    null, rememberContent(-406807791, SettingsContent(settings, onChange, 2), composer), composer, 12583302, 114
                )
            } else {
                composer.skipToGroupEnd()
            }
        }
        4 -> {
            p1 as ColumnReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                // The nested switch here is kind 5, which falls through to the default branch
                // below.
                SettingsRow(
                    "Match each app", null, "Adjust capitals and punctuation to where you're typing",
                    appsIcon(), null, false, null, rememberContent(484252672, SettingsContent(settings, onChange, 5), composer), composer,
                    12583302, 114
                )
            } else {
                composer.skipToGroupEnd()
            }
        }
        else -> {
            // The default branch handles kind 5, which kind 4 creates, and also any other kind
            // value not matched above.
            p1 as RowReceiver
            p2 as ComposerHandle
            p3 as Int
            if (p2.shouldExecute(p3 and 1, (p3 and 0x11) != 16)) {
                // This reflects styleEnabled with the same shared onChange.
                SettingsSwitch(settings.styleEnabled, onChange, false, p2, 0, 4)
            } else {
                p2.skipToGroupEnd()
            }
        }
    }
}
