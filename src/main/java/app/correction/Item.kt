package app.correction

/** One dictation entry: full [text], a short [preview] for the collapsed row,
 *  and whether the card can [expandable] be tapped open. */
data class Item(
    val id: Long,
    val text: String,
    val preview: String,
    val expandable: Boolean,
    val timestampMs: Long,
)
