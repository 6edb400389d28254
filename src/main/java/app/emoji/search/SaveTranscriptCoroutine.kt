/*
 * Builds a transcript record from the dictated text and the service's current provider and engine
 * settings. It inserts the record through the app's repository on the IO dispatcher, so the write
 * does not run on the suspending caller's thread.
 */
package app.emoji.search

import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.data.TranscriptEntry
import com.pelvora.fluent.keyboard.FluentKeyboardService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveTranscriptCoroutine(
    private val app: VoiceApp,
    private val id: Long,
    private val text: String,
    private val appLabel: String,
    private val service: FluentKeyboardService,
    private val durationMs: Long
){
    suspend operator fun invoke() {
        val dao = app.transcriptRepository()
        // The id fills both leading fields.
        val entry = TranscriptEntry(
            id,
            id,
            text,
            appLabel,
            service.settings.provider.name,
            durationMs,
            service.engine.interimResults,
            service.engine.appendMode,
            false,
            service.engine.engineLabel
        )
        withContext(Dispatchers.IO) {
            dao.insert(entry)
        }
    }

}
