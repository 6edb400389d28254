package app.update

import com.pelvora.fluent.update.Release

/**
 * progress runs from 0 to 1, published in steps of at least 0.01.
 */
data class Downloading(val release: Release, val progress: Float) : UpdateState
