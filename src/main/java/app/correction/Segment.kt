package app.correction

/**
 * One timed run of text in a decoded window; [t0Cs] and [t1Cs] are its start
 * and end in centiseconds, relative to the window.
 */
data class Segment(
    val t0Cs: Int,
    val t1Cs: Int,
    val text: String,
)
