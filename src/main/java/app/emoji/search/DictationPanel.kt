/*
 * Builds the recent-dictations panel: a header of the given height with a close action, above a
 * scrolling list. The list's content is chosen once, during construction, from the ItemsContent
 * passed in. HistoryOff and NoDictations each yield a single message card. Items yields one
 * tappable row per dictation, with an expand arrow when the item is expandable. The arrow toggles
 * the row's text between two lines and all of it; a tap elsewhere on the row inserts the dictation.
 */
package app.emoji.search

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import dictation.HistoryOff
import app.correction.Items
import app.correction.ItemsContent
import dictation.NoDictations
import dimens.DimensionUtils
import widgets.KeyChordFactory

/**
 * headerHeight is used only as the header's height; the list fills the rest of the panel.
 */
class DictationPanel(
    context: Context,
    val style: KeyboardStyle,
    headerHeight: Int,
    content: ItemsContent,
    onClose: () -> Unit,
    val onPaste: (String) -> Unit
) : LinearLayout(context) {

    /**
     * Property initializers run in declaration order, so list is already built when the init block
     * below adds it to the scroll view.
     */
    val list: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)),
            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 4.0f)),
            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)),
            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f))
        )
    }

    init {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(style.colors.background)
        // The header gets no secondary button: both its label and its action are null.
        addView(
            KeyChordFactory.makeHeader(context, style, "Recent dictations", onClose, null, null),
            LayoutParams(LayoutParams.MATCH_PARENT, headerHeight)
        )
        val scrollView = ScrollView(context).apply {
            addView(list)
        }
        addView(
            scrollView,
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        )
        // HistoryOff and NoDictations are matched with ==, which is equality, while Items is
        // matched by type so that its items can be read.
        if (content == HistoryOff) {
            list.addView(makeMessageView(
                "History is off. Turn on \"Keep transcript history\" in Fluent's settings to see your last dictations here."
            ))
        } else if (content == NoDictations) {
            list.addView(makeMessageView(
                "No dictations yet. Your last 10 show up here after you dictate."
            ))
        } else if (content is Items) {
            for (item in content.items) {
                val colors = style.colors

                // Per-row expanded flag, kept by that row's expand handler between taps.
                var expanded = false
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = KeyChordFactory.roundedBackground(
                        KeyChordFactory.dpToPx(context, 12.0f),
                        colors.key
                    )
                    setPadding(
                        DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 12.0f)),
                        DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)),
                        DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 4.0f)),
                        DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f))
                    )
                }

                val text = TextView(context).apply {
                    this.text = item.text
                    textSize = 14f
                    // Text is collapsed to two lines with an ellipsis until the arrow expands it.
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(colors.text)
                }
                row.addView(
                    text,
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                )

                if (item.expandable) {
                    // Arrow that expands the truncated text
                    val btnText = "\u25be"
                    row.addView(
                        TextView(context).apply {
                            this.text = btnText
                            textSize = 16f
                            gravity = Gravity.CENTER
                            setTextColor(colors.toolbarIcon)
                            contentDescription = "Show the whole dictation"

                            // Because the arrow has its own click listener, its taps do not reach
                            // the row's listener. Collapsed shows two lines ending in an ellipsis;
                            // expanded has no line limit.
                            setOnClickListener {
                                expanded = !expanded
                                text.maxLines = if (expanded) Int.MAX_VALUE else 2
                                text.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
                                this.text = if (expanded) "\u25b4" else "\u25be"
                                contentDescription = if (expanded) "Show less" else "Show the whole dictation"
                            }
                        },
                        LayoutParams(
                            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 40.0f)),
                            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 40.0f))
                        )
                    )
                } else {
                    // Rows without an arrow get an 8dp-wide, 1px-tall spacer in its place.
                    row.addView(
                        View(context),
                        LayoutParams(
                            DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)),
                            1
                        )
                    )
                }

                // The spoken description uses item.preview rather than the full text.
                row.contentDescription = "Dictation: " + item.preview + ". Tap to insert."
                // Tapping elsewhere on the row hands only the item's text on.
                row.setOnClickListener {
                    row.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onPaste(item.text)
                }

                val params = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
                params.bottomMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f))
                row.setLayoutParams(params)

                list.addView(row)
            }
        }
    }

    /**
     * Message card matching the clipboard panel's note style. It sets its own layout params with a
     * 10dp bottom margin, so callers only need to call addView.
     */
    fun makeMessageView(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 14f
            setTextColor(style.colors.subText)
            setPadding(
                DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 12.0f)),
                DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 14.0f)),
                DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 12.0f)),
                DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 14.0f))
            )
            background = KeyChordFactory.roundedBackground(
                KeyChordFactory.dpToPx(context, 12.0f),
                ColorUtils.setAlphaComponent(style.colors.key, 200)
            )
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            params.bottomMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 10.0f))
            layoutParams = params
        }
    }
}
