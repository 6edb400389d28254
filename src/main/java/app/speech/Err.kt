package app.speech

import app.correction.ServiceException

/** The request failed with [error]. */
internal data class Err(val error: ServiceException) : BatchOutcome
