package app.correction

/**
 * Accumulates finalized speech pieces, preferring concatenation but aligning
 * overlapping words when an engine restates part of a prior chunk. Also tracks
 * [pending] text that is not yet committed.
 */
class DictationBuffer {
    var committed: String = ""
    var pending: String = ""

    /** The recognizer's name for [pending]. */
    var partial: String by this::pending

    fun commit(text: String) = appendFinal(text)

    fun text(): String = combined()

    fun read(): String = combined()

    fun clearPartial() {
        pending = ""
    }

    /** A new hypothesis replaces the partial, less any restated committed prefix. */
    fun mergePartial(hypothesis: String): String = stripCommittedPrefix(hypothesis.trim())

    /** Combined committed + pending text for display. */
    fun combined(): String = TextJoiner.joinTexts(committed, pending)

    /** Appends a finalized chunk, aligning overlapping words with what is committed. */
    fun appendFinal(text: String) {
        pending = ""
        val candidate = stripCommittedPrefix(text.trim())
        if (candidate.isNotEmpty()) {
            committed = TextJoiner.joinTexts(committed, candidate)
        }
    }

    /** Commits the pending text. */
    fun flushPending() {
        if (pending.isNotEmpty()) {
            committed = TextJoiner.joinTexts(committed, pending)
            pending = ""
        }
    }

    /** Drops a repeat of the committed text from the start of [text]. */
    private fun stripCommittedPrefix(text: String): String {
        if (text.length <= committed.length) return text
        if (committed.split(Regex("\\s+")).size < 4) return text
        if (!text.startsWith(committed, ignoreCase = true)) return text
        return text.substring(committed.length).trim()
    }

    companion object {
        /** The recognizer's first (best) hypothesis, or "" when there is none. */
        fun bestHypothesis(results: ArrayList<String>?): String = results?.firstOrNull().orEmpty()
    }
}
