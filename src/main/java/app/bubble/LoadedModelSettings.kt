/*
 * Records a loaded model by writing the ready flag, profile, offline mode and note count in one
 * settings update.
 */
package app.bubble

import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.overlay.BubbleService

/** Persist the freshly loaded model settings. */
internal suspend fun BubbleService.saveLoadedModel(profile: Int, noteCount: Int, offlineMode: Boolean) {
    val app = application as VoiceApp
    app.repository.updateSettings {
        copy(modelReady = true, profile = profile, offlineMode = offlineMode, noteCount = noteCount)
    }
}
