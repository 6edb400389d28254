package app.speech

import android.speech.SpeechRecognizer
import android.os.SystemClock
import app.correction.EngineType
import app.correction.ModelStatus
import app.correction.OfflineUnavailableException
import app.correction.SpeechTiming
import app.correction.UnknownException
import app.live.RecognizerCallbacks
import java.util.Locale
import kotlinx.coroutines.launch

// Entry points of the offline engines (PHONE, WHISPER, PHONON) that the dictation engine calls.

/** The turn's language tag: the setting, or the device's for "auto". */
internal fun OfflineSpeechEngine.languageTag(): String =
    settings.language.takeUnless { it.isBlank() || it == "auto" } ?: Locale.getDefault().toLanguageTag()

/** Starts the phone's on-device recognizer for this turn; false when it cannot run. */
internal fun OfflineSpeechEngine.startPhone(): Boolean {
    if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext)) {
        publish(DictationFailed(OfflineUnavailableException("This phone has no on-device speech recognizer")))
        return false
    }
    val tag = languageTag()
    val session = OfflineRecognizer(appContext, tag, ArrayList(settings.vocabulary), RecognizerCallbacks(this))
    session.metrics = SpeechTiming(tag, true).apply { coldStart = OfflineRecognizer.lastEndTimeMillis == 0L }
    session.recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext).apply { setRecognitionListener(session.listener) }
    session.recognizerIntent = session.buildIntent()
    phoneRecognizer = session
    val error = session.startListening(true) ?: return true
    session.fail(error)
    return false
}

/** Stops the phone recognizer; it delivers through [OfflineSpeechEngine.formatAndDeliver]. */
internal fun OfflineSpeechEngine.stopPhone() {
    phoneRecognizer?.stop()
}

internal fun OfflineSpeechEngine.pausePhone() {
    phoneRecognizer?.pause()
}

internal fun OfflineSpeechEngine.resumePhone() {
    phoneRecognizer?.resume()
}

internal fun OfflineSpeechEngine.cancelPhone() {
    phoneRecognizer?.cancel()
    phoneRecognizer = null
}

/** The engine keeps no timer of its own for a phone turn: nothing to cancel. */
internal fun OfflineSpeechEngine.cancelPendingJob() {}

/** The phone recognizer failed with [error]: the turn ends with the matching failure. */
internal fun OfflineSpeechEngine.handleRecognizerError(error: StartResult) {
    recording.set(false)
    when (error) {
        // The language pack may be missing: its download is requested too.
        is UnavailableState -> PackDownloadLauncher(this).startDownload(OfflineUnavailableException(error.reason))
        AndroidPermissionDenied -> publish(DictationFailed(UnknownException("The microphone permission is missing")))
        else -> publish(DictationFailed(UnknownException("The phone's recognizer failed ($error)")))
    }
}

/** Why an offline engine with [status] can't run. */
private fun unavailable(engine: String, status: ModelStatus): String = when (status) {
    ModelStatus.UNSUPPORTED_CPU -> "This phone's processor can't run $engine"
    ModelStatus.NO_LIBRARY -> "The $engine engine is not part of this build"
    ModelStatus.NO_MODEL -> "The $engine model is not installed"
    ModelStatus.READY -> "The $engine engine can't transcribe speech on this phone"
}

/**
 * Prepares the Whisper or Phonon engine [type]; false (with the failure published) when it can't
 * run. Whisper starts its streaming session, fed by [feedOffline]. Phonon loads its model and
 * unloads it 2 minutes later, but the app has no Phonon recognition, so the turn is unavailable.
 */
internal fun OfflineSpeechEngine.startOffline(type: EngineType): Boolean {
    if (type == EngineType.PHONON) {
        val status = PhononManager.getStatus(appContext)
        if (status == ModelStatus.READY) {
            scope.launch {
                PhononManager.reload(appContext)
                ModelUnloadTask.unloadAfterDelay()
            }
        }
        publish(DictationFailed(OfflineUnavailableException(unavailable("Phonon", status))))
        return false
    }
    val status = WhisperSupport.checkStatus(appContext)
    if (status != ModelStatus.READY) {
        publish(DictationFailed(OfflineUnavailableException(unavailable("Whisper", status))))
        return false
    }
    transcriber = Transcriber(appContext, settings.language, settings.vocabulary.joinToString(", "), TranscriptUpdateLambda(this, 0))
        .also { it.start() }
    return true
}

/** Hands [length] bytes of recorded PCM to the running Whisper session. */
internal fun OfflineSpeechEngine.feedOffline(pcm: ByteArray, length: Int) {
    transcriber?.append(pcm, length)
}

internal fun OfflineSpeechEngine.cancelOffline() {
    transcriber?.abort()
    transcriber = null
}

/** The final text of the turn's Whisper session, which was fed the recording as it came. */
internal suspend fun OfflineSpeechEngine.recognizeOffline(): String? {
    val session = transcriber ?: return null
    transcriber = null
    return session.stop(SystemClock.elapsedRealtime()).text
}
