package app.update

import android.content.Context

/** The installed build's version as the manifest gives it (versionName, versionCode). */
object AppVersion {
    fun name(context: Context): String = info(context).versionName.orEmpty()

    fun code(context: Context): Long = info(context).longVersionCode

    private fun info(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0)
}
