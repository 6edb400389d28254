/*
 * Receives model-pack download callbacks for one named pack and mirrors them into
 * OfflineSpeechSupport.availability: progress becomes Working with the percent, an error becomes
 * Failed with a readable reason, while scheduling and success only log.
 */
package app.speech;

import android.speech.ModelDownloadListener;
import android.util.Log;

public final class PackDownloadListener implements ModelDownloadListener {
	public final String packName;

	public PackDownloadListener(String packName) {
		this.packName = packName;
	}

	public final void onError(int errorCode) {
		Log.w("FluentOffline", "pack download for " + packName + ": error " + errorCode);
		String reason = "The download failed (error " + errorCode + ").";
        Failed failedState = new Failed(packName, reason);
        OfflineSpeechSupport.availability.setValue(failedState);
	}

	public final void onProgress(int percent) {
		// Each progress callback replaces the availability value, so the latest percent wins.
		OfflineSpeechSupport.availability.setValue(new Working(this.packName, percent));
	}

    public final void onScheduled() {
        Log.i("FluentOffline", "pack download for " + this.packName + ": scheduled by the system");
    }

    public final void onSuccess() {
		Log.i("FluentOffline", "pack download for " + this.packName + ": success");
	}
}
