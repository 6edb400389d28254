package ime

/**
 * A dictation just inserted at [start, end) of the field, whose text was [text] at [createdAt]; the
 * keyboard re-reads the field to learn the user's fix within the window.
 */
data class PendingEdit(val start: Int, val end: Int, val createdAt: Long, val text: String)
