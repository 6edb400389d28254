/*
 * Commits a string through the keyboard service's current input connection, then runs follow-up
 * steps picked by kind: 0 only commits, 2 also adds the text to the emoji index and clears
 * composing and the last correction, and any other kind clears composing, hides the panel and
 * updates auto-shift and suggestions.
 */
package app.emoji.search

import com.pelvora.fluent.keyboard.FluentKeyboardService

class CommitTextAction(
    private val service: FluentKeyboardService,
    private val kind: Int,
) : (String) -> Unit {
    override fun invoke(text: String) {
        when (kind) {
            0 -> {
                // The ?. call does nothing when no input connection is attached.
                service.currentInputConnection?.commitText(text, 1)
            }
            // Kind 1 runs the same steps as the else branch.
            1 -> {
                service.currentInputConnection?.commitText(text, 1)
                service.composing = false
                service.hidePanel()
                service.updateAutoShift()
                service.refreshSuggestions()
            }
            2 -> {
                service.currentInputConnection?.commitText(text, 1)
                ClipboardManagerHelper.addToEmojiIndex(service, text)
                service.composing = false
                service.lastCorrection = null
            }
            else -> {
                service.currentInputConnection?.commitText(text, 1)
                service.composing = false
                service.hidePanel()
                service.updateAutoShift()
                service.refreshSuggestions()
            }
        }
    }
}
