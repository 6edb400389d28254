package app.correction

/** The parts of an email once split into greeting, body and closing. */
internal data class EmailParts(
    val greeting: String?,
    val body: String,
    val closing: String?,
    val name: String?,
)
