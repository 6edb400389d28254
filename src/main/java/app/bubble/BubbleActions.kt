/*
 * Suspending helpers that write settings through the app repository before tearing down the
 * overlay views or the service itself.
 */
package app.bubble

import android.app.Service
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.overlay.BubbleService

/** Persist the bubble snooze from the current settings, then detach every overlay view. */
internal suspend fun BubbleService.snoozeBubble() {
    val app = application as VoiceApp
    val snoozeMinutes = settings.bubbleSnoozeMinutes
    // The deadline is now plus the minutes converted to milliseconds in Long arithmetic, e.g. 15
    // minutes adds 900000 ms.
    app.repository.updateSettings { copy(bubbleSnoozeUntilMs = System.currentTimeMillis() + snoozeMinutes * 60_000L) }
    detachAll()
}

/** The bubble's "Disconnect" action: turn the master toggle off in a single
 * write, then stop the service. */
internal suspend fun Service.disconnectBubble() {
    val app = application as VoiceApp
    app.repository.updateSettings { copy(bubbleEnabled = false, bubbleSnoozeUntilMs = 0L) }
    // Stops only after the settings write returns.
    stopSelf()
}
