package app.update

import com.pelvora.fluent.update.Release

/**
 * checkForUpdate passes a null release when the manifest can't be fetched.
 */
data class Failed(val message: String, val release: Release?) : UpdateState
