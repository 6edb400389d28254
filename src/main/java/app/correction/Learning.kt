package app.correction

/** A learning the assistant could harvest from a correction. */
data class Learning(val term: String, val heard: String, val strong: Boolean)
