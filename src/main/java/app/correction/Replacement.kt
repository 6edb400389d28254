package app.correction

/** Heard phrases ([heard]) and the [term] that replaces them. */
data class Replacement(val heard: List<String>, val term: List<String>)
