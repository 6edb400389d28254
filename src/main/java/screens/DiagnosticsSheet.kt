/*
 * Shows caller-supplied label and value pairs in a bottom-aligned Scrim panel, keeping the given
 * order. A title sits above the list and a full-width Close button below it, and both Close and a
 * tap on the dimmed area call onDismiss.
 */
package screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import components.SecondaryButton
import theme.LocalFluentColors
import theme.LocalFluentTypography

/** Bottom sheet listing [rows] as label and value; Close or a tap outside dismisses it. */
@Composable
fun DiagnosticsSheet(rows: List<Pair<String, String>>, onDismiss: () -> Unit) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    Scrim(onDismiss, Alignment.BottomCenter) {
        Text("Status and diagnostics", color = colors.textPrimary, style = typography.title)
        Spacer(Modifier.height(12.dp))
        // The 440 dp cap makes a long list scroll inside the sheet instead of pushing Close off
        // screen.
        LazyColumn(Modifier.heightIn(max = 440.dp)) {
            // Each Pair is split into label and value. No key is given, so rows are identified by
            // position.
            items(rows) { (label, value) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label is measured after the value and gets only the width left over, so
                    // a long value narrows the label.
                    Text(label, Modifier.weight(1f), color = colors.textSecondary, style = typography.label)
                    Spacer(Modifier.width(12.dp))
                    Text(value, color = colors.textPrimary, textAlign = TextAlign.End, style = typography.label)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        SecondaryButton("Close", onDismiss, Modifier.fillMaxWidth())
    }
}
