package app.model

import app.correction.ServiceException

/** No route produced text before the overall timeout. */
object TimedOut : ServiceException("Transcription timed out") {
    override fun toString(): String = "TimedOut"
}
