package app.update

import com.pelvora.fluent.update.Release

/**
 * Unlike Failed, this always carries a non-null release.
 */
data class NeedsPermission(val release: Release) : UpdateState
