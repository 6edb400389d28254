package app.update

import com.pelvora.fluent.update.Release

/** What the update flow is doing, as the settings screen's Updates section shows it. */
sealed interface UpdateState {
    object Idle : UpdateState

    object Checking : UpdateState

    object UpToDate : UpdateState

    /**
     * Published when the manifest's build code is above the installed one.
     */
    data class Available(val release: Release) : UpdateState

    /**
     * progress runs from 0 to 1, published in steps of at least 0.01.
     */
    data class Downloading(val release: Release, val progress: Float) : UpdateState

    /**
     * checkForUpdate passes a null release when the manifest can't be fetched.
     */
    data class Failed(val message: String, val release: Release?) : UpdateState

    /**
     * While this or Downloading is set, checkForUpdate does nothing.
     */
    data class Installing(val release: Release) : UpdateState

    /**
     * Unlike Failed, this always carries a non-null release.
     */
    data class NeedsPermission(val release: Release) : UpdateState
}
