/*
 * Builds the shared header row and rounded backgrounds for the clipboard and recent-dictations
 * keyboard panels out of plain Android views. makeHeader lays out a horizontal LinearLayout: a
 * back glyph that calls onClose, a title that takes the leftover width, and, when both a label and
 * an action are given, a pill button that calls the action. Every size is converted with dpToPx
 * and rounded to whole pixels. Every colour comes from the KeyboardStyle passed in.
 */
package widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.emoji.search.GlyphView
import app.emoji.search.IconType
import app.emoji.search.KeyboardStyle
import kotlin.math.roundToInt

/** Shared pieces of the clipboard and recent-dictations panels. */
object KeyChordFactory {
    /**
     * Delegates to app.emoji.search.dpToPx. The result is a Float, so each caller here rounds it
     * with roundToInt before using it as a pixel size.
     */
    fun dpToPx(context: Context, dp: Float): Float = app.emoji.search.dpToPx(context, dp)

    /**
     * A solid rectangle with all four corners rounded by radiusPx, which is already in pixels.
     */
    fun roundedBackground(radiusPx: Float, color: Int): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusPx
    }

    /** A panel header: back glyph that closes the panel, the title, and an optional action pill. */
    fun makeHeader(
        context: Context,
        style: KeyboardStyle,
        title: String,
        onClose: () -> Unit,
        actionLabel: String?,
        action: (() -> Unit)?,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The back glyph is 44 dp wide, fills the header's height and sits 4 dp in from the left
        // edge. Its circle uses the key colour.
        addView(
            GlyphView(style, context, IconType.BACK, "Back to the keyboard").apply {
                circle = style.colors.key
                setOnClickListener { onClose() }
            },
            LinearLayout.LayoutParams(dpToPx(context, 44f).roundToInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                .apply { leftMargin = dpToPx(context, 4f).roundToInt() },
        )
        // A width of 0 with weight 1 gives the title all the width left over, which pushes the
        // action pill to the right edge.
        addView(
            TextView(context).apply {
                text = title
                textSize = 16f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(style.colors.text)
                setPadding(dpToPx(context, 8f).roundToInt(), 0, 0, 0)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        // Both the label and the callback must be non-null. If either is null, no pill is added
        // and the title runs to the end.
        if (actionLabel != null && action != null) {
            addView(
                TextView(context).apply {
                    text = actionLabel
                    textSize = 13f
                    setTextColor(style.colors.onAccentKey)
                    background = roundedBackground(dpToPx(context, 14f), style.colors.function)
                    // 12 dp of padding left and right and 6 dp top and bottom, rounded separately.
                    val h = dpToPx(context, 12f).roundToInt()
                    val v = dpToPx(context, 6f).roundToInt()
                    setPadding(h, v, h, v)
                    setOnClickListener { action() }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { rightMargin = dpToPx(context, 8f).roundToInt() },
            )
        }
    }
}
