/*
 * Lays out a centered sheet for a blocker: a title, a body, a full-width accent pill that runs
 * onAction, and a full-width Cancel button that runs onCancel. The class only holds its text,
 * colors and callbacks, and the caller decides when the sheet is shown and what the callbacks do.
 * Typography comes from LocalAppTypography, so it follows whatever the surrounding composition
 * provides.
 */
package app.apikey

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import components.SecondaryButton
import theme.AppColors
import theme.LocalAppTypography

/** Sheet body for a blocker: centered title and body, a pill action button and a Cancel button. */
class BlockerSheetContent(
    private val colors: AppColors,
    private val title: String,
    private val body: String,
    private val onAction: () -> Unit,
    private val onCancel: () -> Unit,
    private val action: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = title,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                style = LocalAppTypography.current.title,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = body,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = LocalAppTypography.current.body,
            )
            Spacer(Modifier.height(22.dp))
            // The modifier order matters: clip comes before background so the accent fill is
            // rounded, and clickable comes last so the touch ripple is clipped to the same pill. A
            // 26dp radius on a 52dp height is half the height, which gives fully round ends.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(colors.accent)
                    .clickable(onClick = onAction),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = action, color = Color.White, style = LocalAppTypography.current.button)
            }
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Cancel", onCancel, Modifier.fillMaxWidth())
        }
    }
}
