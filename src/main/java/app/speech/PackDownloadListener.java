package app.speech;

import android.speech.ModelDownloadListener;
import android.util.Log;
import app.core.UrlUtils;

public final class PackDownloadListener implements ModelDownloadListener {
	public final String packName;

	public PackDownloadListener(String packName) {
		this.packName = packName;
	}

	public final void onError(int errorCode) {
		String packName = this.packName;
		Log.w("FluentOffline", "pack download for " + packName + ": error " + errorCode);
		x8.t0_2 m = OfflineSpeechSupport.availability;
		String reason = UrlUtils.j(errorCode, "The download failed (error ", ").");
        FailedState failedState = new FailedState(packName, reason);
        m.getClass();
        // Failure replaces the shared availability, which RecognizerRestartTask checks before
        // recreating a recognizer.
        m.j(null, failedState);
	}

	public final void onProgress(int percent) {
		// Each progress callback publishes a new WorkingState with the raw percent; onSuccess only
		// logs and publishes nothing.
		var newValue = new WorkingState(this.packName, percent);
		OfflineSpeechSupport.availability.getClass();
		OfflineSpeechSupport.availability.j(null, newValue);
	}

    public final void onScheduled() {
        Log.i("FluentOffline", "pack download for " + this.packName + ": scheduled by the system");
    }

    public final void onSuccess() {
		Log.i("FluentOffline", "pack download for " + this.packName + ": success");
	}
}
