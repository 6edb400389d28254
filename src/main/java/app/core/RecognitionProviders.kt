package app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.RecognitionService

/** The phone's speech recognition providers, named in the offline turn logs. */
object RecognitionProviders {
    /** Package of the recognition service the user selected, or "" when none is set. */
    fun selected(context: Context): String =
        Settings.Secure.getString(context.contentResolver, "voice_recognition_service")
            ?.let { ComponentName.unflattenFromString(it)?.packageName }
            .orEmpty()

    /** Packages of every installed recognition service. */
    fun installed(context: Context): List<String> =
        context.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
            .map { it.serviceInfo.packageName }
}
