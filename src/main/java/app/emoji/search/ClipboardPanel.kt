/*
 * Builds the keyboard's clipboard panel: a fixed-height header with close and Clear actions sits
 * above a vertically scrolling list. The init block lays out the header and scroll view, then
 * calls refresh. Each refresh empties the list and rebuilds it from scratch. It first adds either
 * a note asking for media permission or a strip of recent screenshot thumbnails, then the pruned
 * clipboard history in two columns. Taps run listener lambdas that act on this panel's history and
 * the callbacks it was given.
 */
package app.emoji.search

import android.content.ContentUris
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Size
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.pelvora.fluent.keyboard.FluentKeyboardService
import dimens.DimensionUtils
import widgets.KeyChordFactory

/**
 * The height parameter sizes only the header row; the list below takes whatever vertical space
 * remains.
 */
class ClipboardPanel(
    context: FluentKeyboardService,
    val style: KeyboardStyle,
    height: Int,
    val history: ClipboardHistory,
    onClose: () -> Unit,
    val onPaste: (String) -> Unit,
    val onPasteScreenshot: (Screenshot) -> Unit,
    val onOpenApp: () -> Unit
) : LinearLayout(context) {
    /**
     * Vertical container that refresh empties and refills; it lives inside the ScrollView, so only
     * the entries scroll while the header stays put.
     */
    val listLayout: LinearLayout

    companion object {
        @JvmStatic
        fun makeActionButton(panel: ClipboardPanel, colors: KeyboardColors, label: String, callback: () -> Unit): TextView {
            val textView = TextView(panel.context)
            textView.setText(label)
            textView.setTextSize(13.0f)
            textView.setTextColor(colors.onAccentKey)
            textView.setBackground(KeyChordFactory.roundedBackground(KeyChordFactory.dpToPx(textView.context, 14.0f), colors.function))
            // Padding is 10dp left and right and 5dp top and bottom, each converted with dpToPx
            // and then DimensionUtils.toPixels.
            textView.setPadding(DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 10.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 5.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 10.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 5.0f)))
            textView.setOnClickListener { callback() }
            return textView
        }
    }

    init {
        // listLayout must exist before it is put into the scroll view and before refresh runs at
        // the end of this block.
        this.listLayout = LinearLayout(context)
        this.listLayout.setOrientation(LinearLayout.VERTICAL)
        this.listLayout.setPadding(DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 4.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f)))
        setOrientation(LinearLayout.VERTICAL)
        setBackgroundColor(style.colors.background)
        // The header spans the full width at the given height; its Clear button removes the
        // unpinned entries, saving before the panel refreshes.
        addView(
            KeyChordFactory.makeHeader(context, style, "Clipboard", onClose, "Clear") {
                history.items.removeAll { !it.pinned }
                history.save()
                refresh()
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        )
        val scroll = ScrollView(context)
        scroll.addView(this.listLayout)
        // Height 0 with weight 1 makes the scroll view fill all the space left below the header.
        addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f))
        refresh()
    }

    /**
     * Builds a muted message card with a 10dp bottom margin; the tap listener is attached only
     * when onClick is non-null.
     */
    fun makeNoteView(text: String, onClick: (() -> Unit)?): TextView {
        val textView = TextView(context)
        textView.setText(text)
        textView.setTextSize(14.0f)
        textView.setTextColor(style.colors.subText)
        textView.setPadding(DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 12.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 14.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 12.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 14.0f)))
        textView.setBackground(KeyChordFactory.roundedBackground(KeyChordFactory.dpToPx(textView.context, 12.0f), ColorUtils.setAlphaComponent(style.colors.key, 200)))
        if (onClick != null) {
            textView.setOnClickListener { onClick() }
        }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 10.0f))
        textView.setLayoutParams(params)
        return textView
    }

    fun refresh() {
        this.listLayout.removeAllViews()
        val colors = style.colors

        // Any result but PERMISSION_GRANTED is treated as not granted, so the note appears
        // only when both READ_MEDIA_IMAGES and READ_MEDIA_VISUAL_USER_SELECTED are missing; either
        // one is enough to show screenshots.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") != PackageManager.PERMISSION_GRANTED) {
            // Tapping this note opens the app.
            listLayout.addView(makeNoteView("Want recent screenshots here? Turn on \"Screenshots in clipboard\" in Fluent's settings.") { onOpenApp() })
        } else {
            // Screenshots from the last hour, newest first, at most six; query failures leave the list as it is
            val screenshots: List<Screenshot> = if (ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") != PackageManager.PERMISSION_GRANTED) {
                emptyList()
            } else {
                val recent = ArrayList<Screenshot>()
                runCatching {
                    // date_added is stored in seconds, so the cutoff is one hour (3,600,000 ms)
                    // before now, divided by 1000. For example, now = 7,200,000 ms gives a cutoff
                    // of 3600. A row matches if its relative_path contains Screenshots or its
                    // bucket is named exactly Screenshots.
                    context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id", "date_added", "_display_name"), "date_added >= ? AND (relative_path LIKE ? OR bucket_display_name = ?)", arrayOf((((System.currentTimeMillis() - 3600000L) / 1000).toString()), "%Screenshots%", "Screenshots"), "date_added DESC")?.use { cursor ->
                        while (cursor.moveToNext() && recent.size < 6) {
                            val id = cursor.getLong(0)
                            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                            // The seconds value is multiplied back to milliseconds, and a null
                            // display name becomes an empty string.
                            recent.add(Screenshot(uri, cursor.getLong(1) * 1000, cursor.getString(2) ?: ""))
                        }
                    }
                }
                // If the query throws, runCatching swallows the error and whatever rows were
                // already collected are shown. If the cursor is null, the list stays empty.
                recent
            }
            if (!screenshots.isEmpty()) {
                val textView = TextView(context)
                textView.setText("Recent screenshots")
                textView.setTextSize(13.0f)
                textView.setTextColor(colors.subText)
                textView.setPadding(DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 4.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 6.0f)), 0, DimensionUtils.toPixels(KeyChordFactory.dpToPx(textView.context, 6.0f)))
                listLayout.addView(textView)
                val row = LinearLayout(context)
                row.setOrientation(LinearLayout.HORIZONTAL)
                // One 96dp size serves both as the requested thumbnail resolution and as the
                // square tile size.
                val thumbPx = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 96.0f))
                for (shot in screenshots) {
                    val thumbView = ImageView(context)
                    thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                    // Clipping to the outline trims the bitmap to the rounded background's
                    // corners.
                    thumbView.setClipToOutline(true)
                    thumbView.setBackground(KeyChordFactory.roundedBackground(KeyChordFactory.dpToPx(thumbView.context, 10.0f), colors.key))
                    thumbView.setContentDescription("Screenshot, tap to paste")
                    // If thumbnail loading fails, thumb is null and the tile shows only its
                    // rounded background, though it can still be tapped.
                    val thumb = runCatching {
                        thumbView.context.getContentResolver().loadThumbnail(shot.uri, Size(thumbPx, thumbPx), null)
                    }.getOrNull()
                    if (thumb != null) {
                        thumbView.setImageBitmap(thumb)
                    }
                    thumbView.setOnClickListener {
                        thumbView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        onPasteScreenshot(shot)
                    }

                    val params = LinearLayout.LayoutParams(thumbPx, thumbPx)
                    params.rightMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f))
                    row.addView(thumbView, params)
                }
                // A horizontal scroller lets up to six 96dp tiles overflow the panel's width.
                val scrollView = HorizontalScrollView(context)
                scrollView.setHorizontalScrollBarEnabled(false)
                scrollView.addView(row)
                val stripParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                stripParams.bottomMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 10.0f))
                listLayout.addView(scrollView, stripParams)
            }
        }
        // Pruning runs before items is read, so expired entries are never drawn.
        history.prune()
        val items = history.items.sortedWith(compareByDescending<Clip> { it.pinned }.thenByDescending { it.at })
        // With no history entries, a note is shown and the method returns; a screenshot strip
        // added above stays in place.
        if (items.isEmpty()) {
            listLayout.addView(makeNoteView("Text you copy shows up here for an hour. Long-press an item to pin it so it stays.", null))
            return
        }
        // Two entries per line
        for (lineItems in items.chunked(2)) {
            // chunked(2) splits five entries into lines of 2, 2 and 1.
            val line = LinearLayout(context)
            line.setOrientation(LinearLayout.HORIZONTAL)
            lineItems.forEachIndexed { col, item ->
                val entryView = LinearLayout(context)
                entryView.setOrientation(LinearLayout.VERTICAL)
                entryView.setBackground(KeyChordFactory.roundedBackground(KeyChordFactory.dpToPx(entryView.context, 12.0f), colors.key))
                entryView.setPadding(DimensionUtils.toPixels(KeyChordFactory.dpToPx(entryView.context, 12.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(entryView.context, 10.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(entryView.context, 12.0f)), DimensionUtils.toPixels(KeyChordFactory.dpToPx(entryView.context, 10.0f)))
                val textItem = TextView(context)
                textItem.setText((if (item.pinned) "\uD83D\uDCCC " else "") + item.text)
                textItem.setTextSize(14.0f)
                // Long text is cut to four lines, ending with an ellipsis.
                textItem.setMaxLines(4)
                textItem.setEllipsize(TextUtils.TruncateAt.END)
                textItem.setTextColor(colors.text)
                entryView.addView(textItem)
                // Pin and delete buttons, hidden until the entry is long-pressed
                val buttonsRow = LinearLayout(context)
                buttonsRow.setOrientation(LinearLayout.HORIZONTAL)
                // GONE, so the hidden row takes no space in the card.
                buttonsRow.setVisibility(View.GONE)
                buttonsRow.setPadding(0, DimensionUtils.toPixels(KeyChordFactory.dpToPx(buttonsRow.context, 8.0f)), 0, 0)
                // The label reflects the pin state as of this refresh.
                buttonsRow.addView(makeActionButton(this, colors, if (item.pinned) "Unpin" else "Pin") {
                    // The lookup is by id because the list may have changed since the row was
                    // drawn. Resetting at restarts the one-hour expiry.
                    val i = history.items.indexOfFirst { it.id == item.id }
                    if (i >= 0) {
                        val cur = history.items[i]
                        history.items[i] = cur.copy(at = System.currentTimeMillis(), pinned = !cur.pinned)
                        history.save()
                    }
                    refresh()
                })
                val spacer = View(context)
                val spacerSize = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f))
                buttonsRow.addView(spacer, LinearLayout.LayoutParams(spacerSize, 1))
                buttonsRow.addView(makeActionButton(this, colors, "Delete") {
                    history.items.removeAll { it.id == item.id }
                    history.save()
                    refresh()
                })
                entryView.addView(buttonsRow)
                // The spoken description includes at most the first 80 characters of the entry.
                entryView.setContentDescription("Copied text: " + item.text.take(80) + ". Tap to paste, long-press for pin and delete.")
                // A tap hides the shown buttons row, or else pastes the item; a long press toggles
                // the buttons row.
                entryView.setOnClickListener {
                    if (buttonsRow.visibility == View.VISIBLE) {
                        buttonsRow.visibility = View.GONE
                    } else {
                        entryView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        onPaste(item.text)
                    }
                }
                entryView.setOnLongClickListener {
                    buttonsRow.visibility = if (buttonsRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    true
                }

                // Width 0 with weight 1 gives each card half the line. A 4dp margin on each card's
                // inner side makes an 8dp gap between them.
                val cardParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
                if (col == 0) {
                    cardParams.rightMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 4.0f))
                } else {
                    cardParams.leftMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 4.0f))
                }
                cardParams.bottomMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 8.0f))
                line.addView(entryView, cardParams)
            }
            // Keeps a lone entry at half width
            if (lineItems.size == 1) {
                val filler = View(context)
                // The spacer copies the second column's weight and left margin, so it takes the
                // empty half exactly.
                val fillerParams = LinearLayout.LayoutParams(0, 1, 1.0f)
                fillerParams.leftMargin = DimensionUtils.toPixels(KeyChordFactory.dpToPx(context, 4.0f))
                line.addView(filler, fillerParams)
            }
            listLayout.addView(line)
        }
    }
}
