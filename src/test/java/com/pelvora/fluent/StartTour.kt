package com.pelvora.fluent

import android.Manifest
import android.app.Activity
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.auth.SessionManager
import app.fluent.engine.GeminiApi
import com.pelvora.fluent.data.TranscriptEntry
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import stubs.GeminiStandIn

/**
 * The walk-through half of the start command (./start tour): MainActivity driven as a person would,
 * tapping the controls' own click actions, through the terms, the sign-in stand-in, setup and the tabs.
 */
object StartTour {
    /**
     * Assigned in run before any helper reads activity; being lateinit, reading it earlier throws.
     */
    private lateinit var controller: ActivityController<out Activity>
    private val activity get() = controller.get()

    fun run(activityClass: Class<out Activity>) {
        val app = RuntimeEnvironment.getApplication() as VoiceApp
        StartRun.startAccountAndUpdateServers(app)
        val gemini = GeminiStandIn("AIza-tour-key")
        GeminiApi.baseUrl = gemini.baseUrl
        println("Gemini stand-in ${gemini.baseUrl}")
        // The timestamps are relative to now, so the entries are 50 minutes (3_000_000 ms), 2
        // minutes and 10 seconds old when stored.
        val now = System.currentTimeMillis()
        runBlocking {
            listOf(
                TranscriptEntry(1, now - 3_000_000, "Buy tomatoes, basil and olive oil for Saturday.", "Notes", "VERBATIM", 4_000, false),
                TranscriptEntry(2, now - 120_000, "Running ten minutes late, start without me.", "Messages", "SMART", 3_000, false),
                TranscriptEntry(3, now - 10_000, "Hi Anna, the draft is attached. Best, Sam", "Gmail", "SMART", 6_000, false),
            ).forEach { app.transcriptRepository().insert(it) }
        }
        println("stored 3 transcripts through the transcript store")

        // setup() takes the activity through create, start and resume before the first await.
        controller = Robolectric.buildActivity(activityClass).setup()
        println("started MainActivity")
        await("Agree and continue")
        tap("Agree and continue")
        println("terms: tapped Agree and continue")
        tap("Continue with Google", wait = "Set up Fluent")
        println("signed in through the stand-ins as ${SessionManager.currentUserFlow.value?.name}")

        tap("Allow microphone")
        // Robolectric records the permission request instead of showing a dialog. The app is
        // granted the permissions, and the result is delivered by hand with 0 (PERMISSION_GRANTED)
        // so that setup reacts as if the person allowed it.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        await("Fluent can hear you.")
        println("setup: microphone allowed")
        // The settings intent is only recorded, and its action is printed. The overlay permission
        // is then granted through ShadowSettings before Refresh reads it again.
        tap("Open settings")
        println("setup: opened ${shadowOf(activity).nextStartedActivity.action}")
        ShadowSettings.setCanDrawOverlays(true)
        tap("Refresh")
        println("setup: overlay allowed, permissions refreshed")
        // The key field is the first node with a SetText action. Calling that action fills it
        // directly, without key events.
        root().find { it.config.contains(SemanticsActions.SetText) }!!
            .config[SemanticsActions.SetText].action!!(AnnotatedString("AIza-tour-key"))
        tap("Save key", wait = "Connected to")
        println("setup: API key saved and tested: ${texts().first { it.startsWith("Connected to") }}")
        // The bubble switch is the first node with a toggleable state, and its OnClick flips it.
        root().find { it.config.contains(SemanticsProperties.ToggleableState) }!!
            .config[SemanticsActions.OnClick].action!!()
        println("setup: floating bubble switched on")
        tap("Finish", wait = "Sign out")
        println("setup: finished")

        // The History tab also opens one stored transcript and returns with Back before the next
        // tab is tapped.
        for (tab in listOf("History", "Style", "Settings")) {
            tap(tab)
            StartRun.settle(500)
            // Scrolls the first vertically scrollable node by a very large offset, so it ends at
            // the bottom of the settings list.
            if (tab == "Settings") {
                // Down to the account row, where the signed-in user's name shows.
                root().first { it.config.contains(SemanticsProperties.VerticalScrollAxisRange) }.config[SemanticsActions.ScrollBy].action!!(0f, 1e5f)
                StartRun.settle(500)
            }
            println("tab $tab:")
            StartRun.show(activity.window.decorView, "start-tab-${tab.lowercase()}")
            if (tab == "History") {
                tap("Running ten minutes late, start without me.", wait = "Edit")
                StartRun.settle(700)
                println("opened a transcript:")
                StartRun.show(activity.window.decorView, "start-detail")
                tap("Back")
            }
        }
        // The name must appear in the view texts that StartRun.texts collects, not only in the
        // semantics tree.
        val name = SessionManager.currentUserFlow.value?.name!!
        check(name in texts()) { "the settings tab does not show $name" }
        println("settings tab shows the signed-in user: $name")

        // The activity is torn down and rebuilt in the same process. When Sign out shows again,
        // the stored session has been restored without a second sign-in.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(activityClass).setup()
        await("Sign out")
        println("restarted MainActivity: session restored, signed in as ${SessionManager.currentUserFlow.value?.name}" +
            " (token kept: ${SessionManager.secure.loadSessionToken() != null}), opened on the tabs")
        gemini.close()
    }

    /**
     * Collects the decor view and all its descendants, keeps the Compose roots and flattens each
     * root's merged semantics tree depth first. A clickable node therefore carries its children's
     * merged text, which tap relies on.
     */
    private fun root(): List<SemanticsNode> {
        fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * A node's labels are its Text entries plus its content descriptions, so controls that show
     * only an icon can be found by their description.
     */
    private fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts() = StartRun.texts(activity.window.decorView)

    /** Settles until a text (or content description) starting with [text] shows, for up to 20 s. */
    private fun await(text: String) {
        // Up to 200 rounds of settle(100) give the 20 s. The check fails only when left is 0,
        // after the 200th settle, and then saves start-tour-failed.png.
        var left = 200
        while (root().flatMap { labels(it) }.none { it.startsWith(text) }) {
            if (left-- == 0) {
                StartRun.show(activity.window.decorView, "start-tour-failed")
                error("\"$text\" did not show")
            }
            StartRun.settle(100)
        }
    }

    /** Runs the click action of the control showing [label] (as a finger would), then waits for [wait]. */
    private fun tap(label: String, wait: String? = null) {
        await(label)
        // await matches by prefix, but this lookup needs the label to equal one whole label of a
        // clickable node; the first such node in tree order is used.
        val node = root().first { it.config.contains(SemanticsActions.OnClick) && label in labels(it) }
        node.config[SemanticsActions.OnClick].action!!()
        // Settling after the click lets state changes and recomposition run before the optional
        // wait checks for the next screen.
        StartRun.settle(300)
        if (wait != null) await(wait)
    }
}
