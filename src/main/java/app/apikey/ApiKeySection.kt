/*
 * Draws a padded column where the user pastes a key, saves it or tests it, and sees the test
 * status. The typed text lives in the caller's draft state: the field writes each change into it,
 * and both buttons pass its current value to their callbacks. The enabled flag gates the field and
 * both buttons together. savedKey decides whether the saved-key line appears and which field label
 * shows.
 */
package app.apikey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import components.ConnectionStatus
import components.PrimaryButton
import components.SecondaryButton
import components.SecretTextField
import theme.AppColors
import theme.LocalAppTypography
import app.voice.state.ConnectionTest

internal class ApiKeySection(
    private val savedKey: String?,
    private val colors: AppColors,
    private val enabled: Boolean,
    private val connectionTest: ConnectionTest,
    private val draft: MutableState<String>,
    private val onSave: (String) -> Unit,
    private val onTest: (String) -> Unit,
    private val canTest: Boolean,
) {
    /**
     * Reads draft.value during composition, so each keystroke recomposes this block with the new
     * text.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            // A null savedKey hides this line and its spacer, and selects the first-time field
            // label.
            if (savedKey != null) {
                Text(
                    text = "Saved key: $savedKey",
                    color = colors.success,
                    style = LocalAppTypography.current.label,
                )
                Spacer(Modifier.height(10.dp))
            }
            SecretTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                label = if (savedKey == null) "Paste your key" else "Paste a new key",
                enabled = enabled,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Blank text is rejected: a draft of only spaces keeps Save disabled, and
                // non-blank text is passed on untrimmed.
                PrimaryButton(
                    "Save key",
                    { onSave(draft.value) },
                    Modifier.weight(1f),
                    enabled && !draft.value.isBlank(),
                )
                // canTest enables Test even with an empty draft; with canTest false and an empty
                // draft, Test stays disabled.
                SecondaryButton(
                    "Test",
                    { onTest(draft.value) },
                    enabled = enabled && (canTest || !draft.value.isBlank()),
                )
            }
            ConnectionStatus(connectionTest)
            Spacer(
                Modifier.height(8.dp)
            )
            Text(
                text = "Get a free key at aistudio.google.com. It stays in the Android keystore on this phone.",
                color = colors.textMuted,
                style = LocalAppTypography.current.caption,
            )
        }
    }
}
