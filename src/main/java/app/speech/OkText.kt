/*
 * Batch outcome that carries text, printed as Ok(text=...) instead of the default data-class
 * format.
 */
package app.speech

data class OkText(val text: String) : BatchOutcome {
    override fun toString(): String = "Ok(text=$text)"
}
