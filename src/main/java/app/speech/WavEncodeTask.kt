/*
 * In mode 0, passes the transcript, segments and raw PCM to the engine's recognize on the IO
 * dispatcher. In any other mode, it prepends a 44-byte little-endian RIFF/WAVE header for mono 16
 * kHz 16-bit PCM. It then sends the result with the engine settings' model and vocabulary to a
 * SpeechClient. The result type differs by mode, hence Any?.
 */
package app.speech

import app.client.SpeechClient
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recognizes PCM audio on the IO thread: hands it to the engine, or wraps it as WAV for the client. */
class WavEncodeTask(
    private val mode: Int,
    private val provider: OfflineSpeechEngine,
    private val transcript: String,
    private val segments: List<String>,
    private val pcm: ByteArray,
) {
    suspend fun encode(): Any? =
        when (mode) {
            0 -> withContext(Dispatchers.IO) { provider.recognize(transcript, segments, pcm) }
            else -> {
                val client = SpeechClient(transcript, 10)
                // 44-byte WAV header: mono, 16 kHz, 16-bit PCM.
                val channels = 1
                val sampleRate = 16_000
                // Two bytes per sample, so 16000 * 1 * 2 = 32000 bytes per second.
                val byteRate = sampleRate * channels * 2
                // The RIFF size counts everything after its first 8 bytes, for example 32000 PCM
                // bytes gives 36 + 32000 = 32036.
                val total = 36 + pcm.size
                val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                buffer.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(total)
                buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
                buffer.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
                // Format code 1 marks uncompressed PCM, and the channel count follows it.
                buffer.putShort(1).putShort(channels.toShort())
                buffer.putInt(sampleRate).putInt(byteRate)
                // Block align is 2 bytes per mono frame, then 16 bits per sample.
                buffer.putShort((channels * 2).toShort()).putShort(16)
                // The data chunk size is the PCM length alone, without the header.
                buffer.put("data".toByteArray(Charsets.US_ASCII)).putInt(pcm.size)
                val header = buffer.array()
                val wav = header + pcm
                val settings = provider.settings
                val model = settings.model
                val vocabulary = settings.vocabulary
                withContext(Dispatchers.IO) { client.transcribe(wav, model, vocabulary, segments) }
            }
        }
}
