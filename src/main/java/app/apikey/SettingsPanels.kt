/*
 * The panels and the app row that ScreenContent's sections draw: the key field with its test, the
 * key with its model, and one installed app with its excluded switch.
 */
package app.apikey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.voice.state.ConnectionTest
import app.voice.state.Failure
import app.voice.state.Success
import app.voice.state.InstalledApp
import components.PrimaryButton
import components.SecondaryButton
import components.SecretTextField
import components.SettingsSwitch
import theme.AppColors
import theme.LocalAppColors
import theme.LocalAppTypography

/** The key field, Test, and the test's outcome. */
@Composable
internal fun ConnectionTestPanel(
    apiKey: String,
    connectionTest: ConnectionTest,
    onKeyChange: (String) -> Unit,
    onRetry: () -> Unit,
    onResult: (ConnectionTest) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        SecretTextField(apiKey, onKeyChange, "Paste your key")
        Spacer(Modifier.height(12.dp))
        SecondaryButton("Test", onRetry, Modifier.fillMaxWidth())
        TestOutcome(connectionTest)
    }
}

/** The saved key (masked) and the model it is used with; Test sends both. */
@Composable
internal fun GeminiKeyPanel(
    apiKey: String?,
    modelLabel: String,
    keyVerified: Boolean,
    onKeyChange: (String) -> Unit,
    onTest: (String, String) -> Unit,
    onModelChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAppColors.current
    Column(Modifier.padding(16.dp)) {
        Text(
            if (apiKey == null) "No key saved" else "Saved key: $apiKey",
            color = if (keyVerified) colors.success else colors.textSecondary,
            style = LocalAppTypography.current.label,
        )
        Text("Model: $modelLabel", color = colors.textSecondary, style = LocalAppTypography.current.caption)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("Test", { onTest(apiKey.orEmpty(), modelLabel) }, Modifier.weight(1f))
            SecondaryButton("Close", onDismiss)
        }
    }
}

/** Idle and Testing show nothing; Success names the model, Failure gives its message. */
@Composable
private fun TestOutcome(connectionTest: ConnectionTest) {
    val colors = LocalAppColors.current
    val (text, color) = when (connectionTest) {
        is Success -> "Connected to ${connectionTest.model}" to colors.success
        is Failure -> connectionTest.message to colors.warning
        else -> return
    }
    Text(text, Modifier.padding(top = 10.dp), color = color, style = LocalAppTypography.current.caption)
}

/** One installed app; the switch adds it to or removes it from the excluded set. */
@Composable
internal fun ExcludedAppRow(app: InstalledApp, excludedApps: MutableState<Set<String>>, colors: AppColors) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(app.label, color = colors.textPrimary, style = LocalAppTypography.current.label)
            Text(app.packageName, color = colors.textSecondary, style = LocalAppTypography.current.caption)
        }
        SettingsSwitch(
            app.packageName in excludedApps.value,
            { on -> excludedApps.value = if (on) excludedApps.value + app.packageName else excludedApps.value - app.packageName },
        )
    }
}
