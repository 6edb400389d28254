package app.speech

/** Insert [text]; [notice] is an optional message for the user. */
internal data class Success(val text: String, val notice: String?) : TranscribeEvent
