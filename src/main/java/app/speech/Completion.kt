package app.speech

/** State of a phone language-pack check or download: [Working], [Done] or [Failed]. */
sealed interface Completion

/** The names the pack-download code gives the same states. */
typealias WorkingState = Working
typealias FailedState = Failed
