/*
 * Renders the content for one screen of the app's main navigation: the invoke operator switches on
 * a Screen value and calls the matching composable. Each composable gets current values read from
 * the State fields, plus callbacks. Those callbacks either call methods on the activity or its
 * view model, or write to the MutableState fields. This class writes coroutineScope, onAction,
 * onCancel and onSelect but never reads them, so other code must observe them to react. The
 * padding, contentPadding and offsetY values are private vals fixed at construction, so new insets
 * need a new instance.
 */
package app.fluent.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import apikey.HistoryScreen
import apikey.HomeScreen
import app.apikey.SettingsScreen
import apikey.StyleSettings
import app.auth.User
import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.overlay.BubbleService
import app.correction.Permissions
import app.voice.state.ConnectionTest
import app.voice.state.UsageStats
import app.fluent.store.AppSettings

/**
 * Content shown for each [Screen] target of the main animated content.
 */
class SettingsContent(
    private val settingsState: AppSettings,
    private val padding: PaddingValues,
    private val coroutineScope: MutableState<String?>,
    private val activity: MainActivity,
    private val onAction: MutableState<Boolean>,
    private val onCancel: MutableState<Boolean>,
    private val onBackClick: () -> Unit,
    private val contentPadding: Float,
    private val offsetY: Dp,
    private val onSelect: MutableState<Boolean>,
    private val onSave: (String) -> Unit,
    private val permissions: State<Permissions>,
    private val apiKey: State<String?>,
    private val usageStats: State<UsageStats>,
    private val learnedWords: State<List<String>>,
    private val connectionTest: State<ConnectionTest>,
    private val installedApps: State<List<String>>,
    private val user: State<User?>
) {

    /**
     * The operator lets an instance be called like a function with the target screen. The object
     * itself holds only the references passed at construction, so every call builds its content
     * from those same fields.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        screen: Screen
    ) {
        // HOME and HISTORY both read learnedWords. Only SETTINGS reads connectionTest,
        // installedApps and user, so a change to those three triggers no recomposition from this
        // code while another screen is shown.
        when (screen) {
            // The two banner flags never both hold. With setup complete, a key saved and
            // permissions disabled, both are false.
            Screen.HOME -> Column(Modifier.fillMaxSize()) {
                // Banner flags: setup finished and active, or setup still missing
                activity.SetupBanner(
                    permissions.value.isComplete() && apiKey.value != null && permissions.value.isEnabled,
                    !permissions.value.isComplete() || apiKey.value == null,
                    settingsState.isActive(),
                    contentPadding,
                    { onCancel.value = true }
                )
                // HomeScreen gets only whether a key exists, not the key itself. Instead of the
                // shared padding it gets its own bottom padding of offsetY plus 100 dp, so an
                // offsetY of 56 dp gives 156 dp. The two onSelect lambdas set that flag to true
                // and to false, and the string callback stores its argument in coroutineScope,
                // replacing any earlier value.
                HomeScreen(
                    settingsState,
                    permissions.value,
                    apiKey.value != null,
                    BubbleService.running,
                    usageStats.value,
                    learnedWords.value,
                    PaddingValues(bottom = offsetY + 100.dp),
                    activity.viewModel::setBubbleEnabled,
                    { activity.requestOverlayPermission() },
                    { activity.requestNotificationPermission() },
                    { onSelect.value = true },
                    { onSelect.value = false },
                    { coroutineScope.value = it },
                    onSave,
                    { activity.copyToClipboard(it) },
                    { activity.openAccessibilitySettings() },
                    { activity.openAppSettings() },
                    activity::openOverlaySettings,
                    onBackClick,
                    activity::openKeyboardSettings,
                    activity::pickKeyboard
                )
            }

            // History uses the shared padding as passed in, along with the learned words and
            // whether learning from corrections is on. Its string and copy callbacks match the
            // ones given to HOME.
            Screen.HISTORY -> HistoryScreen(
                words = learnedWords.value,
                enabled = settingsState.learnFromCorrections,
                padding,
                { coroutineScope.value = it },
                { activity.copyToClipboard(it) },
                {
                    // clearHistory runs before onAction is reset, so if it throws, the flag keeps
                    // its previous value.
                    activity.clearHistory()
                    onAction.value = false
                }
            )

            // Style settings receives the settings object and two view model setters as method
            // references. Toggles and style choices therefore go straight to the view model, and
            // no flag is written here.
            Screen.STYLE -> StyleSettings(
                settingsState, padding,
                activity.viewModel::setStyleEnabled,
                activity.viewModel::setStyle
            )

            // Unlike HOME, this screen gets the raw key, which may be null. Name and email are
            // both null when no user is signed in.
            Screen.SETTINGS -> SettingsScreen(
                settingsState,
                permissions.value,
                apiKey.value,
                connectionTest.value,
                installedApps.value,
                activity.viewModel.versionName,
                padding,
                activity.viewModel::setTheme,
                activity.viewModel::setOverlayTheme,
                activity.viewModel::saveApiKey,
                activity.viewModel::clearApiKey,
                activity.viewModel::testConnection,
                { activity.openUrl(it) },
                { activity.shareText(it) },
                { activity.showToast(it) },
                activity.viewModel::setLearnFromCorrections,
                activity.viewModel::renameLearnedWord,
                activity.viewModel::removeLearnedWord,
                activity.viewModel::clearLearnedWords,
                activity.viewModel::setOfflineMode,
                activity.viewModel::setOfflineEngine,
                { activity.downloadOfflineModel(it) },
                { activity.cancelModelDownload() },
                { activity.deleteOfflineModel() },
                { activity.requestOverlayPermission() },
                { activity.setAppExcluded(it) },
                { activity.setAppIncluded(it) },
                { activity.exportLearnedWords(it) },
                { activity.importLearnedWords(it) },
                { activity.exportHistory(it) },
                { activity.importHistory(it) },
                activity.viewModel::loadInstalledApps,
                { onCancel.value = true },
                { activity.requestBatteryExemption() },
                activity::openBatterySettings,
                onBackClick,
                activity::openKeyboardSettings,
                activity.screenshotsEnabled.value,
                activity::toggleScreenshots,
                { activity.signIn() },
                { activity.signOut() },
                user.value?.name,
                user.value?.email,
                {}
            )
        }
    }
}
