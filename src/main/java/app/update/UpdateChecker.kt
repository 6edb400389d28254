package app.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.c1_2
import app.getfluentvoice.keyboard.R
import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.update.Manifest
import com.pelvora.fluent.update.Release
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import lambdas.IndexedLambda

object UpdateChecker {
    val scope = u8.x_2.b(x1.c_2.l0(u8.x_2.d(), b9.d_2.h))

    private val client = l9.r_2().run {
        a(15L)
        b(60L, TimeUnit.SECONDS)
        l9.s_2(this)
    }

    private val json = t5.f_2.a(IndexedLambda(1))

    private val _state = x8.i0_2.b(Idle)
    val state = _state

    /** hosts the update flow is allowed to download from. */
    private val ALLOWED_HOSTS = u5.f_2.h(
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
        // Clears every file in the updates folder, including any earlier apk, before the new
        // download starts.
        out.parentFile?.listFiles()?.forEach { it.delete() }
        _state.j(null, Downloading(release, progress = 0f))
        val builder = c1_2(1)
        builder.o(release.url)
        val res = p9.p_2(client, g6.c_2(builder), false).d()
        res.use { r ->
            if (!r.t) return null
            val body = r.l ?: return null
            // A body with no positive length falls back to the manifest's size. If both are zero
            // or less, no progress is published.
            val total = body.b().takeIf { it > 0 } ?: release.size
            var done = 0L
            var lastPct = 0.0f
            val digest = MessageDigest.getInstance("SHA-256")
            out.outputStream().use { os ->
                body.d().Q().use { src ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = src.read(buffer)
                        if (read < 0) break
                        os.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            // Clamped because done can pass total when the reported size is short.
                            val pct = a.a_2.k(done / total.toFloat(), 0f, 1f)
                            // Publishes only on 1% steps. For example, a 50 MB file posts about
                            // every 500 KB, at most about 100 times.
                            if (pct - lastPct >= 0.01f) {
                                lastPct = pct
                                _state.j(null, Downloading(release, pct))
                            }
                        }
                    }
                }
            }
            val actual = r8.v_2.N(
                w7.l_2.x(digest.digest(), "", IndexedLambda(2), 30),
                release.sha256,
            )
            // A mismatch deletes the file and throws rather than returning null, so callers must
            // handle the exception.
            if (!actual) {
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
     * the allowed hosts.
     */
    fun parseRelease(manifestJson: String): Release? {
        val release = runCatching {
            json.a(manifestJson, Manifest.serializer()).android
        }.getOrNull() ?: return null

        val parsed = runCatching { URI(release.url) }.getOrNull() ?: return null
        val host = parsed.host
        // A URL with no host or with an uppercase scheme is rejected too.
        if (parsed.scheme != "https" || !ALLOWED_HOSTS.contains(host)) return null
        return release
    }

    /**
     * fetches the website's update manifest and publishes the outcome to
     * [state]; does nothing while a download or install is running. [quiet]
     * marks a background check, which posts a notification once per newer
     * build.
     */
    fun checkForUpdate(context: Context, quiet: Boolean) {
        // Skipped here because a check would overwrite the Downloading or Installing state.
        if (_state.value is Downloading || _state.value is Installing) return
        _state.j(null, Checking)
        val manifest: Release? = runCatching {
            val builder = c1_2(1)
            // The timestamp query makes each request URL unique, alongside the no-cache header.
            builder.o("https://site-one.example/updates.json?t=${System.currentTimeMillis()}")
            builder.i("Cache-Control", "no-cache")
            val res = p9.p_2(client, g6.c_2(builder), false).d()
            res.use { r -> if (r.t) parseRelease(r.l?.g() ?: "") else null }
        }.getOrElse {
            Log.w("FluentUpdate", "check failed: ${it.message}")
            null
        }
        // last_check is recorded only when a release was parsed.
        if (manifest != null) {
            context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).apply()
        }
        _state.j(
            null,
            when {
                manifest == null -> Failed("Couldn't reach the website. Check your connection.", null)
                // Keep this threshold in step with the notification check below.
                manifest.code > 35 -> Available(manifest)
                else -> UpToDate
            },
        )
        if (manifest != null && manifest.code > 35 && quiet) {
            val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
            // Defaults to 0, so any newer build notifies the first time it is seen.
            val lastNotified = prefs.getInt("notified_code", 0)
            val versionName = manifest.version
            if (manifest.code > lastNotified && i3.e_2(context).a.areNotificationsEnabled()) {
                // Saved before posting, so a build whose notify call fails is not retried.
                prefs.edit().putInt("notified_code", manifest.code).apply()
                val pi = PendingIntent.getActivity(
                    context, 7,
                    Intent(context, MainActivity::class.java).putExtra("open_settings", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val notif = i3.d_2(context, "dictation_alerts").apply {
                    s.icon = R.drawable.ic_notification
                    e = i3.d_2.c("New Fluent version ready - tap to update")
                    f = i3.d_2.c("Fluent $versionName is ready.")
                    e(t5.e_2(4).apply { c = i3.d_2.c("Fluent $versionName is ready. Tap to open Settings and update.") })
                    g = pi
                    d(16)
                }.b()
                runCatching {
                    // The fixed id 1003 means a later notice replaces the earlier one.
                    context.getSystemService(NotificationManager::class.java)?.notify(1003, notif)
                }
            }
        }
    }

    /** one-shot background check on the application context. returns false when the check failed. */
    suspend fun checkForUpdateOnce(context: Context): Boolean {
        // If a download or install is running, the check is skipped and this returns true.
        checkForUpdate(context.applicationContext, true)
        return _state.value !is Failed
    }
}
