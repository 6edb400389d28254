/*
 * Counts the words in the text and records them in the app's usage stats with the end and start
 * times. Text with zero words records nothing.
 */
package app.emoji.search

import com.pelvora.fluent.VoiceApp
import storage.ApplicationMeterPage
import app.correction.WordCounter

class TranscriptionScheduleCoroutine(
    private val app: VoiceApp,
    private val text: String,
    private val startedAt: Long,
    private val endedAt: Long
){
    suspend operator fun invoke() {
        val usage = app.usageStats()
        val words = WordCounter.countWords(text)
        if (words != 0) {
            usage.record(ApplicationMeterPage(words, endedAt, startedAt))
        }
    }
}
