/*
 * Supplies one item for a consent row, declared with a RowScope receiver so it is called from
 * inside a Row. All colors come from the passed palette.
 */
package app.apikey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icons.VerifiedIcon
import theme.AppColors
import theme.LocalAppTypography

/**
 * Row content chosen by [kind]: 0 "Not now", 1 "Agree and continue",
 * 2 the verified icon, anything else "Privacy Policy".
 */
internal class ConsentButtons(
    private val colors: AppColors,
    private val kind: Int,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Matching is by exact value, so 3 or -1 both fall to the Privacy Policy branch.
        when (kind) {
            0 -> Text("Not now", color = colors.textSecondary)
            1 -> Text("Agree and continue", color = colors.accent)
            // Only this branch sets a fixed size, 20 dp.
            2 -> Icon(VerifiedIcon, "Verified", Modifier.size(20.dp), tint = colors.success)
            else -> Text(
                "Privacy Policy",
                color = colors.textMuted,
                style = LocalAppTypography.current.caption,
            )
        }
    }
}
