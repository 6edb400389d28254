/*
 * Renders first-run setup as a scrolling column of numbered step cards, each driven by a flag from
 * Permissions, the key state or the bubble switch. The only state kept here is the typed key
 * draft; every action goes up through callbacks, and the caller must pass in fresh Permissions
 * (for example after Refresh) for cards to show as done or unlocked. The microphone flag gates
 * steps 2, 3, 6 and 7, overlay gates steps 4 and 6, and steps 1 and 5 are never locked because
 * `unlocked` defaults to true.
 */
package screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.apikey.ApiKeySection
import app.apikey.StepCompletionContent
import app.correction.Permissions
import app.voice.state.ConnectionTest
import components.GlassCard
import components.PrimaryButton
import components.SecondaryButton
import components.SettingsRow
import components.SettingsSwitch
import theme.LocalFluentColors
import theme.LocalFluentTypography

/**
 * The setup steps, each in its own card: a step whose earlier step is not done shows "Finish the
 * step above first." instead of its controls.
 */
@Composable
fun OnboardingScreen(
    permissions: Permissions,
    hasApiKey: Boolean,
    apiKey: String?,
    connectionTest: ConnectionTest,
    bubbleEnabled: Boolean,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    onRequestMicrophone: () -> Unit,
    onOpenOverlaySettings: () -> Unit,
    onShowConfirmDialog: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onSaveApiKey: (String) -> Unit,
    onTestConnection: () -> Unit,
    onBubbleEnabledChange: (Boolean) -> Unit,
    onFinish: () -> Unit,
    onRefreshPermissions: () -> Unit,
    onOpenKeyboardSettings: () -> Unit,
    onPickKeyboard: () -> Unit,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The key draft is saved across configuration changes and handed to ApiKeySection, so a
    // half-typed key survives rotation and recomposition of step 5's card.
    val draft = rememberSaveable { mutableStateOf("") }

    // Declared locally so it reads `colors` from this screen; it wraps every step in a full-width
    // GlassCard and passes its flags to StepCompletionContent, whose result is invoked with the
    // card's scope.
    @Composable
    fun Step(index: Int, label: String, done: Boolean, unlocked: Boolean = true, optional: Boolean = false, content: @Composable () -> Unit) {
        GlassCard(Modifier.fillMaxWidth()) {
            StepCompletionContent(unlocked, content, colors, label, optional, done, index)(this)
        }
    }

    @Composable
    fun StepBody(text: String, content: @Composable () -> Unit) {
        // The body text, a 12.dp gap, then the step's controls; the same 56.dp start inset applies
        // to every body that uses this.
        Column(Modifier.padding(start = 56.dp, top = 2.dp, end = 16.dp, bottom = 16.dp)) {
            Text(text, color = colors.textSecondary, style = typography.body)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }

    Box(modifier.fillMaxSize()) {
        // Padding is applied after verticalScroll, so contentPadding becomes part of the scrolled
        // content rather than a fixed frame around it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(contentPadding)
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Set up Fluent", Modifier.padding(horizontal = 8.dp), color = colors.textPrimary, style = typography.headline)
            Text(
                "A few steps, then you can dictate in any app.",
                Modifier.padding(horizontal = 8.dp),
                color = colors.textSecondary,
                style = typography.body,
            )
            // Only the sentence and the button depend on the microphone flag; once it is granted
            // the button disappears and the card shows as done.
            Step(1, "Allow the microphone", permissions.microphone) {
                StepBody(if (permissions.microphone) "Fluent can hear you." else "Fluent listens only while you dictate.") {
                    if (!permissions.microphone) PrimaryButton("Allow microphone", onRequestMicrophone)
                }
            }
            // Each step follows the same pattern: its action button is shown only while its own
            // flag is false.
            Step(2, "Show Fluent over other apps", permissions.overlay, unlocked = permissions.microphone) {
                StepBody("The floating bubble sits on top of the app you are typing in.") {
                    if (!permissions.overlay) PrimaryButton("Open settings", onOpenOverlaySettings)
                }
            }
            // Steps 3, 4 and 7 are passed `optional = true`; nothing on this screen makes Finish
            // wait on any step.
            Step(3, "Keep Fluent running", permissions.batteryUnrestricted, unlocked = permissions.microphone, optional = true) {
                StepBody("Unrestricted battery use stops Android from closing the bubble.") {
                    if (!permissions.batteryUnrestricted) SecondaryButton("Allow", onShowConfirmDialog)
                }
            }
            Step(4, "Turn on the accessibility service", permissions.accessibility, unlocked = permissions.overlay, optional = true) {
                StepBody("Lets Fluent type straight into the focused field.") {
                    if (!permissions.accessibility) SecondaryButton("Open settings", onOpenAccessibilitySettings)
                }
            }
            Step(5, "Add your Gemini API key", hasApiKey) {
                // Test tries a typed key (saving it), or the saved one while nothing is typed.
                val onTest = { key: String -> if (key.isBlank()) onTestConnection() else onSaveApiKey(key) }
                // `true` and `hasApiKey` are passed positionally, and the returned composable is
                // invoked at once inside the card.
                ApiKeySection(apiKey, colors, true, connectionTest, draft, onSaveApiKey, onTest, hasApiKey)()
            }
            // Done reflects the bubble switch, not a permission, and the step unlocks only when
            // both microphone and overlay are granted.
            Step(6, "Floating bubble", bubbleEnabled, unlocked = permissions.microphone && permissions.overlay) {
                SettingsRow(
                    "Floating bubble",
                    subtitle = "Tap the bubble in any app to dictate",
                    icon = Icons.Rounded.PictureInPicture,
                    trailing = { SettingsSwitch(bubbleEnabled, onBubbleEnabledChange) },
                )
            }
            // Done means the keyboard is enabled in the system list; `keyboardActive` only changes
            // the subtitle and the button wording.
            Step(7, "Fluent keyboard", permissions.keyboardEnabled, unlocked = permissions.microphone, optional = true) {
                SettingsRow(
                    "Fluent keyboard",
                    subtitle = if (permissions.keyboardActive) "In use. Switch keyboards with the keyboard button." else "Not in use right now",
                    icon = Icons.Rounded.Keyboard,
                    trailing = {
                        SecondaryButton(
                            if (permissions.keyboardActive) "Change" else "Choose",
                            onPickKeyboard,
                            enabled = permissions.keyboardEnabled,
                        )
                    },
                )
                // Until the keyboard is enabled, the picker button above stays disabled and this
                // shortcut to the system keyboard list is shown.
                if (!permissions.keyboardEnabled) {
                    StepBody("Turn on Fluent in the keyboard list first.") {
                        SecondaryButton("Keyboard settings", onOpenKeyboardSettings)
                    }
                }
            }
            // Refresh asks the caller to re-read permissions that were changed in system settings.
            // Finish is given no enabled flag, so no step's state is passed to it.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SecondaryButton("Refresh", onRefreshPermissions)
                PrimaryButton("Finish", onFinish, Modifier.weight(1f))
            }
        }
    }
}
