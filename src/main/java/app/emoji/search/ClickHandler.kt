/*
 * Handles clicks in four ways, chosen by variant, with the source view, owner and payload cast to
 * the types that branch needs. Variants 0 and 1 and the default give a keyboard-tap haptic and
 * pass the payload to the owner. Variant 2 flips a shared boolean and expands or collapses a text
 * view. The view passed to onClick is ignored, so a mismatched argument type throws
 * ClassCastException.
 */
package app.emoji.search

import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import words.Snippet

class ClickHandler(
    private val source: Any,
    private val owner: View,
    private val payload: Any,
    private val variant: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (variant) {
            0 -> {
                val button: View = source as ImageView
                val panel = owner as ClipboardPanel
                val action = payload as PanelAction
                button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                panel.onAction(action)
            }

            1 -> {
                val chip: View = source as TextView
                val row = owner as ChipRow
                val text = payload as String
                chip.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                row.onChipClick(text)
            }

            2 -> {
                val expanded = source as Ref.BooleanRef
                val body = owner as TextView
                val toggle = payload as TextView
                // The old value sets maxLines and the flipped value sets the rest, and the two
                // agree. For example, false becomes true, giving unlimited lines, no ellipsis and
                // the "Show less" label.
                val wasExpanded = expanded.element
                expanded.element = !wasExpanded
                body.maxLines = if (!wasExpanded) Int.MAX_VALUE else 2
                body.ellipsize = if (expanded.element) null else TextUtils.TruncateAt.END
                toggle.text = if (expanded.element) "\u25b4" else "\u25be"
                toggle.contentDescription = if (expanded.element) "Show less" else "Show the whole dictation"
            }

            else -> {
                val row: View = source as LinearLayout
                val list = owner as SnippetList
                val snippet = payload as Snippet
                row.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                list.onSnippetClick(snippet.text)
            }
        }
    }
}
