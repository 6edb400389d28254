/*
 * Recognizer error carrying an int code; equality and hash use only the code, and toString renders
 * it under the label Other.
 */
package app.speech;

/**
 * Any other recognizer error; {@link #code} is its error code.
 */
public final class ErrorState implements RecognizerError {
    public final int code;

    public ErrorState(int code) { this.code = code; }

    @Override
	public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ErrorState)) return false;
        return code == ((ErrorState) obj).code;
    }

    @Override
	public int hashCode() { return Integer.hashCode(code); }

    @Override
	public String toString() {
		return "Other(code=" + code + ")";
	}
}
