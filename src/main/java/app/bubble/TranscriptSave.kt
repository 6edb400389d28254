/*
 * Builds a transcript record from the current engine and settings state and writes it through the
 * app's transcript store.
 */
package app.bubble

import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.data.TranscriptEntry
import com.pelvora.fluent.overlay.BubbleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persist one success or error as a transcript entry. */
internal suspend fun BubbleService.saveTranscript(app: VoiceApp, timestamp: Long, text: String, isError: Boolean) {
    val store = app.transcriptStore
    // The timestamp doubles as the id, so two saves with the same timestamp share an id.
    val entry = TranscriptEntry(
        id = timestamp, timestampMs = timestamp,
        text = text, appLabel = lastAppLabel,
        mode = settings.mode.name, durationMs = engine.startOffsetMs,
        viaFallback = if (isError) true else engine.interimResults,
        offline = engine.appendMode, edited = false,
        engine = engine.errorLabel,
    )
    // The store write runs on the IO dispatcher.
    withContext(Dispatchers.IO) { store.save(entry) }
}
