/*
 * Builds the Settings tab as one scrolling column of GlassCards. Values arrive as parameters or
 * from MainViewModel, and changes go back through its setters or through `update`, which takes a
 * copy-style lambda on the stored settings. Some actions need the hosting MainActivity (photos
 * permission, keyboard settings) and do nothing when the context is not one. The private
 * composables split the API key and offline-engine card and the learned-words card, with its edit
 * sheet, out of the main function; they keep their own open or draft state in saveable state.
 */
package screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.apikey.ApiKeySection
import app.apikey.ExcludedAppsSection
import app.apikey.GlassSettingsContent
import app.apikey.UpdateSection
import app.auth.SessionManager
import app.auth.User
import app.correction.EngineType
import app.correction.ModelStatus
import app.correction.Permissions
import app.fluent.engine.PhononInstaller
import app.speech.PhononManager
import app.fluent.store.AppSettings
import app.update.UpdateChecker
import app.voice.state.ConnectionTest
import app.voice.state.DownloadProgress
import app.voice.state.MainViewModel
import app.voice.state.Success
import com.pelvora.fluent.MainActivity
import components.GlassCard
import components.InsetDivider
import components.PrimaryButton
import components.SecondaryButton
import components.SettingsRow
import components.SettingsSwitch
import theme.LocalFluentColors
import theme.LocalFluentTypography

/**
 * The Settings tab: the API key card with offline mode and the two model rows, learned words,
 * the switches, writing style, the glass card, excluded apps, updates, status and setup rows,
 * and the account.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    permissions: Permissions,
    apiKey: String?,
    connectionTest: ConnectionTest,
    downloadProgress: DownloadProgress,
    currentUser: User?,
    contentPadding: PaddingValues,
    onShowMessage: (String) -> Unit,
    onShowDiagnostics: () -> Unit,
    onOpenStyle: () -> Unit,
    onOpenUrl: (String) -> Unit,
    header: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    val context = LocalContext.current
    // A safe cast, so `activity` is null when the context is not MainActivity; every call through
    // it uses `?.` and then does nothing.
    val activity = context as? MainActivity
    // Obtains the MainViewModel scoped to the nearest ViewModelStoreOwner, so this screen shares
    // it with anything else in that owner.
    val viewModel: MainViewModel = viewModel()
    // The installed app list is collected as state only to feed the excluded apps picker further
    // down.
    val installedApps by viewModel.installedApps.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The caller's header runs first, inside the same scrolling column and spacing.
        header()

        GlassCard(Modifier.fillMaxWidth()) {
            ApiKeyCard(settings, permissions, apiKey, connectionTest, downloadProgress, viewModel)
        }

        GlassCard(Modifier.fillMaxWidth()) {
            LearnedWordsCard(settings, viewModel)
        }

        GlassCard(Modifier.fillMaxWidth()) {
            SettingsRow(
                title = "Keep transcript history",
                subtitle = "Stored only on this phone",
                icon = Icons.Rounded.History,
                trailing = {
                    SettingsSwitch(settings.keepTranscriptHistory, { on -> viewModel.update { copy(historyEnabled = on) } })
                },
            )
            InsetDivider(58.dp)
            // Tapping the row opens the style screen, while the trailing switch toggles the
            // feature on its own.
            SettingsRow(
                title = "Match each app",
                subtitle = "Adjust capitals and punctuation to where you're typing",
                icon = Icons.Rounded.Apps,
                onClick = onOpenStyle,
                trailing = { SettingsSwitch(settings.styleEnabled, viewModel::setStyleEnabled) },
            )
        }

        // Screenshots in the keyboard's clipboard need the photos permission; the switch asks for
        // it through MainActivity, which reads it again on resume, and turning it off leads to the
        // app's system settings, where it can be revoked.
        val screenshotsEnabled = activity?.mediaPermissionGranted?.value == true
        // GlassSettingsContent returns the card's content, built from the settings, the theme
        // colors and these callbacks.
        GlassCard(
            Modifier.fillMaxWidth(),
            content = GlassSettingsContent(
                state = settings,
                onStyleChange = { id -> viewModel.update { copy(overlayTheme = id) } },
                colors = colors,
                onHapticsChange = viewModel::setHapticFeedback,
                screenshotsEnabled = screenshotsEnabled,
                onScreenshotsToggle = {
                    if (!screenshotsEnabled) {
                        // Both image permissions are requested together, so on Android versions
                        // with partial photo access the user can grant selected photos only; with
                        // no activity nothing is launched.
                        activity?.mediaPermissionLauncher?.launch(
                            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                        )
                    } else {
                        // runCatching swallows the exception thrown when no activity can handle
                        // the app details intent.
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                            )
                        }
                    }
                },
            ),
        )

        GlassCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(16.dp)) {
                // Keyed on the stored list, so local edits are replaced by the saved value
                // whenever excludedApps changes; the search text is saveable and outlives
                // rotation.
                val excluded = remember(settings.excludedApps) { mutableStateOf(settings.excludedApps) }
                val search = rememberSaveable { mutableStateOf("") }
                ExcludedAppsSection(
                    colors,
                    installedApps,
                    excluded,
                    { apps ->
                        viewModel.update { copy(excludedApps = apps) }
                        // The confirmation shows right after the update call, without waiting for
                        // the write to finish.
                        onShowMessage("Saved")
                    },
                    search,
                )
            }
        }

        // The grant result is ignored; refreshPermissions re-reads the real state, which then
        // arrives as new `permissions`.
        val notificationsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            viewModel.refreshPermissions()
        }
        // Reseeded from `permissions.notifications` each time a new Permissions value comes in, so
        // UpdateSection always starts from the latest state.
        val notificationsAllowed = remember(permissions) { mutableStateOf(permissions.notifications) }
        GlassCard(Modifier.fillMaxWidth()) {
            // UpdateChecker.state is read from the shared UpdateChecker object rather than the
            // ViewModel.
            UpdateSection(
                viewModel.appVersion,
                notificationsLauncher,
                UpdateChecker.state.collectAsState(),
                context,
                notificationsAllowed,
            )
        }

        GlassCard(Modifier.fillMaxWidth()) {
            SettingsRow(
                title = "Status and diagnostics",
                subtitle = "Live device and service state",
                icon = Icons.Rounded.Info,
                onClick = onShowDiagnostics,
            )
            InsetDivider(58.dp)
            // The subtitle follows `keyboardEnabled` only; tapping does nothing without
            // MainActivity.
            SettingsRow(
                title = "Keyboard settings",
                subtitle = if (permissions.keyboardEnabled) "Fluent keyboard is on" else "Fluent keyboard is off",
                icon = Icons.Rounded.Keyboard,
                onClick = { activity?.openKeyboardSettings() },
            )
            InsetDivider(58.dp)
            // Replay only sets `onboardingComplete` back to false; no permission, key or other
            // setting is reset.
            SettingsRow(
                title = "Replay setup",
                subtitle = "Walk through the setup steps again",
                icon = Icons.Rounded.Replay,
                onClick = { viewModel.update { copy(onboardingComplete = false) } },
            )
        }

        GlassCard(Modifier.fillMaxWidth()) {
            // The title falls back from name to email to "Not signed in"; with no user the
            // subtitle is null.
            SettingsRow(
                title = currentUser?.name ?: currentUser?.email ?: "Not signed in",
                subtitle = currentUser?.email,
                icon = Icons.Rounded.Person,
            )
            if (currentUser != null) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // Sign out goes straight to SessionManager; this row disappears only once the
                    // caller passes a null `currentUser`.
                    SecondaryButton("Sign out", { SessionManager.signOut() }, Modifier.fillMaxWidth())
                }
            }
            InsetDivider(58.dp)
            SettingsRow(
                title = "Privacy Policy",
                icon = Icons.Rounded.Policy,
                onClick = { onOpenUrl("https://fluent.example/privacy") },
            )
        }
    }
}

/**
 * The API key row (✓ once a test succeeded) opens the key editor under it; with a key stored the
 * offline section follows; then the two fixed model rows.
 */
@Composable
private fun ColumnScope.ApiKeyCard(
    settings: AppSettings,
    permissions: Permissions,
    apiKey: String?,
    connectionTest: ConnectionTest,
    downloadProgress: DownloadProgress,
    viewModel: MainViewModel,
) {
    val colors = LocalFluentColors.current
    // Both the editor's open flag and the typed draft are saveable, so an open editor and its text
    // survive rotation.
    val editorOpen = rememberSaveable { mutableStateOf(false) }
    val draft = rememberSaveable { mutableStateOf("") }
    SettingsRow(
        title = "API key",
        subtitle = apiKey ?: "Not set",
        icon = Icons.Rounded.Key,
        onClick = { editorOpen.value = !editorOpen.value },
        trailing = if (connectionTest is Success) {
            { Icon(Icons.Rounded.Check, "Connected", Modifier.size(22.dp), tint = colors.accent) }
        } else null,
    )
    AnimatedVisibility(editorOpen.value) {
        Column {
            // Saving clears the draft afterwards. Test sends a blank draft to testConnection and a
            // typed key to saveApiKey, matching the onboarding screen.
            ApiKeySection(
                apiKey,
                colors,
                true,
                connectionTest,
                draft,
                { key ->
                    viewModel.saveApiKey(key)
                    draft.value = ""
                },
                { key -> if (key.isBlank()) viewModel.testConnection() else viewModel.saveApiKey(key) },
                apiKey != null,
            )()
            // Clear key is offered only while a key is stored.
            if (apiKey != null) {
                SecondaryButton(
                    "Clear key",
                    { viewModel.clearApiKey() },
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    destructive = true,
                )
            }
        }
    }
    // Offline mode only counts with a key stored, so it is offered only then.
    if (apiKey != null) {
        OfflineModeSection(settings, permissions.microphone, downloadProgress, viewModel)
    }
    InsetDivider(58.dp)
    // Both model rows show fixed strings and have no click action; nothing here reads them from
    // settings.
    SettingsRow(
        title = "Live model",
        subtitle = "Streams while you speak",
        icon = Icons.Rounded.GraphicEq,
        value = "gemini-3.5-transcribe-live",
    )
    InsetDivider(58.dp)
    SettingsRow(
        title = "Fallback model",
        subtitle = "Used if the live connection drops",
        icon = Icons.Rounded.Speed,
        value = "gemini-3.5-transcribe",
    )
}

/**
 * Offline mode switch, then the engine picker (Phone, Whisper, and Phonon where the device can run
 * it) and, for Phonon, the model's download progress with download, cancel and delete.
 */
@Composable
private fun OfflineModeSection(settings: AppSettings, granted: Boolean, downloadProgress: DownloadProgress, viewModel: MainViewModel) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    val context = LocalContext.current
    InsetDivider(58.dp)
    // The switch stays usable without the microphone permission; only the subtitle changes.
    SettingsRow(
        title = "Offline mode",
        subtitle = if (granted) "Dictate on this phone without a connection" else "Needs the microphone permission",
        icon = Icons.Rounded.CloudOff,
        trailing = { SettingsSwitch(settings.offlineMode, viewModel::setOfflineMode) },
    )
    // With offline mode off, the section ends after the switch, and the menu state below is never
    // created.
    if (!settings.offlineMode) return
    // Plain remember rather than saveable, so an open menu closes on rotation.
    val menuOpen = remember { mutableStateOf(false) }
    // The processor doesn't change: checked once, not on every download progress update.
    val phononSupported = remember { PhononManager.getStatus(context) != ModelStatus.UNSUPPORTED_CPU }
    // The list order is the menu order, and Phone always comes first.
    val options = buildList {
        add(EngineType.PHONE to "Phone speech recognizer (recommended)")
        add(EngineType.WHISPER to "Fluent built-in (Whisper)")
        if (phononSupported) add(EngineType.PHONON to "Fluent's free model (Phonon-2, English, fastest)")
    }
    Box {
        SettingsRow(
            title = "Offline engine",
            subtitle = options.firstOrNull { it.first == settings.engine }?.second ?: options.first().second,
            icon = Icons.Rounded.Tune,
            onClick = { menuOpen.value = true },
        )
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // The check mark marks the stored engine; choosing an item closes the menu before the
            // ViewModel call.
            for ((engine, label) in options) {
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        menuOpen.value = false
                        viewModel.setOfflineEngine(engine)
                    },
                    leadingIcon = if (engine == settings.engine) {
                        { Icon(Icons.Rounded.Check, null, tint = colors.accent) }
                    } else null,
                )
            }
        }
    }
    // The download controls appear only while Phonon is the chosen engine.
    if (settings.engine == EngineType.PHONON) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // Checked on every recomposition, so a finished install or a delete shows up at the
            // next progress update or settings change.
            val installed = PhononInstaller.isInstalled(context)
            // A failed download's message stays above the Download button until the next try.
            downloadProgress.failure?.let { Text(it, Modifier.padding(bottom = 8.dp), color = colors.danger, style = typography.caption) }
            when {
                // Downloading is checked before installed, so a re-download shows progress and
                // Cancel even while an older model is on disk.
                downloadProgress.downloading -> {
                    Text(
                        "Downloading model… ${downloadProgress.percent}%",
                        color = colors.textSecondary,
                        style = typography.caption,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Passing progress as a lambda lets the indicator read the fraction during
                    // drawing.
                    LinearProgressIndicator(progress = { downloadProgress.fraction }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton("Cancel", { viewModel.cancelModelDownload() })
                }
                installed -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Model installed", Modifier.weight(1f), color = colors.success, style = typography.caption)
                    SecondaryButton("Delete model", { viewModel.deleteOfflineModel() }, destructive = true)
                }
                else -> PrimaryButton(
                    "Download",
                    { viewModel.downloadOfflineModel() },
                    Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Download,
                )
            }
        }
    }
}

/**
 * "Learn from corrections" switch and the learned words as chips: a tap opens the word sheet
 * (edit and save, or delete), the small × deletes at once. Chips are dimmed while learning is off.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.LearnedWordsCard(settings: AppSettings, viewModel: MainViewModel) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The word being edited is saveable, so an open sheet comes back after rotation.
    val editingWord = rememberSaveable { mutableStateOf<String?>(null) }
    SettingsRow(
        title = "Learn from corrections",
        subtitle = "Keeps the words you correct in dictated text, listed here to edit",
        icon = Icons.Rounded.Psychology,
        trailing = { SettingsSwitch(settings.learnFromCorrections, viewModel::setLearnFromCorrections) },
    )
    // With no learned words the card stops after the switch, and the sheet below is not shown even
    // if `editingWord` is still set.
    val words = settings.learnedWords.wordTerms()
    if (words.isEmpty()) return
    FlowRow(
        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (word in words) {
            Row(
                Modifier
                    .alpha(if (settings.learnFromCorrections) 1f else 0.55f)
                    .clip(RoundedCornerShape(17.dp))
                    .background(colors.fieldFill)
                    .border(1.dp, colors.border, RoundedCornerShape(17.dp))
                    .clickable(onClickLabel = "Edit $word", role = Role.Button) { editingWord.value = word }
                    .padding(start = 13.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(word, color = colors.textPrimary, style = typography.label)
                Spacer(Modifier.width(8.dp))
                Text("Auto", color = colors.textSecondary, style = typography.caption)
                Spacer(Modifier.width(2.dp))
                // A 28.dp circular touch area around the 14.dp icon; its own clickable handles the
                // tap, so deleting does not also open the sheet.
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable(onClickLabel = "Delete $word", role = Role.Button) { viewModel.removeLearnedWord(word) },
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Close, "Delete $word", Modifier.size(14.dp), tint = colors.iconTint)
                }
            }
        }
    }
    // Read into a local so the sheet's callbacks act on the word that was opened, even if the
    // state changes later.
    val word = editingWord.value
    if (word != null) {
        LearnedWordSheet(
            word,
            onSave = { renamed ->
                viewModel.renameLearnedWord(word, renamed.trim())
                editingWord.value = null
            },
            onDelete = {
                viewModel.removeLearnedWord(word)
                editingWord.value = null
            },
            onDismiss = { editingWord.value = null },
        )
    }
}

/**
 * The "Auto-learned word" sheet, opened under the chips: the word in a field, Save (not while
 * blank), Delete word, and Cancel.
 */
@Composable
private fun LearnedWordSheet(word: String, onSave: (String) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // Keyed on the word, so opening a different word starts the field from that word, not from the
    // previous draft.
    val draft = rememberSaveable(word) { mutableStateOf(word) }
    GlassCard(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 10.dp)) {
            Column(Modifier.padding(20.dp)) {
                Text("Auto-learned word", color = colors.textPrimary, style = typography.headline)
                Text("Fluent added this from a correction you made.", color = colors.textSecondary, style = typography.caption)
                Spacer(Modifier.height(16.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.fieldFill)
                        .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp),
                    contentAlignment = androidx.compose.ui.Alignment.CenterStart,
                ) {
                    BasicTextField(
                        draft.value,
                        { draft.value = it },
                        Modifier.fillMaxWidth(),
                        textStyle = typography.body.copy(color = colors.textPrimary),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The blank check runs on the untrimmed draft; any text with a visible character
                // enables Save, and the caller trims it.
                PrimaryButton("Save", { onSave(draft.value) }, Modifier.fillMaxWidth(), enabled = draft.value.isNotBlank())
                Spacer(Modifier.height(8.dp))
                SecondaryButton("Delete word", onDelete, Modifier.fillMaxWidth(), destructive = true)
                Spacer(Modifier.height(8.dp))
                SecondaryButton("Cancel", onDismiss, Modifier.fillMaxWidth())
            }
    }
}
