package app.speech

/**
 * Puts the received text into the interim field of the engine's current
 * [Listening] state; other states are left untouched.
 */
public class TranscriptUpdateLambda(public val engine: OfflineSpeechEngine, public val kind: Int) : (String) -> Unit {
    override fun invoke(text: String) {
        when (kind) {
            0 -> {
                val value = engine.mutableState.value
                // Text that arrives while the engine is not Listening is dropped.
                if (value is Listening) {
                    // copy keeps every other Listening field and replaces only interim.
                    engine.mutableState.value = value.copy(interim = text)
                }
            }
            else -> {
                val value = engine.mutableState.value
                if (value is Listening) {
                    engine.mutableState.value = value.copy(interim = text)
                }
            }
        }
    }
}
