package app.emoji.search

/**
 * The predictive row state: the candidate [slots] and the [autocorrect] candidate, if any.
 */
data class SuggestionResult(val slots: List<String?>, val autocorrect: String?) {
    /**
     * Only the prefix differs from the generated form: it prints "Result".
     */
    override fun toString(): String = "Result(slots=$slots, autocorrect=$autocorrect)"
}
