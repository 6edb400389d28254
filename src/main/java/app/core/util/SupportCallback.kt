package app.core.util

import android.content.Context
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.SpeechRecognizer
import app.speech.Done
import app.speech.Failed
import app.speech.ModelDownloadTask
import app.speech.OfflineSpeechSupport
import app.speech.RecognizerRestartTask
import app.speech.Working

/**
 * Answer to a pack check on [recognizer] ([requestId] counts the checks after a download):
 * installed ends in [Done]; pending checks again in 3 s; supported but missing requests the
 * download; anything else ends in [Failed].
 */
class SupportCallback(
    val requestId: Int,
    val context: Context,
    val recognizer: SpeechRecognizer,
    val languageTag: String,
) : RecognitionSupportCallback {
    override fun onSupportResult(support: RecognitionSupport) {
        fun List<String>.has() = any { it.equals(languageTag, ignoreCase = true) }
        when {
            support.installedOnDeviceLanguages.has() -> OfflineSpeechSupport.availability.value = Done(languageTag)
            support.pendingOnDeviceLanguages.has() && requestId < MAX_CHECKS -> {
                if (OfflineSpeechSupport.availability.value !is Working) OfflineSpeechSupport.availability.value = Working(languageTag, 0)
                OfflineSpeechSupport.mainHandler.postDelayed(RecognizerRestartTask(requestId + 1, context, recognizer, languageTag), 3000L)
                return
            }
            support.supportedOnDeviceLanguages.has() && requestId == 0 -> ModelDownloadTask(0, context, languageTag).run()
            else -> OfflineSpeechSupport.availability.value =
                Failed(languageTag, "$languageTag is not available for the phone's on-device recognizer.")
        }
        runCatching { recognizer.destroy() }
    }

    override fun onError(error: Int) {
        OfflineSpeechSupport.availability.value = Failed(languageTag, "The phone could not check $languageTag support (error $error).")
        runCatching { recognizer.destroy() }
    }

    private companion object {
        /** Checks 3 s apart: a pending pack is followed for a minute. */
        const val MAX_CHECKS = 20
    }
}
