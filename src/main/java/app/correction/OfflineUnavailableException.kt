/*
 * The reason is passed to ServiceException and kept as a data-class field, with a compact
 * toString.
 */
package app.correction

/**
 * Failure for when the offline path is unavailable, carrying its [reason].
 */
data class OfflineUnavailableException(val reason: String) : ServiceException(reason) {
    override fun toString(): String = "OfflineUnavailable(reason=$reason)"
}
