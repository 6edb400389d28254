package app.speech

internal data class Failure(val message: String) : Failed {
    /**
     * Prints as "Failed(...)" instead of the data class default "Failure(...)".
     */
    override fun toString(): String = "Failed(message=$message)"
}
