/*
 * Asks the platform to download an on-device speech model for one language, in one of three modes
 * chosen by kind. Kinds 0 and 1 call ModelDownloads.startDownload and record the request time per
 * language in ModelDownloads.lastRequestMillis. Kind 0 skips the request if the last one was under
 * a minute ago. Kind 2 creates its own on-device recognizer, reports progress through
 * ModelDownloads.state, and three seconds later posts a follow-up task that holds that recognizer.
 */
package app.speech

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Requests an on-device speech model download for [languageTag]; [kind]
 * selects the throttled, the unconditional or the fresh-recognizer variant.
 */
internal class ModelDownloadTask(
    private val kind: Int,
    private val context: Context,
    private val languageTag: String,
) : Runnable {
    /** Requests the download through a fresh on-device recognizer. */
    constructor(context: Context, languageTag: String) : this(2, context, languageTag)

    override fun run() {
        if (kind == 0) {
            // Fire the download at most once per language per minute.
            val now = SystemClock.elapsedRealtime()
            val last = ModelDownloads.lastRequestMillis[languageTag]
            // For example, last 100000 and now 150000 differ by 50000, so nothing happens; a null
            // entry means no earlier request.
            if (last == null || now - last >= 60_000L) {
                ModelDownloads.lastRequestMillis[languageTag] = now
                ModelDownloads.startDownload(context.applicationContext, languageTag, null)
            }
            return
        }
        if (kind == 1) {
            // Unthrottled request; still records the request time.
            ModelDownloads.lastRequestMillis[languageTag] = SystemClock.elapsedRealtime()
            ModelDownloads.startDownload(context.applicationContext, languageTag, null)
            return
        }
        // Skipped while a download is already running; otherwise a fresh
        // on-device recognizer triggers the download.
        if (ModelDownloads.state.value is WorkingState) return
        val rec: SpeechRecognizer
        try {
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                ModelDownloads.state.value =
                    FailedState(languageTag, "This phone has no on-device speech recognizer.")
                return
            }
            rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } catch (t: Throwable) {
            ModelDownloads.state.value =
                FailedState(languageTag, "Could not start the phone's speech recognizer.")
            return
        }
        // Set only after the recognizer exists, so a second kind-2 run returns early while this
        // state holds.
        ModelDownloads.state.value = WorkingState(languageTag, 0)
        try {
            // From API 34 the overload also takes an executor and listener that report progress on
            // the main thread.
            if (Build.VERSION.SDK_INT >= 34) {
                rec.triggerModelDownload(
                    ModelDownloads.modelFor(languageTag),
                    context.mainExecutor,
                    PackDownloadListener(languageTag),
                )
            } else {
                rec.triggerModelDownload(ModelDownloads.modelFor(languageTag))
            }
        } catch (t: Throwable) {
            Log.w("FluentOffline", "triggerModelDownload threw", t)
            ModelDownloads.state.value =
                FailedState(languageTag, "The phone refused the download request.")
            // Destroyed only on failure; on success the recognizer is handed to the delayed task.
            runCatching { rec.destroy() }
            return
        }
        ModelDownloads.mainHandler.postDelayed(
            RecognizerRestartTask(0, context, rec, languageTag),
            3000L,
        )
    }
}
