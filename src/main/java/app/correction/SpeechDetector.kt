package app.correction

import java.util.BitSet
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Keeps the latest 16 kHz mono audio in a ring and marks each 20 ms frame as speech or silence by
 * its energy. Positions are sample counts from the start of the dictation.
 */
class SpeechDetector {
    private val ring = FloatArray(SAMPLE_RATE_HZ * RING_SECONDS)
    private val speechFrames = BitSet()
    private var frameEnergy = 0.0
    private var frameFill = 0

    /** Samples appended so far. */
    var sampleCount = 0L
        private set

    /** Sample position just past the latest speech frame; 0 before any speech. */
    var speechStart = 0L
        private set

    fun append(samples: FloatArray) {
        for (v in samples) {
            ring[(sampleCount % ring.size).toInt()] = v
            sampleCount++
            frameEnergy += v * v
            if (++frameFill == FRAME) {
                if (sqrt(frameEnergy / FRAME) >= SPEECH_RMS) {
                    speechFrames.set((sampleCount / FRAME - 1).toInt())
                    speechStart = sampleCount
                }
                frameEnergy = 0.0
                frameFill = 0
            }
        }
    }

    /** Milliseconds of speech between the sample positions [from] and [to]. */
    fun speechMsBetween(from: Long, to: Long): Long {
        if (to <= from) return 0L
        return speechFrames.get((from / FRAME).toInt(), (to / FRAME).toInt()).cardinality() * FRAME_MS
    }

    /** The first speech at or after [position], or the end of the audio when none follows. */
    fun voiceStart(position: Long): Long {
        val frame = speechFrames.nextSetBit((position / FRAME).toInt())
        return if (frame < 0) sampleCount else max(position, frame.toLong() * FRAME)
    }

    /** The oldest sample the ring still holds. */
    val oldestSample: Long
        get() = max(0L, sampleCount - ring.size)

    /** Samples from [from] until [to], both within what the ring holds. */
    fun window(from: Long, to: Long): FloatArray =
        FloatArray((to - from).toInt()) { ring[((from + it) % ring.size).toInt()] }

    companion object {
        private const val SAMPLE_RATE_HZ = 16000
        private const val RING_SECONDS = 35
        private const val FRAME = 320
        private const val FRAME_MS = 20L

        /** A frame louder than this (about -40 dBFS) is speech. */
        private const val SPEECH_RMS = 0.01
    }
}
