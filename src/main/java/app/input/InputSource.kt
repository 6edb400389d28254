package app.input

import app.speech.SessionResult
import app.speech.WavEncodeTask

/**
 * Produces the text of a finished recording: the live session first, then [first] (the recording
 * streamed again) and [second] (the batch request) race after [graceMillis].
 */
interface InputSource {
    suspend fun process(graceMillis: Long, first: WavEncodeTask, second: WavEncodeTask): SessionResult
}
