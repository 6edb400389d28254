/*
 * Produces test speech. pcm runs the espeak-ng command, reads its WAV output and resamples it to
 * 16 kHz mono 16-bit little-endian PCM. source wraps that audio as a shadowed microphone that
 * paces its reads in real time, and heard wraps text as a recognizer results bundle. The espeak-ng
 * program must be runnable on the machine that runs the tests.
 */
package app.speech

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Speech for the microphone: espeak-ng's voice resampled to 16 kHz mono 16-bit PCM. */
object Speech {
    /**
     * Assumes the canonical 44-byte WAV header: the sample rate is a little-endian int at byte 24
     * and the 16-bit samples start at byte 44. Resamples by linear interpolation, placing output
     * sample i at input position x = i * rate / 16000. At rate 22050, i = 1 gives x ≈ 1.378, so
     * the output is samples[1] plus 0.378 of the step to samples[2].
     */
    fun pcm(text: String): ByteArray {
        val process = ProcessBuilder("espeak-ng", "-s", "140", "--stdout", text).start()
        val wav = process.inputStream.readBytes()
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        process.waitFor()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val rate = header.getInt(24)
        val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val n = samples.remaining()
        // The output holds n * 16000 / rate samples of two bytes each; the Long product keeps long
        // recordings from overflowing Int.
        val out = ByteBuffer.allocate((n.toLong() * 16_000 / rate).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until out.capacity() / 2) {
            val x = i.toDouble() * rate / 16_000
            val j = x.toInt().coerceAtMost(n - 1)
            // Clamping both indices repeats the last input sample at the final positions instead
            // of reading past the end.
            val next = (j + 1).coerceAtMost(n - 1)
            out.putShort((samples[j] + (samples[next] - samples[j]) * (x - j)).toInt().toShort())
        }
        return out.array()
    }

    /** The phone recognizer's results bundle for [text]. */
    fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /** A microphone that says [text] in real time once, then stays silent. */
    fun source(text: String): ShadowAudioRecord.AudioRecordSource {
        val audio = pcm(text)
        var offset = 0
        return object : ShadowAudioRecord.AudioRecordSource {
            /**
             * Sleeps for as long as the requested bytes would take to record: 16,000 samples per
             * second at 2 bytes each is 32,000 bytes per second.
             */
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 32 bytes are one millisecond of audio.
                Thread.sleep(sizeInBytes / 32L)
                // Once the audio is used up, n is 0; the rest of the buffer is zero-filled and the
                // full size is still returned, so the recorder reads silence from then on.
                val n = minOf(sizeInBytes, audio.size - offset).coerceAtLeast(0)
                System.arraycopy(audio, offset, audioData, offsetInBytes, n)
                audioData.fill(0, offsetInBytes + n, offsetInBytes + sizeInBytes)
                offset += n
                return sizeInBytes
            }
        }
    }
}
