package app.speech

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import app.core.util.SupportCallback
import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the phone's on-device recognizer has the language pack, and its download. */
object OfflineSpeechSupport {
    /** The pack state; null until a check or a download reports. */
    @JvmField val availability = MutableStateFlow<Completion?>(null)

    val state: MutableStateFlow<Completion?> get() = availability

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** When a download was last requested, per language (elapsed realtime). */
    val lastRequestMillis = HashMap<String, Long>()

    private val checkToken = Any()

    /** The recognition intent naming the pack for [languageTag]. */
    fun modelFor(languageTag: String): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)

    /** Checks the pack a second after the settings settle; repeated calls fold into one check. */
    fun checkSupportLater(context: Context, languageTag: String) {
        mainHandler.removeCallbacksAndMessages(checkToken)
        mainHandler.postAtTime({ checkSupportNow(context, languageTag) }, checkToken, SystemClock.uptimeMillis() + 1000L)
    }

    private fun checkSupportNow(context: Context, languageTag: String) {
        if (availability.value == Done(languageTag)) return
        val recognizer = runCatching {
            if (SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) SpeechRecognizer.createOnDeviceSpeechRecognizer(context) else null
        }.getOrNull()
        if (recognizer == null) {
            availability.value = Failed(languageTag, "This phone has no on-device speech recognizer.")
            return
        }
        checkSupport(context, languageTag, SupportCallback(0, context, recognizer, languageTag))
    }

    /** Asks [callback]'s recognizer whether the pack for [languageTag] is installed. */
    @JvmStatic fun checkSupport(context: Context, languageTag: String, callback: SupportCallback) {
        callback.recognizer.checkRecognitionSupport(modelFor(languageTag), context.mainExecutor, callback)
    }

    /** Requests the pack download through a fresh recognizer, after [delayMs] when given. */
    @JvmStatic fun startDownload(context: Context, languageTag: String, delayMs: Long?) {
        mainHandler.postDelayed(ModelDownloadTask(context, languageTag), delayMs ?: 0L)
    }
}

/** The name the download tasks give the same object. */
typealias ModelDownloads = OfflineSpeechSupport
