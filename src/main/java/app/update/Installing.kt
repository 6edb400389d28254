package app.update

import com.pelvora.fluent.update.Release

/**
 * While this or Downloading is set, checkForUpdate does nothing.
 */
data class Installing(val release: Release) : UpdateState
