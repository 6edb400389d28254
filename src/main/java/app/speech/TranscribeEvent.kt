package app.speech

import app.correction.ServiceException

/**
 * What the dictation engine is doing, as its state flow publishes it: [IdleState], [Listening],
 * [PausedState], [Success], [NeedsPaste] or [DictationFailed].
 */
interface TranscribeEvent

/** The dictation failed with [error]. */
data class DictationFailed(val error: ServiceException) : TranscribeEvent {
    override fun toString(): String = "Failed(error=$error)"
}

/** How a finished turn ended: [RoutedText] or [FailedResult]. */
sealed interface SessionResult

/** The same result as the status runner and the fallback name it. */
typealias SessionOutcome = SessionResult
typealias SpeechEvent = SessionResult

/** Outcome of the batch request: [OkText] or [Err]. */
sealed interface BatchOutcome

typealias TextResult = BatchOutcome
typealias Outcome = BatchOutcome
typealias BatchText = OkText
internal typealias BatchFailure = Err
