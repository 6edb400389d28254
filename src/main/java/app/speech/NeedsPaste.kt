package app.speech

/** The text has to be pasted; [reason] says why. */
internal data class NeedsPaste(val text: String, val reason: String) : TranscribeEvent
