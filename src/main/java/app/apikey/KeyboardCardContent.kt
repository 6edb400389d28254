/*
 * Builds the keyboard settings card as a two-kind composable lambda. The kind-0 instance draws a
 * SettingsRow whose subtitle depends on keyboardState.keyboardActive, and it passes a kind-1
 * instance, created with the same callback and state, as the row's content. The kind-1 instance
 * draws a "Choose" SecondaryButton that runs onClick and receives keyboardState.keyboardEnabled.
 * The two constructors take the same values and differ only in parameter order, and that order
 * alone sets the kind.
 */
package app.apikey

import app.correction.Permissions
import composition.rememberContent
import functions.Callback
import functions.Content3
import runtime.ComposerHandle
import ui.components.SecondaryButton
import ui.components.SettingsRow
import ui.layout.ColumnReceiver
import ui.layout.RowReceiver

/** Kind 0 is the keyboard card row, kind 1 its "Choose" button. */
class KeyboardCardContent : Content3 {
    val kind: Int
    val onClick: Callback
    val keyboardState: Permissions

    /**
     * Passing the callback first builds kind 1, the button content.
     */
    constructor(onClick: Callback, keyboardState: Permissions) {
        kind = 1
        this.onClick = onClick
        this.keyboardState = keyboardState
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> {
            p1 as ColumnReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                SettingsRow(
                    "Fluent keyboard", null,
                    if (keyboardState.keyboardActive) "In use. Switch keyboards with the keyboard button." else "Not in use right now",
                    null, null, false, null, rememberContent(879183641, KeyboardCardContent(onClick, keyboardState), composer), composer,
                    12582918, 122
                )
            } else {
                composer.skipToGroupEnd()
            }
        }
        else -> {
            p1 as RowReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                // When enabled, the button runs the same onClick that the row instance was given.
                SecondaryButton("Choose", onClick, null, keyboardState.keyboardEnabled, false, null, true, composer, 1572870, 52)
            } else {
                composer.skipToGroupEnd()
            }
        }
    }

    /**
     * Passing the permissions first builds kind 0, the settings row.
     */
    constructor(keyboardState: Permissions, onClick: Callback) {
        kind = 0
        this.keyboardState = keyboardState
        this.onClick = onClick
    }
}
