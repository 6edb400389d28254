package app.correction

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationManagerCompat

/** What the user has granted or switched on for dictation, read from the system. */
data class Permissions(
    val microphone: Boolean = false,
    val overlay: Boolean = false,
    val accessibility: Boolean = false,
    val notifications: Boolean = false,
    val batteryUnrestricted: Boolean = false,
    val keyboardEnabled: Boolean = false,
    val keyboardActive: Boolean = false,
) {
    /** Offline dictation needs the microphone. */
    val granted: Boolean get() = microphone

    /** The bubble can dictate: microphone and overlay. */
    fun isComplete(): Boolean = microphone && overlay

    companion object {
        fun read(context: Context): Permissions {
            val pkg = context.packageName
            val imm = context.getSystemService(InputMethodManager::class.java)
            return Permissions(
                microphone = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
                overlay = Settings.canDrawOverlays(context),
                accessibility = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                    .orEmpty().split(':').any { it.startsWith("$pkg/") },
                notifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                batteryUnrestricted = context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(pkg) == true,
                keyboardEnabled = imm?.enabledInputMethodList.orEmpty().any { it.packageName == pkg },
                keyboardActive = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                    .orEmpty().startsWith("$pkg/"),
            )
        }
    }
}
