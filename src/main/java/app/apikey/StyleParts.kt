package app.apikey

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.correction.AppListRequest
import app.correction.Palette
import app.correction.ThemeResolver
import app.correction.WritingStyle
import surfaces.panelSurface
import theme.LocalFluentColors
import theme.LocalFluentTypography

/**
 * A still preview of the recording bar in [palette]: pause, nine bars and the time, then the
 * stop square, on a 40 dp capsule 6.5 times as wide as it is tall, like RecordingView.
 */
@Composable
fun ListeningIndicator(palette: Palette) {
    val content = Color(palette.content)
    val accent = Color(palette.accent)
    Box(Modifier.fillMaxWidth().padding(top = 18.dp), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .size(width = 260.dp, height = 40.dp)
                .clip(CircleShape)
                .background(Color(palette.surface))
                .padding(horizontal = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(width = 3.dp, height = 14.dp).background(content))
            Spacer(Modifier.width(4.dp))
            Box(Modifier.size(width = 3.dp, height = 14.dp).background(content))
            Spacer(Modifier.width(16.dp))
            for (level in listOf(0.3f, 0.6f, 0.9f, 0.5f, 0.75f, 0.4f, 0.8f, 0.55f, 0.35f)) {
                Box(Modifier.size(width = 3.dp, height = (6 + 22 * level).dp).clip(CircleShape).background(accent))
                Spacer(Modifier.width(3.dp))
            }
            Text("0:00", Modifier.weight(1f).padding(start = 4.dp), color = content, style = LocalFluentTypography.current.caption)
            Box(Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(accent))
        }
    }
}

/**
 * The recording bar's glass: "Match keys" follows [parent] (the keys' appearance), or Light or
 * Dark. Each choice shows its resolved colour; a tap passes its id to [onStyleChange].
 */
@Composable
fun GlassStylePicker(current: String, parent: String, onStyleChange: (String) -> Unit) {
    val colors = LocalFluentColors.current
    val dark = isSystemInDarkTheme()
    val selected = ThemeResolver.normalizeThemeOption(current)
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        for ((id, label) in listOf("match" to "Match keys", "light" to "Light", "dark" to "Dark")) {
            val palette = ThemeResolver.resolveThemeSetting(parent, id, dark)
            val shape = RoundedCornerShape(18.dp)
            Column(
                Modifier
                    .weight(1f)
                    .clip(shape)
                    .border(if (id == selected) 2.dp else 1.dp, if (id == selected) colors.accent else colors.border, shape)
                    .clickable(role = Role.RadioButton) { onStyleChange(id) }
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.fillMaxWidth().height(22.dp).clip(CircleShape).background(Color(palette.surface)))
                Spacer(Modifier.height(8.dp))
                Text(label, color = colors.textPrimary, style = LocalFluentTypography.current.caption)
            }
        }
    }
}

/** What the recognizer heard for a style page: its [AppListRequest.sample] as dictated, unstyled. */
@Composable
fun RecognizerStatus(page: AppListRequest) {
    val colors = LocalFluentColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.fieldFill)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Mic, null, Modifier.size(18.dp), tint = colors.textSecondary)
        Spacer(Modifier.width(10.dp))
        Text("\u201C${page.sample}\u201D", color = colors.textSecondary, style = LocalFluentTypography.current.draftText)
    }
}

/** A glass card for one writing style: its name, the [draft] in it, and a check when selected. */
@Composable
fun SelectableCard(title: WritingStyle, draft: String, isSelected: Boolean, onClick: () -> Unit) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .panelSurface(shape)
            .then(if (isSelected) Modifier.border(2.dp, colors.accent, shape) else Modifier)
            .clip(shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(styleLabel(title), Modifier.weight(1f), color = colors.textPrimary, style = typography.label)
            if (isSelected) {
                Icon(Icons.Rounded.Check, "Selected", Modifier.size(20.dp), tint = colors.accent)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(draft, color = colors.textSecondary, style = typography.draftText)
    }
}

private fun styleLabel(style: WritingStyle): String = when (style) {
    WritingStyle.FORMAL -> "Formal"
    WritingStyle.CASUAL -> "Casual"
    WritingStyle.VERY_CASUAL -> "Very casual"
    else -> style.name.lowercase().replaceFirstChar { it.uppercase() }
}
