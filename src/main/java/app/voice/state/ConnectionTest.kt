package app.voice.state

/** Where the API key test stands. */
sealed interface ConnectionTest

object Idle : ConnectionTest

object Testing : ConnectionTest
