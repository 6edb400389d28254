package app.voice.state

/**
 * Holds the model name the connection test reported.
 */
data class Success(val model: String) : ConnectionTest
