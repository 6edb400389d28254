package app.correction

import android.content.Context

/** How far setup has come: NOT_READY without the microphone, IDLE with no way to dictate yet. */
enum class SetupStatus {
    READY, IDLE, NOT_READY;

    companion object {
        fun checkSetup(context: Context): SetupStatus {
            val permissions = Permissions.read(context)
            return when {
                !permissions.microphone -> NOT_READY
                !permissions.keyboardEnabled && !permissions.overlay -> IDLE
                else -> READY
            }
        }
    }
}
