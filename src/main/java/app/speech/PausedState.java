/*
 * Transcription event for a pause, holding the elapsed milliseconds as a long.
 */
package app.speech;

/**
 * A paused state; {@link #elapsedMs} is the elapsed time in milliseconds.
 */
public final class PausedState implements TranscribeEvent {
    public final long elapsedMs;

    public PausedState(long elapsedMs) { this.elapsedMs = elapsedMs; }

    @Override
	public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PausedState)) return false;
        // Only elapsedMs decides equality, and Long.hashCode folds its high and low halves, so
        // equal times always hash equally.
        return elapsedMs == ((PausedState) obj).elapsedMs;
    }

    @Override
	public int hashCode() { return Long.hashCode(elapsedMs); }

    @Override
	public String toString() { return "Paused(elapsedMs=" + elapsedMs + ")"; }
}
