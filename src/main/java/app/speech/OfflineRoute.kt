package app.speech

import app.correction.EngineType
import app.correction.OfflineUnavailableException

// Entry points of the offline engines (PHONE, WHISPER, PHONON) that the dictation engine calls.
// The offline engines fill these in; until then every offline turn reports it is unavailable.

/** Starts the phone's on-device recognizer for this turn; false when it cannot run. */
internal fun OfflineSpeechEngine.startPhone(): Boolean {
    publish(FailedResult2(OfflineUnavailableException("The phone's offline recognizer is not available")))
    return false
}

/** Stops the phone recognizer; it delivers through [OfflineSpeechEngine.formatAndDeliver]. */
internal fun OfflineSpeechEngine.stopPhone() {}

internal fun OfflineSpeechEngine.pausePhone() {}

internal fun OfflineSpeechEngine.resumePhone() {}

internal fun OfflineSpeechEngine.cancelPhone() {}

/** Transcribes the recorded 16 kHz PCM [audio] with the Whisper or Phonon engine [type]. */
internal suspend fun OfflineSpeechEngine.recognizeOffline(type: EngineType, audio: ByteArray): String? {
    publish(FailedResult2(OfflineUnavailableException("The ${type.name.lowercase()} engine is not available")))
    return null
}
