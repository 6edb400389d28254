package app.voice.state

import app.speech.DownloadingState
import app.speech.Failure
import app.speech.Installing
import app.speech.PhononInstallState
import app.speech.PhononReady

/**
 * The offline model download as the settings screen shows it: [fraction] done, [percent] of 100,
 * and [stage] 0 idle, 1 downloading, 2 installing, 3 ready; [failure] the failed download's message.
 */
data class DownloadProgress(val fraction: Float, val stage: Int, val failure: String? = null) {
    val percent: Int get() = (fraction * 100).toInt()
    val downloading: Boolean get() = stage == 1 || stage == 2

    companion object {
        fun from(state: PhononInstallState): DownloadProgress = when (state) {
            is DownloadingState -> DownloadProgress(state.fraction, 1)
            Installing -> DownloadProgress(1f, 2)
            PhononReady -> DownloadProgress(1f, 3)
            is Failure -> DownloadProgress(0f, 0, state.message)
            else -> DownloadProgress(0f, 0)
        }
    }
}
