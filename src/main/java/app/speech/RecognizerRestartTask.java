package app.speech;

import android.content.Context;
import android.speech.SpeechRecognizer;

public final class RecognizerRestartTask implements Runnable {
	public final Context context;
	public final String packName;
	public final SpeechRecognizer recognizer;
	public final int requestId;

	public RecognizerRestartTask(int requestId, Context context, SpeechRecognizer recognizer, String packName) {
		this.context = context;
		this.packName = packName;
		this.recognizer = recognizer;
		this.requestId = requestId;
	}

	public final void run() {
		// If the pack has failed, don't recreate the engine; just release the recognizer.
        boolean isFailed = OfflineSpeechSupport.availability.getValue() instanceof Failed;
		if (isFailed) {
            try {
                // destroy is wrapped so a throwing recognizer does not escape run.
                recognizer.destroy();
            } catch (Throwable ignored) {
            }
            return;
        }

		// Otherwise the recognizer is not destroyed here; it is handed, with the request id and
		// pack, to the support-check callback.
		OfflineSpeechSupport.checkSupport(context, packName, new app.core.util.SupportCallback(requestId, context, recognizer, packName));
	}
}
