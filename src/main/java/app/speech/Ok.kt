package app.speech

/** Clean finish: the text to insert. */
internal data class Ok(val text: String) : Outcome
