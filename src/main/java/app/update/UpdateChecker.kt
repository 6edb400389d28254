/*
 * Checks a remote JSON manifest for a newer Android release, then downloads and verifies that
 * release's apk, publishing each step through the shared state flow. checkForUpdate fetches the
 * manifest and hands it to parseRelease, which decodes the manifest and vets the release url. It
 * then sets state to Failed, Available or UpToDate and, on quiet checks, posts one notification
 * per newer build code. downloadRelease streams the apk into the cache, updating Downloading
 * progress, and compares its SHA-256 with the manifest's value. The HTTP calls block, and scope
 * gives an IO-dispatched scope to run them on.
 */
package app.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.getfluentvoice.keyboard.R
import com.pelvora.fluent.MainActivity
import app.update.UpdateState.*
import com.pelvora.fluent.update.Manifest
import com.pelvora.fluent.update.Release
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateChecker {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The update manifest; the "updates" prefs' "manifest_url" points the app at another one. */
    const val MANIFEST_URL = "https://site-one.example/updates.json"

    /**
     * Connecting may take up to 15 seconds, and each read on the socket may wait up to 60.
     */
    private val client = OkHttpClient.Builder().run {
        connectTimeout(15L, TimeUnit.SECONDS)
        readTimeout(60L, TimeUnit.SECONDS)
        build()
    }

    /**
     * Extra manifest fields are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow<UpdateState>(Idle)
    /**
     * This is the mutable flow itself, so other code can set it, for example to Installing, which
     * this object only reads.
     */
    val state = _state

    /** hosts the update flow is allowed to download from. */
    private val ALLOWED_HOSTS = setOf(
        "github.com",
        "site-one.example",
        "site-two.example",
        "studio-site.example",
    )

    /**
     * downloads the release apk into the cache with progress updates, verifies
     * its sha-256 and returns the apk file; null when the response is not
     * successful or has no body.
     */
    fun downloadRelease(context: Context, release: Release): File? {
        val out = File(File(context.cacheDir, "updates").apply { mkdirs() }, "fluent-update.apk")
        // Every file in the updates directory is deleted first, so a previous or partial apk never
        // remains beside the new one.
        out.parentFile?.listFiles()?.forEach { it.delete() }
        _state.value = Downloading(release, progress = 0f)
        val builder = Request.Builder()
        builder.url(release.url)
        val res = client.newCall(builder.build()).execute()
        res.use { r ->
            if (!r.isSuccessful) return null
            val body = r.body ?: return null
            // contentLength() is -1 when unknown, so the manifest's size is used instead.
            val total = body.contentLength().takeIf { it > 0 } ?: release.size
            var done = 0L
            var lastPct = 0.0f
            val digest = MessageDigest.getInstance("SHA-256")
            out.outputStream().use { os ->
                body.byteStream().use { src ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = src.read(buffer)
                        if (read < 0) break
                        os.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            val pct = (done / total.toFloat()).coerceIn(0f, 1f)
                            // Progress is published only after a gain of at least one point. For
                            // example, on a 10,000,000-byte file each 64 KiB chunk adds about
                            // 0.0066, so roughly every second chunk updates state.
                            if (pct - lastPct >= 0.01f) {
                                lastPct = pct
                                _state.value = Downloading(release, pct)
                            }
                        }
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters, and the
            // case-insensitive comparison accepts an uppercase manifest value.
            val checksumMatches = digest.digest().joinToString("") { "%02x".format(it) }.equals(
                release.sha256,
                ignoreCase = true,
            )
            // A mismatch deletes the apk and throws, so the caller gets an exception here rather
            // than null.
            if (!checksumMatches) {
                Log.w("FluentUpdate", "checksum mismatch")
                out.delete()
                throw IllegalStateException("checksum mismatch")
            }
        }
        return out
    }

    /**
     * parses the update manifest json and returns its android release, or null
     * when the json can't be read or the release url is not https on one of
     * the allowed hosts or on the scheme and host of [manifestUrl], the manifest's own server.
     */
    fun parseRelease(manifestJson: String, manifestUrl: String = MANIFEST_URL): Release? {
        val release = runCatching {
            // Any decoding exception, or a manifest without an android entry, yields null.
            json.decodeFromString(Manifest.serializer(), manifestJson).android
        }.getOrNull() ?: return null

        val parsed = runCatching { URI(release.url) }.getOrNull() ?: return null
        val host = parsed.host
        val source = URI(manifestUrl)
        if ((parsed.scheme != "https" || !ALLOWED_HOSTS.contains(host)) &&
            (parsed.scheme != source.scheme || host != source.host)) return null
        return release
    }

    /**
     * fetches the website's update manifest and publishes the outcome to
     * [state]; does nothing while a download or install is running. [quiet]
     * marks a background check, which posts a notification once per newer
     * build.
     */
    fun checkForUpdate(context: Context, quiet: Boolean) {
        // Returning early keeps a check from overwriting download or install progress.
        if (_state.value is Downloading || _state.value is Installing) return
        _state.value = Checking
        val manifestUrl = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
            .getString("manifest_url", MANIFEST_URL) ?: MANIFEST_URL
        val installed = AppVersion.code(context)
        val release: Release? = runCatching {
            val builder = Request.Builder()
            // The timestamp query parameter and the no-cache header both keep a cached manifest
            // from being returned.
            builder.url("$manifestUrl?t=${System.currentTimeMillis()}")
            builder.header("Cache-Control", "no-cache")
            val res = client.newCall(builder.build()).execute()
            // An empty or missing body reaches parseRelease as "", which fails to decode and gives
            // null.
            res.use { r -> if (r.isSuccessful) parseRelease(r.body?.string() ?: "", manifestUrl) else null }
        }.getOrElse {
            Log.w("FluentUpdate", "check failed: ${it.message}")
            null
        }
        // last_check is written only when a release was parsed.
        if (release != null) {
            context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).apply()
        }
        _state.value =
            when {
                // Network errors, HTTP errors, bad JSON and rejected urls all end up with this
                // same message.
                release == null -> Failed("Couldn't reach the website. Check your connection.", null)
                release.code > installed -> Available(release)
                else -> UpToDate
            }
        if (release != null && release.code > installed && quiet) {
            val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
            // Each build is announced once: notified_code starts at 0 and is stored before
            // posting.
            val lastNotified = prefs.getInt("notified_code", 0)
            val versionName = release.version
            // When notifications are off, nothing is stored, so a later check can still notify.
            if (release.code > lastNotified && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                prefs.edit().putInt("notified_code", release.code).apply()
                // FLAG_UPDATE_CURRENT refreshes the extras on an existing intent with request code
                // 7.
                val pi = PendingIntent.getActivity(
                    context, 7,
                    Intent(context, MainActivity::class.java).putExtra("open_settings", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // On Android 8 and later, the notification shows only if the dictation_alerts
                // channel exists.
                val notif = NotificationCompat.Builder(context, "dictation_alerts").apply {
                    setSmallIcon(R.drawable.ic_notification)
                    setContentTitle("New Fluent version ready - tap to update")
                    setContentText("Fluent $versionName is ready.")
                    setStyle(NotificationCompat.BigTextStyle().bigText("Fluent $versionName is ready. Tap to open Settings and update."))
                    setContentIntent(pi)
                    setAutoCancel(true)
                }.build()
                // Exceptions from notify are discarded. Fixed id 1003 makes each new post replace
                // the last.
                runCatching {
                    context.getSystemService(NotificationManager::class.java)?.notify(1003, notif)
                }
            }
        }
    }

    /** one-shot background check on the application context. returns false when the check failed. */
    suspend fun checkForUpdateOnce(context: Context): Boolean {
        checkForUpdate(context.applicationContext, true)
        // A check skipped during a download or install leaves state unchanged, so this returns
        // true.
        return _state.value !is Failed
    }
}
