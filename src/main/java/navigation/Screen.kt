/*
 * Lists the three tabs, pairing each label string with a Material rounded icon. The order of the
 * entries is their ordinal order.
 */
package navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Style
import androidx.compose.ui.graphics.vector.ImageVector

/** The tabs, in tab-bar order. */
enum class Screen(val label: String, val icon: ImageVector) {
    HISTORY("History", Icons.Rounded.History),
    STYLE("Style", Icons.Rounded.Style),
    SETTINGS("Settings", Icons.Rounded.Settings),
}
