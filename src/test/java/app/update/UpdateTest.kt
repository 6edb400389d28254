/*
 * Checks the app-update flow against a local stub release server. The scheduled worker and
 * UpdateManager.check read the manifest, compare the published version code with this build's, and
 * publish the result to the shared UpdateChecker.state. UpdateManager.install downloads and
 * verifies the APK and hands it to the package installer, and a broadcast receiver turns the
 * installer's status into the final state. setUp resets the shared state and points the stored
 * manifest URL at the stub before each test, and tearDown shuts the server down.
 */
package app.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.update.UpdateState.Available
import app.update.UpdateState.Failed
import app.update.UpdateState.Installing
import app.update.UpdateState.NeedsPermission
import com.pelvora.fluent.update.Release
import com.pelvora.fluent.update.UpdateCheckWorker
import com.pelvora.fluent.update.UpdateStatusReceiver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = UpdateServer()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        // The state is process-wide and would otherwise carry over from an earlier test.
        UpdateChecker.state.value = UpdateState.Idle
        // commit writes synchronously, so the URL is stored before any check reads it.
        app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
            .putString("manifest_url", server.manifestUrl).commit()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun theScheduledCheckNotifiesOncePerNewerBuildAndRetriesOnFailure() {
        // Exactly one unique check job must already be registered without the test enqueuing it.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_check").get().size)
        server.publish("4.3.2", 36, apk(36))
        // A newer build (code 36 against the installed 35) makes the worker succeed, set Available
        // and post the notification.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(UpdateChecker.state.value is Available)
        val posted = shadowOf(notifications).getNotification(1003)
        assertEquals("New Fluent version ready - tap to update", posted.extras.getString("android.title"))
        // Tapping the notification opens the main activity with open_settings, the extra that
        // openSettingsExtraSelectsTheSettingsTab shows selects the settings tab.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.pelvora.fluent.MainActivity", opens.component?.className)
        assertTrue(opens.getBooleanExtra("open_settings", false))
        notifications.cancelAll()
        // After the user clears the notification, a second run for the same build must not post it
        // again.
        runWorker()
        assertEquals(0, shadowOf(notifications).size())
        server.close()
        // With the server gone, the check fails and the worker asks WorkManager to retry rather
        // than fail.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    @Test
    fun theSameBuildIsUpToDate() {
        // Publishing the installed build's own version code (35) yields UpToDate.
        server.publish("4.3.1", 35, apk(35))
        runBlocking { UpdateManager.check(app).join() }
        assertEquals(UpdateState.UpToDate, UpdateChecker.state.value)
    }

    @Test
    fun aReleaseOffTheAllowedHostsIsRefused() {
        val file = apk(36)
        // Two URLs must both be refused: the same server reached under another host name, and a
        // plain-http URL on an outside host. The refusal shows up as the generic connection
        // failure with no release attached.
        for (url in listOf(server.url.replace("127.0.0.1", "localhost") + "/fluent.apk", "http://github.com/fluent.apk")) {
            server.publish("4.3.2", 36, file, apkUrl = url)
            runBlocking { UpdateManager.check(app).join() }
            assertEquals(Failed("Couldn't reach the website. Check your connection.", null), UpdateChecker.state.value)
        }
    }

    @Test
    fun installDownloadsVerifiesAndHandsThePackageToTheInstaller() {
        val release = available(apk(36))
        UpdateManager.install(app, release)
        // Without permission to request package installs, install stops at NeedsPermission.
        assertEquals(NeedsPermission(release), UpdateChecker.state.value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        runBlocking { UpdateManager.install(app, release)!!.join() }
        assertEquals(Installing(release), UpdateChecker.state.value)
        val installer = app.packageManager.packageInstaller
        // Exactly one installer session must have been created.
        val session = installer.allSessions.single()
        // Robolectric answers the commit at once with no status; the installer answers with its status.
        shadowOf(Looper.getMainLooper()).idle()
        // Restores Installing after the no-status answer, so the next assert sees how the receiver
        // handles a real status.
        UpdateChecker.state.value = Installing(release)
        val failure = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val receiver = Intent(app, UpdateStatusReceiver::class.java).setAction(UpdateStatusReceiver.ACTION)
        // FLAG_NO_CREATE returns a pending intent only if one already exists with this session ID
        // as its request code and the receiver's action, so this also checks how install
        // registered its callback. Sending it with a failure status imitates the installer.
        PendingIntent.getBroadcast(app, session.sessionId, receiver, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE).send(app, 0, failure)
        shadowOf(Looper.getMainLooper()).idle()
        // A failure status becomes Failed, with the release kept so it can be tried again.
        assertEquals(Failed("Android didn't install the update. Try again.", release), UpdateChecker.state.value)
    }

    @Test
    fun aTamperedApkIsRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val file = apk(36)
        // The reversed hex digest does not match the file, so the download fails verification.
        server.publish("4.3.2", 36, file, sha256 = UpdateServer.sha256(file).reversed())
        runBlocking { UpdateManager.check(app).join() }
        val release = (UpdateChecker.state.value as Available).release
        runBlocking { UpdateManager.install(app, release)!!.join() }
        // A bad digest is reported as an unfinished download, the file is deleted, and no
        // installer session is opened.
        assertEquals(Failed("The download didn't finish. Try again.", release), UpdateChecker.state.value)
        assertFalse(File(app.cacheDir, "updates/fluent-update.apk").exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    /**
     * Builds a real APK for this package with version name 4.3.<code> and version code code.
     */
    private fun apk(code: Int) = UpdateServer.buildApk(File(app.cacheDir, "build"), app.packageName, "4.3.$code", code)

    private fun available(file: File): Release {
        server.publish("4.3.2", 36, file)
        runBlocking { UpdateManager.check(app).join() }
        return (UpdateChecker.state.value as Available).release
    }

    /**
     * Builds the worker directly and calls doWork, bypassing WorkManager's scheduling.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(app).build().doWork() }
}
