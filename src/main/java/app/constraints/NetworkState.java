/*
 * Immutable snapshot of four network flags: connected, validated, metered and not roaming.
 * Equality compares all four, and the hash combines them in field order.
 */
package app.constraints;

//  State of the network connection.
public final class NetworkState {
	public final boolean isConnected;
	public final boolean isValidated;
	public final boolean isMetered;
	public final boolean isNotRoaming;

	public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
		this.isConnected = isConnected;
		this.isValidated = isValidated;
		this.isMetered = isMetered;
		this.isNotRoaming = isNotRoaming;
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof NetworkState)) return false;
		var that = (NetworkState) other;
		if (this.isConnected != that.isConnected) return false;
		if (this.isValidated != that.isValidated) return false;
		if (this.isMetered != that.isMetered) return false;
		if (this.isNotRoaming != that.isNotRoaming) return false;
		return true;
	}

	public final int hashCode() {
		// Boolean.hashCode gives 1231 for true and 1237 for false, folded with 31 in field order;
		// with only isConnected true the steps are 1231, 39398, 1222575 and finally 37901062, so
		// swapping two flags changes the hash.
		var result = Boolean.hashCode(this.isConnected);
		result = 31 * result + Boolean.hashCode(this.isValidated);
		result = 31 * result + Boolean.hashCode(this.isMetered);
		result = 31 * result + Boolean.hashCode(this.isNotRoaming);
		return result;
	}

	public final String toString() {
		return "NetworkState(isConnected=" + this.isConnected
			+ ", isValidated=" + this.isValidated
			+ ", isMetered=" + this.isMetered
			+ ", isNotRoaming=" + this.isNotRoaming
			+ ')';
	}
}
