package app.correction

/** The user replaced [dictated] text with [replaced] text. */
data class Change(val dictated: String, val replaced: String) {
    /**
     * The learnings in this change: the words that differ once the shared leading and trailing
     * words are set aside, as heard -> term. A term of one to three words is learned; a term that
     * the user's own [words] already name counts as strong.
     */
    fun learnings(words: List<String>): List<Learning> {
        val before = TextJoiner.tokenize(dictated)
        val after = TextJoiner.tokenize(replaced)
        var start = 0
        while (start < before.size && start < after.size && before[start] == after[start]) start++
        var end = 0
        while (end < before.size - start && end < after.size - start &&
            before[before.size - 1 - end] == after[after.size - 1 - end]) end++
        val heard = before.subList(start, before.size - end).joinToString(" ")
        val term = after.subList(start, after.size - end).joinToString(" ").trim(',', '.', '!', '?', ';', ':')
        if (term.isEmpty() || after.size - end - start > 3) return emptyList()
        val strong = words.any { it.equals(term, ignoreCase = true) }
        return listOf(Learning(term, heard, strong))
    }
}
