package app.speech

/**
 * toString prints "Ok(text=…)" instead of the data-class default name.
 */
data class OkTextResult(val text: String) : TextResult {
    override fun toString(): String = "Ok(text=$text)"
}
