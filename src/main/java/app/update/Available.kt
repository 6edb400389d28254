package app.update

import com.pelvora.fluent.update.Release

/**
 * Published when the manifest's build code is above 35.
 */
data class Available(val release: Release) : UpdateState
