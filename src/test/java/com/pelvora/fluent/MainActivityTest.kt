/*
 * UI tests for the main activity, from the splash, terms and sign-in screens through the
 * onboarding steps to the tabbed home screen, run with Compose test APIs under Robolectric. A rule
 * chain resets the settings and the session and points sign-in at a stub account server before the
 * activity launches, so every test starts signed out on fresh settings. Tests change stored
 * settings through update and wait for on-screen text with await, and they read the activities and
 * services that were started from Robolectric's shadows.
 */
package com.pelvora.fluent

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.auth.SessionManager
import app.fluent.engine.GeminiApi
import app.fluent.store.AppSettings
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import stubs.AccountServer
import stubs.GeminiStandIn
import stubs.KeystoreProvider

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter fetches the application on each use instead of caching it when the test is
     * constructed.
     */
    private val app get() = ApplicationProvider.getApplicationContext<VoiceApp>()
    private val server = AccountServer()
    /**
     * Not annotated as a rule itself: the chain below nests it inside the setup rule, so before()
     * finishes before the activity is created and after() runs once it has closed.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before MainActivity starts: fresh settings, signed out, sign-in pointed at the stand-in. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            KeystoreProvider.install()
            runBlocking { app.settingsStore().updateSettings { AppSettings() } }
            SessionManager.signOut()
            // commit writes synchronously, so sign-in reads the stub's URL the first time it is
            // used.
            SessionManager.prefs.edit().putString("server_url", server.url).commit()
        }

        override fun after() = server.close()
    }).around(compose)

    @Test
    fun splashPlaysOnceThenHandsOverToTheTerms() {
        // Freezing the compose clock keeps the splash on screen long enough to find it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Speak. It\u2019s written.").assertExists()
        // 3 s of frame time runs the splash to its end; auto-advance then lets the hand-over to
        // the terms screen complete.
        compose.mainClock.advanceTimeBy(3_000)
        compose.mainClock.autoAdvance = true
        await("Welcome to Fluent")
        compose.onNodeWithText("Speak. It\u2019s written.").assertDoesNotExist()
        // After the activity is recreated, the splash does not show again, and the terms screen
        // appears straight away.
        compose.activityRule.scenario.recreate()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Speak. It\u2019s written.").assertDoesNotExist()
        compose.onNodeWithText("Welcome to Fluent").assertExists()
    }

    @Test
    fun termsLinksOpenThePagesAndAgreeStoresTheVersion() {
        await("Welcome to Fluent")
        tap("Terms of Service")
        // Each link starts an activity whose data is the page's address.
        assertEquals("https://fluent.example/terms", nextActivity().dataString)
        tap("Privacy Policy")
        assertEquals("https://fluent.example/privacy", nextActivity().dataString)
        tap("Agree and continue")
        await("Sign in to Fluent")
        // Agreeing stores the current terms version and moves on to sign-in.
        assertEquals("2026-09-24", settings().acceptedTermsVersion)
    }

    @Test
    fun anEarlierAcceptedVersionShowsTheUpdatedTerms() {
        // An older accepted version routes to the updated-terms screen instead of the welcome
        // screen.
        update { copy(acceptedTermsVersion = "2025-01-01") }
        await("We updated our terms")
    }

    @Test
    fun signInThroughTheStandInLeadsToOnboarding() {
        update { copy(acceptedTermsVersion = "2026-09-24") }
        signIn()
        assertTrue(SessionManager.loggedInFlow.value)
    }

    @Test
    fun signInShowsProgressThenTheError() {
        update { copy(acceptedTermsVersion = "2026-09-24") }
        // An account server that takes the request and hangs up without an answer.
        val silent = ServerSocket(0)
        // Port 0 lets the system choose a free port, which then replaces the stub as the sign-in
        // server.
        SessionManager.prefs.edit().putString("server_url", "http://127.0.0.1:${silent.localPort}").commit()
        // Each connection is held for 1.5 s and then closed without an answer; closing the socket
        // at the end makes accept throw, and runCatching turns that into the thread's exit.
        thread { runCatching { while (true) silent.accept().use { Thread.sleep(1_500) } } }
        await("Continue with Google").performClick()
        // The progress label shows while the request is pending, then gives way to the connection
        // error.
        await("Signing in\u2026")
        await("Couldn't reach Fluent. Check your internet connection and try again.")
        compose.onNodeWithText("Signing in\u2026").assertDoesNotExist()
        silent.close()
    }

    @Test
    fun routesByOnboardingState() {
        update { copy(acceptedTermsVersion = "2026-09-24") }
        signIn()
        // Once onboarding is complete, the tabs replace the setup screen.
        update { copy(onboardingComplete = true) }
        await("History")
        await("Style")
        compose.onNodeWithText("Set up Fluent").assertDoesNotExist()
    }

    @Test
    fun microphoneStepAsksAndThenStartsTheBubble() {
        // With overlay permission granted and the bubble enabled, the microphone grant must be
        // enough to start the bubble service.
        ShadowSettings.setCanDrawOverlays(true)
        update { copy(acceptedTermsVersion = "2026-09-24", bubbleEnabled = true) }
        signIn()
        tap("Allow microphone")
        val activity = shadowOf(compose.activity)
        val request = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Delivers the grant result by hand; 0 is PackageManager.PERMISSION_GRANTED.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        await("Fluent can hear you.")
        // Waits for a started service before taking it, because the start does not happen within
        // the click.
        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals("com.pelvora.fluent.overlay.BubbleService", shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun settingsStepsOpenTheirScreensAndTheBatteryDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        update { copy(acceptedTermsVersion = "2026-09-24") }
        signIn()
        tap("Refresh")
        // The accessibility and bubble steps wait for the overlay one.
        assertEquals(2, compose.onAllNodes(hasText("Finish the step above first.")).fetchSemanticsNodes().size)
        tap("Open settings")
        // The first Open settings button belongs to the overlay step.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().action)

        // The battery step's Allow opens a dialog; Cancel closes it, and on the second try the
        // dialog's button opens the battery optimization settings.
        tap("Allow")
        await("Let Fluent run in the background")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Let Fluent run in the background").assertDoesNotExist()
        tap("Allow")
        compose.onNodeWithText("Open battery settings").performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity().action)

        ShadowSettings.setCanDrawOverlays(true)
        // Refresh rechecks the permissions, so the overlay step is done and the only Open settings
        // button left is the accessibility one.
        tap("Refresh")
        tap("Open settings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().action)
        // Back from Android's settings with the service on, the step is done without Refresh.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.A")
        // Stepping back to STARTED and then forward to RESUMED runs the activity's resume, where
        // the enabled services are read again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The step counts as done once no Open settings button remains.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Open settings")).fetchSemanticsNodes().isEmpty() }

        // Choose must be present but disabled at this point.
        compose.onNodeWithText("Choose").performScrollTo().assertIsNotEnabled()
        tap("Keyboard settings")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextActivity().action)
    }

    @Test
    fun apiKeyStepSavesTheKeyAndTestsIt() {
        val gemini = GeminiStandIn("good-key")
        GeminiApi.baseUrl = gemini.baseUrl
        update { copy(acceptedTermsVersion = "2026-09-24") }
        signIn()
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("bad-key")
        tap("Save key")
        await("The Gemini API key was rejected")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("good-key")
        // Test tries the typed key, and keeps it.
        tap("Test")
        await("Connected to gemini-3.5-transcribe")
        // The key is shown masked as the saved key, so Test stored what was typed.
        await("Saved key: \u2022\u2022\u2022\u2022")
        gemini.close()
    }

    @Test
    fun bubbleSwitchAndFinishReachTheTabs() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        update { copy(acceptedTermsVersion = "2026-09-24") }
        signIn()
        tap("Refresh")
        // The only toggleable node is the bubble switch; the wait lasts until it reports on.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(settings().bubbleEnabled)
        // Finish marks onboarding complete and moves on to the tabs.
        tap("Finish")
        await("History")
        assertTrue(settings().onboardingComplete)
    }

    @Test
    fun openSettingsExtraSelectsTheSettingsTab() {
        update { copy(acceptedTermsVersion = "2026-09-24", onboardingComplete = true) }
        signIn(to = "Status and diagnostics")
        // Leaving the settings tab first makes sure the later intent is what selects it.
        compose.onNode(hasText("History") and hasClickAction()).performClick()
        compose.onNodeWithText("Status and diagnostics").assertDoesNotExist()
        // Calls onNewIntent by reflection with the same open_settings extra the update
        // notification carries, as if that notification relaunched the activity.
        ReflectionHelpers.callInstanceMethod<Unit>(
            compose.activity, "onNewIntent",
            ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent().putExtra("open_settings", true)),
        )
        await("Status and diagnostics")
    }

    @Test
    fun diagnosticsSheetShowsTheRowsAndCloses() {
        update { copy(acceptedTermsVersion = "2026-09-24", onboardingComplete = true) }
        signIn(to = "Status and diagnostics")
        tap("Status and diagnostics")
        await("App version")
        // The version row shows the test build's version name and code.
        compose.onNodeWithText("4.3.1 (35)").assertExists()
        tap("Close")
        compose.onNodeWithText("App version").assertDoesNotExist()
    }

    @Test
    fun messagePillShowsForTwoSeconds() {
        update { copy(acceptedTermsVersion = "2026-09-24", onboardingComplete = true) }
        signIn(to = "Excluded apps")
        await("Save")
        compose.mainClock.autoAdvance = false
        // The floating tab bar covers the bottom of the screen, so the button's own action is used.
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        // Frame by frame, as the screen runs.
        repeat(18) { compose.mainClock.advanceTimeBy(100); compose.waitForIdle() }
        // After 18 × 100 ms = 1.8 s the pill is showing; four more frames reach 2.2 s, past its
        // two seconds, and it is gone.
        compose.onNodeWithText("Saved").assertExists()
        repeat(4) { compose.mainClock.advanceTimeBy(100); compose.waitForIdle() }
        compose.onNodeWithText("Saved").assertDoesNotExist()
    }

    /**
     * Taps the sign-in button, which the stub account server answers, and waits for the screen
     * that follows: by default the onboarding setup screen.
     */
    private fun signIn(to: String = "Set up Fluent") {
        await("Continue with Google").performClick()
        await(to)
    }

    /** Scrolls the screen to [text] and runs its click action (the tab bar may cover it). */
    private fun tap(text: String) {
        await(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun await(text: String): SemanticsNodeInteraction {
        // Waits up to 20 s for any node with the text; onNodeWithText then requires exactly one
        // match.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /**
     * Removes and returns the next activity this activity started, so successive calls read the
     * starts in order.
     */
    private fun nextActivity(): Intent = shadowOf(compose.activity).nextStartedActivity

    /**
     * Reads the current settings as the store's first emission.
     */
    private fun settings(): AppSettings = runBlocking { app.settingsStore().settings.first() }

    private fun update(transform: AppSettings.() -> AppSettings) = runBlocking { app.settingsStore().updateSettings(transform) }
}
