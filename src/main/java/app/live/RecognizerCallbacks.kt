package app.live

import app.speech.Listening
import app.speech.OfflineSpeechEngine
import app.speech.PausedState
import app.speech.TranscriptUpdateLambda

/** What a phone recognizer turn reports to its [engine] while it runs. */
class RecognizerCallbacks(val engine: OfflineSpeechEngine) {
    private val interim = TranscriptUpdateLambda(engine, 0)

    /** The text so far, shown as the interim text. */
    fun publish(text: String) = interim(text)

    /** The turn paused with [text] captured. */
    fun onPaused(text: String) {
        interim(text)
        if (engine.mutableState.value is Listening) engine.mutableState.value = PausedState(engine.elapsedMs())
    }
}
