/*
 * Builds the settings-screen sections for the API key, app updates and apps where the floating
 * control is hidden. The two key sections pass their inputs straight to panels, and
 * GeminiKeySection first takes apart an AppSettings. UpdateSection reads one UpdateState value
 * twice: once for the text of its status row, and once to choose between an install button and a
 * check button. ExcludedAppsSection gets its search text and excluded set as MutableState from the
 * caller, so both live on across recompositions, and nothing is saved until Save is tapped.
 */
package app.apikey

import android.Manifest
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import theme.AppColors
import theme.LocalAppTypography
import app.fluent.store.AppSettings
import app.voice.state.ConnectionTest
import app.voice.state.InstalledApp
import com.pelvora.fluent.VoiceApp
import components.InsetDivider
import components.PrimaryButton
import components.SettingsRow
import app.update.UpdateManager
import app.update.UpdateState

/**
 * Passes every argument unchanged to ConnectionTestPanel, so the panel's callbacks are the
 * caller's callbacks.
 */
@Composable
internal fun AnimatedVisibilityScope.ConnectionTestSection(
    apiKey: String,
    connectionTest: ConnectionTest,
    onKeyChange: (String) -> Unit,
    onRetry: () -> Unit,
    onResult: (ConnectionTest) -> Unit,
) {
    ConnectionTestPanel(apiKey, connectionTest, onKeyChange, onRetry, onResult)
}

@Composable
internal fun AnimatedVisibilityScope.GeminiKeySection(
    settings: AppSettings,
    onKeyChange: (String) -> Unit,
    onTest: (String, String) -> Unit,
    onModelChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Passes only the model's label, not the model object, so the panel shows and compares text,
    // and a new model comes back through onModelChange as a String.
    GeminiKeyPanel(
        (LocalContext.current.applicationContext as VoiceApp).keyStore().keyStatus(),
        settings.model,
        settings.keyVerified,
        onKeyChange,
        onTest,
        onModelChange,
        onDismiss,
    )
}

@Composable
internal fun ColumnScope.UpdateSection(
    versionName: String,
    permissionLauncher: ActivityResultLauncher<String>,
    updateState: State<UpdateState>,
    context: Context,
    notificationsAllowed: State<Boolean>,
) {
    // The when covers every UpdateState, so a new state will not compile until it gets text here.
    // Progress is a fraction that toInt truncates, so 0.427 shows as "42%". Blank release notes
    // fall back to the installed-version line.
    val (headline, detail) = when (val s = updateState.value) {
        UpdateState.Idle -> "Fluent $versionName" to
            "Fluent checks the website for new versions and tells you."
        UpdateState.Checking -> "Checking for updates…" to "You have $versionName."
        UpdateState.UpToDate -> "Fluent is up to date" to
            "You have the latest version, $versionName."
        is UpdateState.Available -> "Fluent ${s.release.version} is available" to
            s.release.notes.ifBlank { "You have $versionName." }
        is UpdateState.Downloading ->
            "Downloading ${s.release.version}… ${(s.progress * 100).toInt()}%" to
                "Keep Fluent open until Android asks to install."
        is UpdateState.NeedsPermission ->
            "Allow Fluent to install the update" to
                "Turn on “Allow from this source”, come back, and tap Update again."
        is UpdateState.Installing ->
            "Installing ${s.release.version}…" to "Tap Update when Android asks."
        is UpdateState.Failed ->
            "Update didn't work" to s.message
    }

    // The status row has no onClick, so all actions go through the buttons below.
    SettingsRow(
        title = headline,
        subtitle = detail,
        icon = Icons.Filled.SystemUpdate,
    )

    // Release the primary button can install, if the current state carries one.
    val pending = when (val s = updateState.value) {
        is UpdateState.Available -> s.release
        is UpdateState.NeedsPermission -> s.release
        is UpdateState.Failed -> s.release
        else -> null
    }
    // Shows only one of the two buttons at a time, each given weight 1f so it fills the row.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (pending != null) {
            // The release is captured when the row is composed, so a tap in NeedsPermission or
            // Failed sends the same release to UpdateManager.install again. This matches the
            // NeedsPermission text that asks the user to tap Update again.
            PrimaryButton(
                text = "Update now",
                onClick = { UpdateManager.install(context, pending) },
                modifier = Modifier.weight(1f),
            )
        } else {
            // Checking is disabled while a check, download or install is under way. Idle and
            // UpToDate leave it enabled. Available, NeedsPermission and Failed never reach this
            // branch.
            val busy = updateState.value is UpdateState.Checking ||
                updateState.value is UpdateState.Downloading ||
                updateState.value is UpdateState.Installing
            PrimaryButton(
                text = "Check for updates",
                onClick = { UpdateManager.check(context) },
                modifier = Modifier.weight(1f),
                enabled = !busy,
            )
        }
    }
    // The opt-in row appears only while notificationsAllowed is false. The permission result goes
    // to whatever callback the caller registered on permissionLauncher, and that callback is
    // expected to update the state.
    if (!notificationsAllowed.value) {
        InsetDivider(58.dp)
        // Reuses the update icon, and the 58.dp divider inset above sets it apart from the update
        // rows.
        SettingsRow(
            title = "Tell me about new versions",
            subtitle = "Turn on notifications so Fluent can let you know",
            icon = Icons.Filled.SystemUpdate,
            onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
        )
    }
}

@Composable
internal fun ColumnScope.ExcludedAppsSection(
    colors: AppColors,
    installedApps: List<InstalledApp>,
    excludedApps: MutableState<Set<String>>,
    onSave: (Set<String>) -> Unit,
    searchQuery: MutableState<String>,
) {
    Text("Excluded apps", color = colors.deep, style = LocalAppTypography.current.sheetBody)
    Text(
        "The floating control never appears in these apps",
        color = colors.mute,
        style = LocalAppTypography.current.noteText,
    )

    // Space between the heading and the search field.
    Spacer(Modifier.height(14.dp))

    // Search field: icon, then the query with a placeholder while it is empty.
    Row(
        Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(colors.fieldFill)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = colors.mute)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder sits in the same Box under the text field and is removed as soon as
            // the query has any character.
            if (searchQuery.value.isEmpty()) {
                Text("Search apps", color = colors.faint, style = LocalAppTypography.current.fieldText)
            }
            // Every keystroke writes into the caller's searchQuery, which recomposes this section
            // and filters the list again.
            BasicTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalAppTypography.current.fieldText.copy(color = colors.deep),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }
    Spacer(Modifier.height(8.dp))

    // The filter runs again on every recomposition over the whole list. An empty query matches
    // every app, because contains("") is true, and a match on either the label or the package name
    // keeps the app, ignoring case.
    val listedApps = installedApps.filter {
        it.label.contains(searchQuery.value, ignoreCase = true) ||
            it.packageName.contains(searchQuery.value, ignoreCase = true)
    }

    // Checks installedApps, not listedApps, so a search with no matches shows an empty list and no
    // loading note.
    if (installedApps.isEmpty()) {
        Text(
            "Reading your installed apps…",
            Modifier.padding(vertical = 12.dp),
            color = colors.faint,
            style = LocalAppTypography.current.noteText,
        )
    }

    // The max height holds the list at 360.dp, and it scrolls inside that height rather than
    // growing with the number of apps.
    LazyColumn(Modifier.heightIn(max = 360.dp)) {
        items(listedApps) { app ->
            ExcludedAppRow(app = app, excludedApps = excludedApps, colors = colors)
        }
    }

    Spacer(Modifier.height(14.dp))
    // Sends whatever set excludedApps holds at the moment of the tap. Changes made in the rows
    // stay in that state until then.
    PrimaryButton(
        text = "Save",
        onClick = { onSave(excludedApps.value) },
        modifier = Modifier.fillMaxWidth(),
    )
}
