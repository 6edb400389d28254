package app.correction

/**
 * One timed run of text in a decoded window; [t0Cs] and [t1Cs] are its start
 * and end in centiseconds, relative to the window.
 */
data class Segment(
    val t0Cs: Int,
    val t1Cs: Int,
    val text: String,
) {
    companion object {
        /** Parses one whisper output line, `start<TAB>end<TAB>text`; null when it is not one. */
        fun parseLine(line: String): Segment? {
            val parts = line.split('\t', limit = 3)
            if (parts.size >= 3) {
                val start = parts[0].toIntOrNull()
                if (start != null) {
                    val end = parts[1].toIntOrNull()
                    if (end != null) {
                        return Segment(start, end, parts[2])
                    }
                }
            }
            return null
        }
    }
}
