/*
 * Shared Compose pieces for the app's screens: a logo, two button styles, a glass card, a settings
 * row with its switch and divider, a masked text field and a connection status line. Each one
 * reads colours and type from LocalFluentColors and LocalFluentTypography. Both buttons are 48 dp
 * tall, 24 dp round pills that drop to 0.4 alpha when disabled. A SettingsRow with an icon and
 * InsetDivider's default line up: 16 dp padding plus the 26 dp icon plus a 16 dp gap gives the
 * divider's 58 dp inset.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.render.drawPlaceholder
import app.voice.state.ConnectionTest
import app.voice.state.Failure
import app.voice.state.Idle
import app.voice.state.Success
import app.voice.state.Testing
import surfaces.panelSurface
import surfaces.pillSurface
import theme.LocalFluentColors
import theme.LocalFluentTypography

/** The app logo tile, [size] dp square; a null modifier means none. */
@Composable
fun AppLogo(size: Int, modifier: Modifier?) {
    // A null modifier falls back to the empty Modifier, so drawPlaceholder always gets a non-null
    // one.
    drawPlaceholder(size.dp, modifier ?: Modifier)
}

/** Filled pill for the main action of a card or screen. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val colors = LocalFluentColors.current
    // Modifier order matters here. Alpha and clip come before background, so the fill is rounded
    // and dims when disabled. Clickable follows clip, so the ripple stays inside the pill. Padding
    // comes last, so it insets only the content and the whole pill stays tappable.
    Row(
        modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(24.dp))
            .background(colors.textPrimary)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon and the text are drawn in the background colour, so they stand out against
            // the textPrimary fill. The null content description leaves the text as the button's
            // only label.
            Icon(icon, null, Modifier.size(18.dp), tint = colors.background)
            Spacer(Modifier.width(8.dp))
        }
        // The text is always present, so the button has a label even when no icon is given.
        Text(text, color = colors.background, style = LocalFluentTypography.current.button)
    }
}

/** Glass pill for the other actions; [destructive] colours it as a delete. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    icon: ImageVector? = null,
) {
    val colors = LocalFluentColors.current
    // One tint serves both icon and text: danger when destructive, otherwise textPrimary.
    val tint = if (destructive) colors.danger else colors.textPrimary
    val shape = RoundedCornerShape(24.dp)
    // pillSurface and clip get the same shape value, so the surface and the ripple area follow one
    // outline.
    Row(
        modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .pillSurface(shape)
            .clip(shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = tint, style = LocalFluentTypography.current.button)
    }
}

/** A glass card holding a column of rows. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // panelSurface gets a fixed 24 dp shape. The content runs in the Column's scope, so callers
    // can use weight and alignment.
    Column(modifier.panelSurface(RoundedCornerShape(24.dp)), content = content)
}

/**
 * One settings line: icon, title with an optional subtitle, then a [value] text or a [trailing]
 * control. With [onClick] the whole row is a button.
 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    value: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // Clickable is added only when onClick is given, so a row without it takes no taps and shows
    // no ripple. The 56 dp minimum height lets a title with a subtitle make the row taller.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(26.dp), tint = colors.iconTint)
            Spacer(Modifier.width(16.dp))
        }
        // weight(1f) gives the title column all leftover width, pushing value and trailing to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = typography.label)
            if (subtitle != null) {
                Text(subtitle, color = colors.textSecondary, style = typography.caption)
            }
        }
        // Value and trailing may both be given. Each then gets its own 12 dp gap, with the value
        // first.
        if (value != null) {
            Spacer(Modifier.width(12.dp))
            Text(value, color = colors.textSecondary, style = typography.caption)
        }
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

/** The switch used in settings rows. */
@Composable
fun SettingsSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    val colors = LocalFluentColors.current
    // Checked shows a success track with a background-coloured thumb. Unchecked shows a fieldFill
    // track, a textSecondary thumb and a border outline.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.background,
            checkedTrackColor = colors.success,
            uncheckedThumbColor = colors.textSecondary,
            uncheckedTrackColor = colors.fieldFill,
            uncheckedBorderColor = colors.border,
        ),
    )
}

/** A hairline between rows, starting [inset] from the left so it lines up with the row titles. */
@Composable
fun InsetDivider(inset: Dp = 58.dp) {
    // Padding comes before fillMaxWidth, so the line starts at inset and runs to the right edge.
    // The background follows height, so only the 1 dp strip is coloured.
    Box(
        Modifier
            .padding(start = inset)
            .fillMaxWidth()
            .height(1.dp)
            .background(LocalFluentColors.current.border)
    )
}

/** A single-line field that hides what is typed, with [label] shown while it is empty. */
@Composable
fun SecretTextField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean = true) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The box gives the field its 48 dp rounded fill. Label and field both sit at CenterStart and
    // overlap.
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(colors.fieldFill)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label is drawn under the field only while value is empty, so it acts as a
        // placeholder that vanishes on the first character.
        if (value.isEmpty()) {
            Text(label, color = colors.faint, style = typography.fieldText)
        }
        // PasswordVisualTransformation changes only what is drawn. value and onValueChange still
        // carry the plain text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = typography.fieldText.copy(color = colors.textPrimary),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/** One line under the key buttons saying how the last connection test went; nothing before one. */
@Composable
fun ConnectionStatus(connectionTest: ConnectionTest) {
    val colors = LocalFluentColors.current
    // Idle returns before anything is emitted, so nothing shows until a test starts.
    val (text, color) = when (connectionTest) {
        Idle -> return
        Testing -> "Testing the connection\u2026" to colors.textSecondary
        is Success -> "Connected to ${connectionTest.model}" to colors.success
        is Failure -> connectionTest.message to colors.danger
    }
    // Every other state becomes one label-styled line, 10 dp below whatever precedes it.
    Text(text, Modifier.padding(top = 10.dp), color = color, style = LocalFluentTypography.current.label)
}
