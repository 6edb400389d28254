package app.speech

/**
 * toString prints "Ok(text=…)" instead of the data-class default name.
 */
data class OkText(val text: String) : ErrorState2 {
    override fun toString(): String = "Ok(text=$text)"
}
