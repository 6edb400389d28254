/*
 * Hosts the app's single Compose UI and connects it to MainViewModel and SessionManager. onCreate
 * turns on edge-to-edge drawing and calls MainScreen, which collects the view model and session
 * flows. MainScreen routes, in priority order, to terms, sign-in, the tabbed screens with
 * transcript detail, or onboarding, and draws a splash on top until it finishes. An intent with
 * the open_settings extra sets requestedScreen, and MainScreen consumes it once to switch tab.
 * Permission and settings results come back through activity-result launchers, which must be
 * registered as fields before the activity starts; most of them report to the view model.
 */
package com.pelvora.fluent

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.auth.SessionManager
import com.pelvora.fluent.overlay.BubbleService
import components.AppLogo
import icons.messageIcon
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.OfflineModelStatus
import navigation.Screen
import offline.OfflineModelManager
import screens.ConfirmDialog
import screens.DiagnosticsSheet
import screens.OnboardingScreen
import screens.SignInScreen
import screens.SplashScreen
import screens.TabContent
import screens.TermsScreen
import screens.TranscriptDetailScreen
import surfaces.ScreenBackground
import surfaces.panelSurface
import surfaces.pillSurface
import theme.LocalFluentColors
import theme.LocalFluentTypography
import app.voice.state.MainViewModel
import java.util.Locale

/**
 * Owns the view model, the result launchers and two pieces of Compose state, requestedScreen and
 * mediaPermissionGranted, which lifecycle callbacks write and the Composable members read.
 */
class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity by viewModels(), so it outlives configuration changes while the
     * activity itself is recreated. Every screen reads its state from this object's flows.
     */
    private val viewModel: MainViewModel by viewModels()
    /**
     * Screen asked for by an intent. onCreate or onNewIntent sets it, and MainScreen clears it
     * after switching tabs, so each request applies only once. Because it is Compose state,
     * writing it recomposes MainScreen even when nothing else changed.
     */
    private val requestedScreen = mutableStateOf<Screen?>(null)

    companion object

    /**
     * Used by onboarding's microphone step. The bubble is only started when permission is granted;
     * a denial leaves everything as it was.
     */
    internal val audioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) viewModel.startBubbleIfReady()
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { viewModel.startBubbleIfReady() }

    /**
     * When the user returns from any settings screen opened through this launcher,
     * refreshPermissions runs, so changes to overlay, keyboard or battery settings show up without
     * waiting for onResume.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.refreshPermissions() }
    /**
     * True when either image permission is held. The request result updates it, and onResume
     * recomputes it each time the activity comes to the front.
     */
    internal val mediaPermissionGranted = mutableStateOf(false)

    /**
     * any { it } counts partial grants, for example a result where full image access is false but
     * user-selected access is true yields true.
     */
    internal val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            mediaPermissionGranted.value = results.values.any { it }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both bars are transparent with the dark style, so content draws behind them. MainScreen
        // pads its screens with the measured insets instead of relying on system padding.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.dark(
                android.graphics.Color.TRANSPARENT
            )
        )

        // Only the launch intent is read here; intents delivered to a running instance go through
        // onNewIntent.
        intent?.let {
            if (it.getBooleanExtra("open_settings", false)) {
                requestedScreen.value = Screen.SETTINGS
            }
        }

        setContent {
            // savedInstanceState is null only on a fresh start, so the splash shows then and is
            // skipped when the activity is recreated after a configuration change.
            MainScreen(savedInstanceState == null)
        }
        // Calls reloadStatus roughly every 50 ms for as long as lifecycleScope is active. That
        // scope is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            while (true) {
                viewModel.reloadStatus()
                delay(50)
            }
        }
    }

    /**
     * Runs when an existing instance receives a new intent. Setting requestedScreen recomposes
     * MainScreen, which then switches to settings. The activity's stored intent is not replaced
     * here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("open_settings", false)) {
            requestedScreen.value = Screen.SETTINGS
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time the activity comes to the front, asks SessionManager to refresh the session if
        // it is stale, before status and permissions are reloaded.
        SessionManager.refreshSessionIfStale()
        // Reload on resume so changes made in settings are reflected
        viewModel.reloadStatus()
        // Check media permission whenever the activity resumes
        mediaPermissionGranted.value =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Focus also changes without a pause, for example when the notification shade is pulled down
     * and closed, so regaining focus reloads status as well.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            viewModel.reloadStatus()
        }
    }

    /**
     * Root composable. It collects every flow here and passes the values down, so child screens
     * receive plain values and report changes through callbacks. Local UI state uses
     * rememberSaveable, so the tab, open transcript, dialogs and toast survive recreation.
     */
    @Composable
    fun MainScreen(showSplash: Boolean) {
        val settingsState by viewModel.loadedSettings.collectAsState()
        val permissions by viewModel.permissions.collectAsState()
        val connectionTest by viewModel.connectionTest.collectAsState()
        val apiKey by viewModel.apiKey.collectAsState()
        val transcripts by viewModel.transcripts.collectAsState()
        val downloadProgress by viewModel.downloadProgress.collectAsState()
        val status by viewModel.status.collectAsState()
        // Auth Session
        val isLoggedIn by SessionManager.loggedInFlow.collectAsState()
        val currentUser by SessionManager.currentUserFlow.collectAsState()
        val isLoading by SessionManager.signingInFlow.collectAsState()
        val authError by SessionManager.errorMessageFlow.collectAsState()
        viewModel.settings.collectAsState()

        // Starts as done when the splash is not to be shown, so a recreated activity skips it.
        var splashDone by rememberSaveable { mutableStateOf(!showSplash) }

        // Current screen
        var currentTab by rememberSaveable { mutableStateOf(Screen.SETTINGS) }
        // Only the id is saved. The entry is looked up in transcripts on every composition, so if
        // that transcript disappears from the list, the detail view closes and the tab bar
        // returns.
        var selectedTranscriptId by rememberSaveable { mutableStateOf<Long?>(null) }
        var showDiagnostics by rememberSaveable { mutableStateOf(false) }
        var toastMessage by rememberSaveable { mutableStateOf<String?>(null) }
        var showConfirmDialog by rememberSaveable { mutableStateOf(false) }
        // One lambda shared by the tab screens and onboarding. Both open the same battery
        // optimisation dialog.
        val openConfirmDialog = { showConfirmDialog = true }

        // A screen requested through an intent replaces the current tab once
        val requested = requestedScreen.value
        // State is written during composition here, but requestedScreen is cleared at once, so the
        // next pass skips this block. It also closes any open transcript so the requested tab is
        // actually visible.
        if (requested != null) {
            currentTab = requested
            selectedTranscriptId = null
            requestedScreen.value = null
        }

        // Keyed on the message, so a different message within 2 s restarts the timer. Setting the
        // same text again while it is still showing leaves the key unchanged and does not extend
        // it.
        LaunchedEffect(toastMessage) {
            if (toastMessage != null) {
                delay(2_000)
                toastMessage = null
            }
        }

        // Inset pixels are converted with the current density, for example 96 px at density 3.0
        // gives 32 dp.
        val topInset = with(LocalDensity.current) { WindowInsets.statusBars.getTop(this).toDp() }
        val bottomInset = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }

        val showMessage: (String) -> Unit = { message -> toastMessage = message }

        Box(Modifier.fillMaxSize()) {
            ScreenBackground()

            // ── State-driven screen routing ───────────────────────────────────
            val settings = settingsState
            // Nothing routes until settings have loaded and the splash has finished. Until then
            // only the background and the top fade sit beneath the splash.
            if (settings != null && splashDone) {
                // Branch order sets priority: terms come before sign-in, and sign-in before either
                // the tabs or onboarding. A signed-out user never reaches onboarding, and a user
                // who has not accepted the current terms never reaches sign-in.
                when {
                    // 1. Current terms not accepted yet → show terms
                    settings.acceptedTermsVersion != "2026-09-24" -> TermsScreen(
                        contentPadding = PaddingValues(top = topInset, bottom = bottomInset),
                        acceptedEarlierVersion = settings.acceptedTermsVersion != null,
                        onOpenTerms = { openUrl("https://fluent.example/terms") },
                        onOpenPrivacy = { openUrl("https://fluent.example/privacy") },
                        onAccept = viewModel::acceptTerms,
                    )

                    // 2. No session yet → sign in
                    !isLoggedIn -> SignInScreen(
                        contentPadding = PaddingValues(top = topInset, bottom = bottomInset),
                        isLoading = isLoading,
                        errorMessage = authError,
                        onSignIn = { SessionManager.signIn(this@MainActivity) },
                        onOpenTerms = { openUrl("https://fluent.example/terms") },
                    )

                    // 3. Set up → tabs, tab bar and transcript detail
                    settings.onboardingComplete -> {
                        // The extra 100 dp at the bottom keeps tab content clear of the floating
                        // tab bar, which takes 68 dp plus a 14 dp margin above the navigation
                        // inset.
                        val contentPadding = PaddingValues(top = topInset, bottom = bottomInset + 100.dp)
                        // Null when nothing is selected or when the saved id no longer matches any
                        // transcript. Both the tab bar and the detail view are driven by this
                        // value.
                        val selectedEntry = transcripts.firstOrNull { it.id == selectedTranscriptId }
                        // Cross-fades whenever currentTab changes. imePadding lifts the content
                        // above the on-screen keyboard.
                        AnimatedContent(
                            targetState = currentTab,
                            modifier = Modifier.imePadding(),
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                            label = "tab",
                        ) { tab ->
                            TabContent(
                                tab = tab,
                                settings = settings,
                                contentPadding = contentPadding,
                                transcripts = transcripts,
                                downloadProgress = downloadProgress,
                                permissions = permissions,
                                apiKey = apiKey,
                                connectionTest = connectionTest,
                                status = status,
                                currentUser = currentUser,
                                topInset = topInset,
                                bottomInset = bottomInset,
                                onOpenTranscript = { selectedTranscriptId = it },
                                onShowMessage = showMessage,
                                onShowDiagnostics = { showDiagnostics = true },
                                onShowConfirmDialog = openConfirmDialog,
                                onSelectTab = { currentTab = it },
                                onOpenUrl = ::openUrl,
                            )
                        }
                        // The tab bar slides down out of view while a transcript is open and
                        // slides back in when the detail view closes.
                        AnimatedVisibility(
                            visible = selectedEntry == null,
                            modifier = Modifier.align(Alignment.BottomCenter),
                            enter = slideInVertically(tween(300)) { it } + fadeIn(),
                            exit = slideOutVertically(tween(220)) { it } + fadeOut(),
                        ) {
                            // Selecting a tab only changes currentTab; the open transcript id is
                            // left alone, but the bar is hidden while a transcript is open anyway.
                            TabBar(
                                selected = currentTab,
                                bottomPadding = bottomInset,
                                onSelect = { currentTab = it }
                            )
                        }
                        // The detail screen enters and leaves from the right. The offset lambda
                        // returns the full width, so it starts completely off screen.
                        AnimatedVisibility(
                            visible = selectedEntry != null,
                            enter = slideInHorizontally(tween(320)) { it } + fadeIn(tween(320)),
                            exit = slideOutHorizontally(tween(240)) { it } + fadeOut(tween(240)),
                        ) {
                            // AnimatedVisibility keeps composing its content during the exit
                            // animation, when selectedEntry is already null, so this check is
                            // needed before the entry is passed on.
                            if (selectedEntry != null) {
                                TranscriptDetailScreen(
                                    entry = selectedEntry,
                                    transcripts = transcripts,
                                    topInset = topInset,
                                    settings = settings,
                                    onBack = { selectedTranscriptId = null },
                                    onShowMessage = showMessage,
                                )
                            }
                        }
                    }

                    // 4. Setup not finished → onboarding
                    else -> OnboardingScreen(
                        permissions = permissions,
                        hasApiKey = apiKey != null,
                        apiKey = apiKey,
                        connectionTest = connectionTest,
                        bubbleEnabled = settings.bubbleEnabled,
                        contentPadding = PaddingValues(top = topInset, bottom = bottomInset),
                        modifier = Modifier.imePadding(),
                        onRequestMicrophone = { audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                        onOpenOverlaySettings = ::openOverlaySettings,
                        onShowConfirmDialog = openConfirmDialog,
                        onOpenAccessibilitySettings = {
                            runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                        },
                        onSaveApiKey = viewModel::saveApiKey,
                        onTestConnection = viewModel::testConnection,
                        onBubbleEnabledChange = viewModel::setBubbleEnabled,
                        onFinish = {
                            currentTab = Screen.SETTINGS
                            viewModel.completeOnboarding()
                        },
                        onRefreshPermissions = viewModel::refreshPermissions,
                        onOpenKeyboardSettings = ::openKeyboardSettings,
                        onPickKeyboard = ::pickKeyboard,
                    )
                }
            }

            // Fades content out underneath the status bar
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(topInset + 18.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to LocalFluentColors.current.background,
                            topInset / (topInset + 18.dp) to LocalFluentColors.current.background.copy(alpha = 0.92f),
                            1f to LocalFluentColors.current.background.copy(alpha = 0f),
                        )
                    )
            )

            // Confirming opens battery optimisation settings through settingsLauncher, so
            // permissions refresh on return. runCatching drops any failure to launch.
            if (showConfirmDialog) {
                ConfirmDialog(
                    onConfirm = {
                        showConfirmDialog = false
                        runCatching {
                            settingsLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }
                    },
                    onDismiss = { showConfirmDialog = false }
                )
            }

            // Reads .value directly instead of collecting, so the rows are snapshots taken each
            // time MainScreen recomposes while the sheet is open.
            if (showDiagnostics) {
                val permissionState = viewModel.permissions.value
                val currentSettings = viewModel.settings.value
                // yesNo formats each boolean. The mode name is lowercased, then its first letter
                // uppercased, so a name such as ABC shows as Abc. Language shows Automatic when
                // the stored value is auto, and otherwise shows the stored code as is.
                val rows = listOf(
                    "App version" to viewModel.appVersion,
                    "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                    "Device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "Microphone permission" to MainViewModel.yesNo(permissionState.microphone),
                    "Display over other apps" to MainViewModel.yesNo(permissionState.overlay),
                    "Accessibility service" to MainViewModel.yesNo(permissionState.accessibility),
                    "Notifications" to MainViewModel.yesNo(permissionState.notifications),
                    "Battery unrestricted" to MainViewModel.yesNo(permissionState.batteryUnrestricted),
                    "Dictation service running" to MainViewModel.yesNo(BubbleService.running),
                    "API key stored" to MainViewModel.yesNo(!viewModel.app.keyStore.apiKey.isNullOrBlank()),
                    "Mode" to currentSettings.mode.name.lowercase(Locale.ROOT)
                        .replaceFirstChar { it.uppercase(Locale.ROOT) },
                    "Language" to if (currentSettings.language == "auto") "Automatic" else currentSettings.language,
                    "Live model" to "gemini-3.5-transcribe-live",
                    "Fallback model" to "gemini-3.5-transcribe",
                    "Custom vocabulary terms" to currentSettings.vocabulary.size.toString(),
                    "Learns from your words" to MainViewModel.yesNo(currentSettings.learnFromWords),
                    "Learned words" to currentSettings.learnedWords.words.size.toString(),
                    // Offline mode only counts when an API key is stored
                    "Offline mode" to MainViewModel.yesNo(
                        !viewModel.app.keyStore.apiKey.isNullOrBlank() && currentSettings.offlineMode
                    ),
                    "Offline model" to "Whisper base, 60 MB",
                    "Offline model usable" to MainViewModel.yesNo(
                        OfflineModelManager.status(viewModel.getApplication<Application>()) == OfflineModelStatus.READY
                    ),
                    "Excluded apps" to currentSettings.excludedApps.size.toString(),
                    "History" to MainViewModel.yesNo(currentSettings.historyEnabled),
                )
                // Dismissing clears showDiagnostics, which removes the sheet from composition.
                DiagnosticsSheet(rows, onDismiss = { showDiagnostics = false })
            }

            // Sits 98 dp above the navigation inset. The tab bar's top edge is at 82 dp (14 dp
            // margin plus 68 dp height), so the pill floats 16 dp above it.
            AnimatedVisibility(
                visible = toastMessage != null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = bottomInset + 98.dp),
                enter = fadeIn(tween(200)) + scaleIn(tween(320), initialScale = 0.6f),
                exit = fadeOut(tween(200)) + scaleOut(tween(200), targetScale = 0.8f),
            ) {
                // Falls back to an empty string because the pill stays composed during the exit
                // animation after toastMessage has become null.
                MessagePill(toastMessage ?: "")
            }

            // Composed last so it covers everything else. onFinished sets splashDone, which is
            // saved, so the splash does not return after recreation.
            if (!splashDone) {
                SplashScreen(onFinished = { splashDone = true })
            }
        }
    }

    // ── Status card ───────────────────────────────────────────────────────

    @Composable
    fun StatusCard(ready: Boolean, notReady: Boolean, snoozed: Boolean, topPadding: Dp, onClick: () -> Unit) {
        // Reads the theme's colours so the status dot follows the active palette.
        val colors = LocalFluentColors.current
        // The first matching case wins: notReady outranks the rest, and snoozed outranks ready.
        // For example, ready=true with snoozed=true shows Snoozed, and all three false shows Off.
        val (label, dotColor) = when {
            notReady -> "Not ready" to colors.warning
            snoozed -> "Snoozed" to colors.muted
            ready -> "Ready" to colors.success
            else -> "Off" to colors.muted
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topPadding)
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppLogo(30, null)
            Spacer(Modifier.width(8.dp))
            Text(
                "Fluent",
                color = colors.textPrimary,
                style = LocalFluentTypography.current.title.copy(
                    fontSize = LocalFluentTypography.current.headline.fontSize
                )
            )
            // The weighted spacer takes all leftover width and pushes the status pill to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // The whole pill is a single button with the click label Open status, so screen
            // readers announce it as one control.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .pillSurface(RoundedCornerShape(18.dp), 8.dp)
                    .clickable(onClickLabel = "Open status", role = Role.Button, onClick = onClick)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(dotColor)
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    label,
                    color = colors.textPrimary,
                    style = LocalFluentTypography.current.caption.copy(
                        fontSize = LocalFluentTypography.current.label.fontSize
                    )
                )
            }
        }
    }

    // ── Tab bar ───────────────────────────────────────────────────────────

    @Composable
    fun TabBar(
        selected: Screen,
        bottomPadding: Dp,
        onSelect: (Screen) -> Unit
    ) {
        // Theme colours pick the fill for the selected cell and the tints for icons and labels.
        val colors = LocalFluentColors.current
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding + 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // Fixed at 344 dp and centred. After 6 dp padding on each side and 4 dp gaps, the
            // remaining width is split equally among the cells.
            Row(
                modifier = Modifier
                    .width(344.dp)
                    .height(68.dp)
                    .panelSurface(RoundedCornerShape(34.dp))
                    .padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // One cell per Screen entry, in declaration order. Adding an entry to Screen adds
                // a tab and narrows the others.
                for (tab in Screen.entries) {
                    // Only the cell equal to selected gets the filled background and primary
                    // colour; every other cell is transparent with secondary text.
                    val isSelected = tab == selected
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(28.dp))
                            .background(if (isSelected) colors.tabSelected else Color.Transparent)
                            .clickable(onClickLabel = tab.label, role = Role.Tab) { onSelect(tab) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // No content description, because the label text below is read instead.
                        // Role.Tab on the cell tells accessibility services what it is.
                        Icon(
                            tab.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = if (isSelected) colors.textPrimary else colors.textSecondary
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            tab.label,
                            color = if (isSelected) colors.textPrimary else colors.textSecondary,
                            style = LocalFluentTypography.current.caption
                        )
                    }
                }
            }
        }
    }

    // ── Message pill ──────────────────────────────────────────────────────

    @Composable
    fun MessagePill(text: String) {
        // The circle inverts the pill's colours: a textPrimary disc with the icon tinted in the
        // background colour.
        val colors = LocalFluentColors.current
        Row(
            modifier = Modifier
                .height(44.dp)
                .panelSurface(RoundedCornerShape(22.dp), 8.dp)
                .padding(start = 8.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(colors.textPrimary),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    messageIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.background
                )
            }
            // Separates the icon disc from the message text; the end padding of 18 dp balances the
            // text side.
            Spacer(Modifier.width(10.dp))
            Text(
                text,
                color = colors.textPrimary,
                style = LocalFluentTypography.current.body.copy(
                    fontSize = LocalFluentTypography.current.label.fontSize
                )
            )
        }
    }

    /**
     * runCatching swallows failures such as no app being able to open the link, in which case the
     * tap does nothing.
     */
    fun openUrl(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
    /**
     * Tries this app's own overlay permission page first. If that launch throws, it falls back to
     * the general overlay list. Both go through settingsLauncher, so permissions refresh on
     * return.
     */
    fun openOverlaySettings() {
        runCatching {
            settingsLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }.onFailure {
            runCatching {
                settingsLauncher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            }
        }
    }
    /**
     * Goes through settingsLauncher like the other settings pages, so permissions refresh on
     * return. A failure to launch is ignored.
     */
    fun openKeyboardSettings() {
        runCatching {
            settingsLauncher.launch(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
    }

    /**
     * Shows the system keyboard picker. Nothing happens if the input method service is
     * unavailable.
     */
    private fun pickKeyboard() {
        getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
    }
}
