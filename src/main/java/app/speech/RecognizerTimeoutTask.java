package app.speech;

import android.util.Log;
import app.correction.DictationBuffer;

public final class RecognizerTimeoutTask implements Runnable {
	/**
	 * Case {@code 0} restarts listening while the recognizer is restarting.
	 * Case {@code 1} finishes with the last guess if no final result came after stop.
	 * Case {@code 2} completes a pending pause.
	 */
	public final int kind;
	public final OfflineRecognizer recognizer;

	public RecognizerTimeoutTask(OfflineRecognizer recognizer, int kind) {
		this.kind = kind;
		this.recognizer = recognizer;
	}

	public final void run() {
		switch (kind) {
			case 0:
				// Each case rechecks the state first, so a timeout that fires after the state has
				// moved on does nothing.
				if (recognizer.state == RecognizerState.RESTARTING) {
					RecognizerError error = recognizer.startListening(false);
					if (error != null) {
						recognizer.fail(error);
					}
				}
				return;
			case 1:
				// No final result arrived after stop: finish with the last guess.
				if (recognizer.state == RecognizerState.STOPPING) {
					Log.w("FluentOffline", "no final result 3000ms after Stop: using the last guess");
					recognizer.finish();
				}
				return;
			default:
				DictationBuffer buffer = recognizer.transcript;
				if (recognizer.state == RecognizerState.PAUSING) {
					// Pending text is flushed before PAUSED is set and before the callback
					// receives the combined transcript.
					buffer.flushPending();
					recognizer.state = RecognizerState.PAUSED;
					recognizer.callbacks.onPaused(buffer.combined());
				}
				return;
		}
	}
}
