/*
 * A start result holding the reason a start is unavailable, with equality, hashing and text all
 * based on that reason alone.
 */
package app.speech

public data class UnavailableState(public val reason: String) : StartResult {
    override fun equals(other: Any?): Boolean {
        return this === other || (other is UnavailableState && reason == other.reason)
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun toString(): String {
        return "Unavailable(reason=" + reason + ')'
    }
}
