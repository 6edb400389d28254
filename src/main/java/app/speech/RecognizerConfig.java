/*
 * Fixed recognizer timing settings: minimum step, speech-end pass, context characters, maximum
 * window, cover tolerance and minimum speech, all in milliseconds except contextChars.
 */
package app.speech;

public final class RecognizerConfig {

	public final long minStepMs = 1000L;
	public final long speechEndPassMs = 300L;
	public final int contextChars = 0;
	public final long maxWindowMs = 25000L;
	public final long coverToleranceMs = 150L;
	public final long minSpeechMs = 200L;

    /**
     * Every field is a constant set at declaration and no constructor takes values, so any two
     * instances hold the same settings; equals can thus accept any RecognizerConfig, and hashCode
     * is the same for all.
     */
    public final boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof RecognizerConfig;
    }

    public final int hashCode() {
        var result = Long.hashCode(this.minStepMs);
        result = 31 * result + Long.hashCode(this.speechEndPassMs);
        result = 31 * result + Integer.hashCode(this.contextChars);
        result = 31 * result + Long.hashCode(this.maxWindowMs);
        result = 31 * result + Long.hashCode(this.coverToleranceMs);
        result = 31 * result + Long.hashCode(this.minSpeechMs);
        return result;
    }

    public final String toString() {
		return java.lang.String.format("Config(minStepMs=%s, speechEndPassMs=%s, contextChars=%s, maxWindowMs=%s, coverToleranceMs=%s, minSpeechMs=%s)", minStepMs, speechEndPassMs, contextChars, maxWindowMs, coverToleranceMs, minSpeechMs);
    }
}
