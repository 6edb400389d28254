/*
 * Immutable result carrying an int reason for an unmet constraint; equals, hashCode and toString
 * depend only on reason, so instances with the same reason are interchangeable as keys.
 */
package app.constraints;

// Constraint was not met.
public final class ConstraintsNotMet extends ConstraintsState {
	public final int reason;

	public ConstraintsNotMet(int reason) {
		this.reason = reason;
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof ConstraintsNotMet)) return false;
		var that = (ConstraintsNotMet) other;
		if (this.reason != that.reason) return false;
		return true;
	}

	public final int hashCode() {
		return Integer.hashCode(this.reason);
	}

	public final String toString() {
		return "ConstraintsNotMet(reason=" + reason + ')';
	}
}
