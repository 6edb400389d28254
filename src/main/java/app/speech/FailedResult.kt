/*
 * Wraps a provider error as a failed session outcome, with readable text.
 */
package app.speech

import app.correction.ProviderResult

data class FailedResult(val error: ProviderResult) :
    SessionOutcome {
    override fun toString(): String = "Failed(error=$error)"
}
