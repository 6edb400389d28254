/*
 * Lays out the main screen's tab bodies and the permission list shown in Settings. TabContent
 * picks one screen from tab and wires its callbacks to two places: MainViewModel, and the caller's
 * onShowMessage, onSelectTab and onOpenUrl. Each composable here gets MainViewModel from
 * viewModel(), so all of them share the same instance for the same owner. Actions that need the
 * hosting activity go through a safe cast to MainActivity, and outside that activity they do
 * nothing. The permission rows show granted or missing only from the permissions value the caller
 * passes in.
 */
package screens

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.apikey.AnimatedPageContent
import app.auth.User
import app.correction.AppListRequest
import app.correction.Permissions
import app.correction.SetupStatus
import app.fluent.store.AppSettings
import app.voice.state.ConnectionTest
import app.voice.state.DownloadProgress
import app.voice.state.MainViewModel
import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.data.TranscriptEntry
import components.GlassCard
import components.InsetDivider
import components.PrimaryButton
import components.SecondaryButton
import components.SettingsRow
import components.SettingsSwitch
import navigation.Screen
import theme.LocalFluentColors
import theme.LocalFluentTypography

/** Content of one tab of the main screen, chosen by [tab]. */
@Composable
fun TabContent(
    tab: Screen,
    settings: AppSettings,
    contentPadding: PaddingValues,
    transcripts: List<TranscriptEntry>,
    downloadProgress: DownloadProgress,
    permissions: Permissions,
    apiKey: String?,
    connectionTest: ConnectionTest,
    status: SetupStatus,
    currentUser: User?,
    topInset: Dp,
    bottomInset: Dp,
    onOpenTranscript: (Long) -> Unit,
    onShowMessage: (String) -> Unit,
    onShowDiagnostics: () -> Unit,
    onShowConfirmDialog: () -> Unit,
    onSelectTab: (Screen) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    val viewModel: MainViewModel = viewModel()
    val context = LocalContext.current
    // This is null when the context is not a MainActivity. In that case the status card is
    // skipped, and any permission action that goes through the activity does nothing.
    val activity = context as? MainActivity
    when (tab) {
        // Copy and delete each report a short message through onShowMessage after their action has
        // run.
        Screen.HISTORY -> HistoryScreen(
            transcripts = transcripts,
            historyEnabled = settings.keepTranscriptHistory,
            contentPadding = contentPadding,
            onTurnOnHistory = { viewModel.update { copy(historyEnabled = true) } },
            onOpenTranscript = onOpenTranscript,
            onCopy = { entry ->
                copyText(context, entry.text)
                onShowMessage("Copied")
            },
            onDeleteAll = {
                viewModel.clearTranscripts()
                onShowMessage("History cleared")
            },
        )
        // StyleScreen gets the same view model, so its switch and its style picks write to the
        // shared state.
        Screen.STYLE -> StyleScreen(settings, contentPadding, viewModel)
        // The trailing lambda fills SettingsScreen's slot with the status card and the permissions
        // card. ready is true only when status is READY. notReady is true whenever a permission is
        // missing or apiKey is null.
        Screen.SETTINGS -> SettingsScreen(
            settings, permissions, apiKey, connectionTest, downloadProgress, currentUser, contentPadding,
            onShowMessage, onShowDiagnostics,
            onOpenStyle = { onSelectTab(Screen.STYLE) },
            onOpenUrl = onOpenUrl,
        ) {
            // Status header and permissions at the top of Settings.
            activity?.StatusCard(
                ready = status == SetupStatus.READY,
                notReady = !permissions.isComplete() || apiKey == null,
                snoozed = settings.isActive(),
                topPadding = 0.dp,
                onClick = onShowDiagnostics,
            )
            PermissionsCard(permissions, onShowConfirmDialog)
        }
    }
}

/**
 * Microphone, overlay, accessibility, notifications and battery, each with "Allow" while missing
 * and a check once granted. Battery goes through MainActivity's confirm dialog.
 */
@Composable
fun PermissionsCard(permissions: Permissions, onShowConfirmDialog: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val viewModel: MainViewModel = viewModel()
    // The granted flag in the result is ignored. refreshPermissions is called after the system
    // dialog returns, whether the permission was granted or denied.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.refreshPermissions()
    }
    GlassCard(Modifier.fillMaxWidth()) {
        PermissionRow("Microphone", "To hear you while you dictate", Icons.Rounded.Mic, permissions.microphone) {
            // Uses the activity's launcher. If the cast failed or the launcher is null, the tap
            // does nothing.
            activity?.audioPermissionLauncher?.launch(Manifest.permission.RECORD_AUDIO)
        }
        InsetDivider(58.dp)
        PermissionRow("Display over other apps", "For the floating bubble", Icons.Rounded.Layers, permissions.overlay) {
            activity?.openOverlaySettings()
        }
        InsetDivider(58.dp)
        PermissionRow("Accessibility service", "To type into any app", Icons.Rounded.TouchApp, permissions.accessibility) {
            // runCatching swallows any failure to start the settings screen, such as no activity
            // handling the intent, so the tap just has no effect.
            runCatching { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        }
        InsetDivider(58.dp)
        PermissionRow("Notifications", "Dictation status and new versions", Icons.Rounded.Notifications, permissions.notifications) {
            // This launcher is registered here through rememberLauncherForActivityResult, so it
            // exists only while this card is composed.
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        InsetDivider(58.dp)
        // The battery row has no launcher; its Allow button calls onShowConfirmDialog directly.
        PermissionRow(
            "Battery unrestricted", "Keeps dictation running in the background", Icons.Rounded.BatteryFull,
            permissions.batteryUnrestricted, onShowConfirmDialog,
        )
    }
}

/** A permission row: "Allow" while missing, an accent check once granted. */
@Composable
private fun PermissionRow(title: String, subtitle: String, icon: ImageVector, granted: Boolean, onAllow: () -> Unit) {
    val colors = LocalFluentColors.current
    SettingsRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        trailing = {
            if (granted) {
                // Once the permission is granted, the row shows only the check and offers no
                // action.
                Icon(Icons.Rounded.Check, "Allowed", Modifier.size(22.dp), tint = colors.accent)
            } else {
                SecondaryButton("Allow", onAllow)
            }
        },
    )
}

/** The latest transcript: app icon, app and age, three lines of text, Copy and Open. */
@Composable
internal fun RecentTranscriptCard(entry: TranscriptEntry, onOpen: () -> Unit, onCopy: () -> Unit) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // clickable comes before padding, so the padded area is part of the tap target. The Open
    // button below calls the same onOpen.
    Column(Modifier.clickable(onClick = onOpen).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryIcon(entry.appLabel, 28.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the label the width left after the age text is measured, so a long
            // label ellipsizes instead of pushing the age out.
            Text(
                entry.appLabel,
                Modifier.weight(1f),
                color = colors.textPrimary,
                style = typography.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            Text(timeLabel(entry.timestampMs), color = colors.textTertiary, style = typography.caption)
        }
        Spacer(Modifier.height(10.dp))
        // The body is capped at three lines with an ellipsis; the full text is reached through
        // onOpen.
        Text(
            entry.text,
            color = colors.textPrimary.copy(alpha = 0.88f),
            style = typography.body,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("Copy", onCopy, icon = Icons.Rounded.ContentCopy)
            SecondaryButton("Open", onOpen)
        }
    }
}

/**
 * The Style tab: "Match each app", then for each kind of app the writing style it gets, one
 * selectable card per style. Dimmed while matching is off.
 */
@Composable
fun StyleScreen(settings: AppSettings, contentPadding: PaddingValues, viewModel: MainViewModel) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // verticalScroll comes before the paddings, so the paddings belong to the scrolling content
    // and scroll away with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Style", Modifier.padding(start = 4.dp, top = 14.dp), color = colors.textPrimary, style = typography.title)
        GlassCard(Modifier.fillMaxWidth()) {
            // The switch shows settings.styleEnabled and writes through setStyleEnabled. It moves
            // only when updated settings come back in.
            SettingsRow(
                title = "Match each app",
                subtitle = "Adjust capitals and punctuation to where you're typing",
                icon = Icons.Rounded.Apps,
                trailing = { SettingsSwitch(settings.styleEnabled, viewModel::setStyleEnabled) },
            )
        }
        // AnimatedPageContent draws inside AnimatedContent; each kind of app keeps its own page.
        for (category in AppListRequest.entries) {
            // Each entry of AppListRequest gets its own AnimatedContent, keyed to that entry.
            // Picks on each page are reported through setStyle.
            AnimatedContent(category, label = "style") { page ->
                AnimatedPageContent(page, settings, colors, viewModel::setStyle)
            }
        }
    }
}
