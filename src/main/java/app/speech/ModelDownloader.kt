package app.speech

import android.content.Context
import com.github.luben.zstd.ZstdInputStream
import java.io.BufferedInputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the Phonon-2 model archive on demand, verifies its SHA-256 and installs
 * the extracted `model.fermion` and `config.json` into the model directory.
 */
object ModelDownloader {
    /** The archive's URL, size in bytes and SHA-256, space-separated. */
    const val DEFAULT_SOURCE = "https://huggingface.co/FermionResearch/Phonon-2/resolve/3e6ab3a81d73b4d424ff34cc72535deb606378ef/phonon-2.bps.tar.zst " +
        "163515201 98125795b6dda72f5c6eee9ba33d19815df65dcb18b50a357bf9f73c9935309e"

    /** The model source setting, in the form of [DEFAULT_SOURCE]. */
    @Volatile var source: String = DEFAULT_SOURCE

    /** Download, verify, and install the model if it isn't already present. Returns
     *  true once ready. Cancellable: a coroutine cancel stops the in-flight download
     *  and cleans up the partial file. */
    suspend fun download(context: Context): Boolean {
        // Already installed: publish the ready state and skip the network.
        if (PhononModelInstaller.isInstalled(context)) {
            PhononModelInstaller.mutableState.value = PhononReady
            return true
        }
        val (url, size, hash) = source.trim().split(Regex("\\s+"))

        val root = File(context.filesDir, "phonon").apply { mkdirs() }
        // Partial archive, deleted after a successful install and on any failure.
        val part = File(root, "phonon-2.bps.tar.zst.part")

        try {
            PhononModelInstaller.mutableState.value = DownloadingState(0f)

            val client = OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response.isSuccessful) { "Download failed (HTTP ${response.code})" }
                val body = response.body ?: error("Empty download")

                // Stream the ~155MB archive to disk while hashing it, in 64KiB chunks —
                // never holds the whole file in memory. The digest is checked before we
                // extract anything, so a corrupt download can't produce a model dir.
                val sha256 = MessageDigest.getInstance("SHA-256")
                var received = 0L

                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)

                        while (true) {
                            // Checked once per 64 KiB chunk, so a cancel takes effect after at
                            // most one more read.
                            coroutineContext.ensureActive()

                            val read = input.read(buffer)

                            if (read < 0) break

                            output.write(buffer, 0, read)
                            sha256.update(buffer, 0, read)
                            received += read

                            // Bytes received over the expected archive size, e.g. 81,757,600 of
                            // 163,515,201 is about 0.5; clamped so a larger body never reports
                            // past 1.
                            PhononModelInstaller.mutableState.value = DownloadingState(
                                (received.toFloat() / size.toLong()).coerceIn(0f, 1f),
                            )
                        }
                    }
                }
                // "%02x" keeps leading zeros, e.g. byte 0x0a becomes "0a", so the 64-character hex
                // strings compare correctly.
                check(
                    sha256.digest().joinToString("") { "%02x".format(it) } == hash,
                ) { "The download was damaged. Try again." }
            }

            PhononModelInstaller.mutableState.value = Installing

            // Extract into a staging dir first, then swap it into place, so a cancel
            // or crash mid-extract never leaves a half-written model dir behind.
            val staging = File(root, "staging").apply {
                deleteRecursively()
                mkdirs()
            }

            ZstdInputStream(BufferedInputStream(part.inputStream())).use { zstd ->
                PhononModelInstaller.extractArchive(zstd, staging)
            }

            // A zero-length model or a missing config fails the install before the marker is
            // written.
            check(File(staging, "model.fermion").length() > 0 && File(staging, "config.json").isFile) {
                "The model files are incomplete"
            }

            // Written last, after the file checks, so only a fully extracted directory carries the
            // marker.
            File(staging, ".complete").writeText(hash)

            val destination = PhononModelInstaller.modelDir(context)

            // Clear any previous install first, because renameTo can fail when the destination
            // already exists.
            destination.deleteRecursively()

            check(staging.renameTo(destination)) { "Could not save the model" }

            part.delete()
            PhononModelInstaller.mutableState.value = PhononReady

            return true
        } catch (e: Throwable) {
            // Remove the partial file and the staging dir on any failure, then
            // report the error; a cancel is no failure, the model is just not there.
            part.delete()
            File(root, "staging").deleteRecursively()
            PhononModelInstaller.mutableState.value =
                if (e is CancellationException) PhononNotInstalled else Failure(e.message ?: "Download failed")

            // Cancellation is rethrown so the caller's coroutine still stops. Any other error is
            // reported through the failure state and returns false.
            if (e is CancellationException) throw e
            return false
        }
    }

    /** Reset the state to ready or needs-download, unless a download or install
     *  is in progress. */
    suspend fun reset(context: Context) {
        val currentState = PhononModelInstaller.mutableState.value
        // An in-progress download or install is left alone so its progress state isn't
        // overwritten.
        if (currentState !is DownloadingState && currentState !is Installing) {
            PhononModelInstaller.mutableState.value = if (PhononModelInstaller.isInstalled(context)) PhononReady else PhononNotInstalled
        }
    }
}
