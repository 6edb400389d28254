package ui

import android.content.Context
import android.content.res.Configuration

/** Whether the system is in night mode; the "auto" theme follows it. */
object SystemTheme {
    @JvmStatic
    fun isDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
