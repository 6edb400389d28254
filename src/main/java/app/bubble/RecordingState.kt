package app.bubble

/** What the recording capsule shows: live bars, a paused turn, or the wait for the text. */
enum class RecordingState {
    RECORDING,
    PAUSED,
    PROCESSING,
}
