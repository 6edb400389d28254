package probe

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("PROBE credential svc = " + runCatching { app.getSystemService("credential") }.let { it.getOrNull()?.javaClass ?: it.exceptionOrNull() })
        val pi = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES or PackageManager.GET_META_DATA)
        println("PROBE version = ${pi.versionName} ${pi.longVersionCode} services=${pi.services?.map { it.name }}")
        println("PROBE framework avail = " + androidx.credentials.CredentialProviderFrameworkImpl(app).isAvailableOnDevice())
        println("PROBE workmanager = " + runCatching { androidx.work.WorkManager.getInstance(app) }.let { it.getOrNull() ?: it.exceptionOrNull() })
        println("PROBE installer = " + app.packageManager.packageInstaller.javaClass + " canRequest=" + app.packageManager.canRequestPackageInstalls())
    }
}
