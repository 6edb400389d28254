package app.speech

import android.content.Context
import com.github.luben.zstd.ZstdInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Installs the Phonon 2 model into the app's internal storage.
 *
 * The model archive is a `.tar.zst`: a zstd stream wrapping a plain ustar tree, unpacked entry by
 * entry without any general `tar`.
 */
object PhononModelInstaller {

    /** Written by [ModelDownloader] and the model delete. */
    val mutableState = MutableStateFlow<PhononInstallState>(PhononInstallState.Idle)

    /** Current install state; idle until an install reports otherwise. */
    val state: StateFlow<PhononInstallState> = mutableState

    private val installing = AtomicBoolean(false)

    /** Where the engine's model lives: `<filesDir>/phonon/phonon-2`. */
    fun modelDir(context: Context): File =
        File(context.filesDir, "phonon/phonon-2")

    /**
     * True when the model is installed and usable: the `.complete` marker exists, the weight file
     * is non-empty and `config.json` is present.
     */
    fun isInstalled(context: Context): Boolean {
        val root = modelDir(context)
        return File(root, ".complete").exists() &&
            File(root, "model.fermion").length() > 0L &&
            File(root, "config.json").isFile
    }

    /**
     * Downloads and installs the model on the IO dispatcher and returns whether it is ready.
     * Returns false at once if another install is already running.
     */
    suspend fun install(context: Context): Boolean {
        // Only the caller that flips the flag from false to true proceeds. The finally block
        // clears it even on an exception or cancellation.
        if (!installing.compareAndSet(false, true)) return false
        try {
            return withContext(Dispatchers.IO) { ModelDownloader.download(context) }
        } finally {
            installing.set(false)
        }
    }

    /**
     * Reads the uncompressed tar [stream] and writes its regular files into [dir]. Only entries
     * with a bare filename are written; anything else (non-regular entries such as symlinks,
     * hardlinks or dirs, nested paths, and escape attempts like `..`) is skipped by its byte extent
     * and never materialised. An all-zero header block ends the archive.
     */
    fun extractArchive(stream: ZstdInputStream, dir: File) {
        val header = ByteArray(512)
        while (true) {
            // Returns false only when input ends exactly on a header boundary. A partial header
            // throws instead.
            if (!readFully(stream, header)) break // clean end-of-input between entries
            if (header.all { it == 0.toByte() }) break // end-of-archive marker

            var name = header.nulTerminated(0, 100)
            // Drops a leading "./" so that members archived from "." still count as bare names.
            if (name.startsWith("./")) name = name.substring(2)
            // The size field is octal text. For example, "00000001750" gives 1000. A blank field
            // counts as 0.
            val size = header.asciiOctal(124, 12)
            val type = header[156].toInt().toChar()
            val isFile = type == '0' || type == '\u0000' // '0' or NUL marks a regular file
            // Rejected entries still consume their data bytes below, so the stream stays aligned
            // on the next header.
            val keep = isFile && name.isSafeName()

            if (keep) {
                FileOutputStream(File(dir, name)).use { out -> copyFixed(stream, out, size) }
            } else {
                skipFixed(stream, size)
            }
            // Tar pads each member to a whole 512-byte block. A size of 1000 skips 24 bytes. A
            // size of 1024 skips 0, because the outer % 512 turns a full 512 back into 0.
            skipFixed(stream, (512 - size % 512) % 512) // tar pads each member to a 512-byte block
        }
    }

    /** A bare filename we will materialise: no path separators and not an upward reference. */
    private fun String.isSafeName(): Boolean =
        isNotEmpty() && '/' !in this && '\\' !in this && this != "." && this != ".."

    /** Reads exactly `b.size` bytes; returns false only on a clean EOF before any byte. */
    private fun readFully(stream: ZstdInputStream, b: ByteArray): Boolean {
        var off = 0
        while (off < b.size) {
            val n = stream.read(b, off, b.size - off)
            if (n < 0) {
                // Nothing read yet means a clean end. Any bytes already read mean the header is
                // truncated.
                if (off == 0) return false
                throw EOFException("Truncated archive")
            }
            off += n
        }
        return true
    }

    private fun copyFixed(stream: ZstdInputStream, out: FileOutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            // The read length is capped at the buffer size, so toInt cannot overflow.
            val n = stream.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException("Truncated archive")
            out.write(buf, 0, n)
            left -= n
        }
    }

    /** Reads and discards exactly [size] bytes of [stream]. */
    fun skipFixed(stream: ZstdInputStream, size: Long) {
        val buf = ByteArray(8 * 1024)
        var left = size
        while (left > 0) {
            val n = stream.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException("Truncated archive")
            left -= n
        }
    }

    /** String at [off], [len] bytes long, cut at its first NUL (a tar header field). */
    private fun ByteArray.nulTerminated(off: Int, len: Int): String =
        String(this, off, len, Charsets.UTF_8).substringBefore('\u0000')

    /** Octal number at [off], [len] bytes long, trimmed of NULs/spaces (a tar header field). */
    private fun ByteArray.asciiOctal(off: Int, len: Int): Long =
        String(this, off, len, Charsets.US_ASCII).trim('\u0000', ' ').ifEmpty { "0" }.toLong(8)
}
