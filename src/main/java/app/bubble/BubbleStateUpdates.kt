/*
 * Pushes combined settings and focused-field updates, and engine events, into the bubble service's
 * state.
 */
package app.bubble

import app.focus.FocusedFieldInfo
import app.fluent.store.AppSettings
import app.speech.OfflineSpeechSupport
import app.speech.TranscribeEvent
import com.pelvora.fluent.overlay.BubbleService
import java.util.Locale

/** Apply the result of the settings + focused-field flows together. */
internal fun BubbleService.applySettingsUpdate(result: Pair<AppSettings, FocusedFieldInfo?>) {
    settings = result.first
    if (settings.offlineMode) {
        // A blank or "auto" language falls back to the device locale tag, e.g. "en-US", before the
        // offline support check.
        val primaryTag = settings.languageCode.takeUnless { it.isBlank() || it == "auto" } ?: Locale.getDefault().toLanguageTag()
        OfflineSpeechSupport.checkSupportLater(applicationContext, primaryTag)
    }
    field = result.second
    capsule?.palette = overlayPalette(settings)
    // Runs last so visibility sees both the new settings and the new field.
    syncBubbleVisibility()
}

/** Fold one engine `TranscribeEvent` into bubble state. */
internal fun BubbleService.applyTranscribeEvent(event: TranscribeEvent) {
    onDictationState(event)
}
