/*
 * Install state carrying download progress as a float fraction; equality and hash use only that
 * fraction.
 */
package app.speech;

public final class DownloadingState implements PhononInstallState {

    public final float fraction;

    public DownloadingState(float fraction) {
        this.fraction = fraction;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DownloadingState)) return false;
        // Float.compare is used, not ==, so two NaN fractions count as equal and 0.0f differs from
        // -0.0f, matching Float.hashCode.
        int cmp = Float.compare(this.fraction, ((DownloadingState) obj).fraction);
        return cmp == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.fraction);
    }

    public final String toString() {
        return "Downloading(fraction=" + this.fraction + ')';
    }

}
