package app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log
import app.update.UpdateState.Failed
import app.update.UpdateState.Installing
import app.update.UpdateState.NeedsPermission
import com.pelvora.fluent.update.Release
import com.pelvora.fluent.update.UpdateStatusReceiver
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The settings screen's update actions; both run on [UpdateChecker.scope], off the main thread. */
object UpdateManager {
    /** A manual check: publishes the outcome to [UpdateChecker.state] and posts no notification. */
    fun check(context: Context): Job =
        UpdateChecker.scope.launch { UpdateChecker.checkForUpdate(context.applicationContext, false) }

    /**
     * Downloads and verifies [release], checks that it is this app, and hands it to the package
     * installer; the outcome arrives as a broadcast to [UpdateStatusReceiver].
     */
    fun install(context: Context, release: Release): Job? {
        val app = context.applicationContext
        // Without "install unknown apps" Android refuses the session: open that setting instead.
        if (!app.packageManager.canRequestPackageInstalls()) {
            UpdateChecker.state.value = NeedsPermission(release)
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return null
        }
        return UpdateChecker.scope.launch { installNow(app, release) }
    }

    private fun installNow(context: Context, release: Release) {
        val result: File? =
            runCatching { UpdateChecker.downloadRelease(context, release) }.onFailure {
                Log.w("FluentUpdate", "download failed: " + it.message)
            }.getOrNull()
        // A thrown download is logged and reported the same way as a null result.
        if (result == null) {
            UpdateChecker.state.value = Failed("The download didn't finish. Try again.", release)
            return
        }
        val pkg = runCatching {
            context.packageManager.getPackageArchiveInfo(result.path, 0)?.packageName
        }.getOrNull()
        // A null package name also fails this check, so an unreadable archive is deleted and never
        // installed.
        if (pkg != context.packageName) {
            Log.w("FluentUpdate", "update is " + pkg + ", this app is " + context.packageName)
            result.delete()
            UpdateChecker.state.value = Failed(
                "This copy of Fluent can't update itself. Install Fluent from the website instead.",
                release,
            )
            return
        }
        // The state moves to installing before the session exists, and only a failure changes it
        // again here.
        UpdateChecker.state.value = Installing(release)
        val installer = context.packageManager.packageInstaller
        // Stays -1 until createSession succeeds, so abandon runs only for a session that exists.
        var sessionId = -1
        runCatching {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("fluent.apk", 0L, result.length()).use { out ->
                    result.inputStream().use { input -> input.copyTo(out) }
                    // fsync flushes the written bytes to disk before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                val pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, UpdateStatusReceiver::class.java).setAction(UpdateStatusReceiver.ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // The outcome arrives later as a broadcast to UpdateStatusReceiver.
                session.commit(pending.intentSender)
            }
        }.onFailure {
            Log.w("FluentUpdate", "install failed: " + it.message)
            if (sessionId >= 0) {
                // A failing abandon is ignored so the failure state is still set.
                runCatching { installer.abandonSession(sessionId) }
            }
            UpdateChecker.state.value = Failed("Android couldn't start the install. Try again.", release)
        }
    }
}
