/*
 * Draws one step of a numbered sequence: a header row with a circular badge, the step label and an
 * optional tag, followed by either the step's content or a placeholder hint. The two flags act
 * independently: showDone picks a check mark or the index for the badge, while isDone decides
 * whether content is composed at all. The content lambda is invoked only in the isDone branch, so
 * its composables are absent from the tree until then.
 */
package app.apikey

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import theme.AppColors
import theme.LocalAppTypography

/** Step card: numbered (or checked) header row, then the step's content once it is unlocked. */
class StepCompletionContent(
    val isDone: Boolean,
    private val content: @Composable () -> Unit,
    private val colors: AppColors,
    private val label: String,
    private val optional: Boolean,
    private val showDone: Boolean,
    private val index: Int,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier.padding(start = 16.0.dp, top = 16.0.dp, end = 16.0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(28.0.dp).clip(CircleShape).background(colors.textPrimary),
                contentAlignment = Alignment.Center,
            ) {
                if (showDone) {
                    Icon(Icons.Rounded.Check, "Done", Modifier.size(16.0.dp), tint = colors.background)
                } else {
                    Text(text = "$index", style = LocalAppTypography.current.caption, color = colors.background)
                }
            }
            Spacer(modifier = Modifier.width(12.0.dp))
            // weight(1f) lets the label fill the remaining width, which pushes the Optional tag to
            // the end of the row.
            Text(text = label, style = LocalAppTypography.current.subtitle, color = colors.textPrimary, modifier = Modifier.weight(1.0f))
            if (optional) {
                Text(text = "Optional", style = LocalAppTypography.current.caption, color = colors.textMuted)
            }
        }
        if (isDone) {
            content()
        } else {
            // The 56dp start padding equals the row's 16dp padding plus the 28dp badge and the
            // 12dp spacer, so the hint lines up under the label.
            Text("Finish the step above first.", style = LocalAppTypography.current.body, color = colors.textMuted, modifier = Modifier.padding(start = 56.0.dp, top = 2.0.dp, bottom = 16.0.dp))
        }
    }
}
