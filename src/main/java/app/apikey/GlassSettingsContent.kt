/*
 * Returns a composable lambda that fills a ColumnScope with a settings card's content. It does not
 * draw anything when called, so the settings, colors and callbacks are captured at that point, and
 * the caller must rebuild the lambda to show new values. The preview at the top gets its theme
 * from both background presets and the system dark mode, which is read each time the lambda
 * composes. Both switches report changes only through callbacks. Haptics passes the new value to
 * onHapticsChange. Screenshots ignores the switch's value and calls onScreenshotsToggle, so the
 * caller owns and flips that flag.
 */
package app.apikey

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.correction.ThemeResolver
import app.fluent.store.AppSettings
import components.InsetDivider
import components.SettingsRow
import theme.AppColors
import theme.LocalAppTypography

// Content of the glass settings card: a preview of the current glass, the style
// picker, then the haptics and clipboard-screenshot toggles.
fun GlassSettingsContent(
    state: AppSettings,
    onStyleChange: (String) -> Unit,
    colors: AppColors,
    onHapticsChange: (Boolean) -> Unit,
    screenshotsEnabled: Boolean,
    onScreenshotsToggle: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    ListeningIndicator(
        ThemeResolver.resolveThemeSetting(state.backgroundPreset, state.overlayBackgroundPreset, isSystemInDarkTheme())
    )
    Column(modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp)) {
        // Header text takes the card's colors, not those of the appearance resolved for the
        // preview above, so it matches the surrounding card even when the previewed glass differs.
        Text(
            "Style",
            color = colors.textPrimary,
            style = LocalAppTypography.current.sectionTitle,
        )
        // This caption sets the picker below apart from the key colors. The picker gets the
        // overlay preset first and the background preset second, and reports the chosen style only
        // through onStyleChange.
        Text(
            "The keys follow Appearance above (Auto follows your phone). This sets the glass of Fluent's recording bar.",
            color = colors.textSecondary,
            style = LocalAppTypography.current.caption,
        )
    }
    GlassStylePicker(state.overlayBackgroundPreset, state.backgroundPreset, onStyleChange)
    InsetDivider()
    SettingsRow(
        title = "Haptics",
        subtitle = "A tap on every key, and when recording starts and stops",
        icon = Icons.Rounded.Vibration,
        trailing = {
            Switch(checked = state.hapticsEnabled, onCheckedChange = onHapticsChange)
        },
    )
    InsetDivider()
    SettingsRow(
        title = "Screenshots in clipboard",
        subtitle = "Show screenshots from the last hour in the keyboard's clipboard so you can paste them. Needs Photos access; nothing is uploaded.",
        icon = Icons.Rounded.Image,
        trailing = {
            Switch(checked = screenshotsEnabled, onCheckedChange = { onScreenshotsToggle() })
        },
    )
}
